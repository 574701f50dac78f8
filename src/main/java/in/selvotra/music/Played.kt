/*
 * Pairs a song with the kind of event recorded for it.
 */
package `in`.selvotra.music

data class Played(val song: Song, val kind: String)
