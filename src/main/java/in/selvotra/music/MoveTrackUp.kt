/*
 * Sends an "up" edit for song in list to Store.
 */
package `in`.selvotra.music

internal suspend fun moveTrackUp(list: MixList, song: Song) { Store.editTrack(list.id, song, "up") }
