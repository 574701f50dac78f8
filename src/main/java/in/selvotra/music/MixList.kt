/*
 * Holds a named, identified list of songs with data-class equality.
 */
package `in`.selvotra.music

data class MixList(val id: String, val name: String, val tracks: List<Song>)
