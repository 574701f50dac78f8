/*
 * Adds a song to a mix list through Store's track edit.
 */
package `in`.selvotra.music

internal suspend fun addSongToMix(list: MixList, song: Song) {
    Store.editTrack(list.id, song, "add")
}
