/*
 * Sends a "remove" edit for song in list to Store.
 */
package `in`.selvotra.music

internal suspend fun removeTrack(list: MixList, song: Song) { Store.editTrack(list.id, song, "remove") }
