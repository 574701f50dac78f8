/*
 * Same resolution as playing, but when something is loaded the song goes right after the current
 * item, so it plays next.
 */
package `in`.selvotra.music

import androidx.media3.common.Player

internal suspend fun queueResolvedSongNext(
    song: Song, player: Player?, play: (List<Song>, Int) -> Unit
) {
    val resolved = Catalog.resolve(song)
    val stream = resolved.stream(Store.prefs.getInt("quality", 320)) ?: error("Audio unavailable.")
    if (player == null || player.currentMediaItem == null) play(listOf(resolved), 0)
    else player.addMediaItem(player.currentMediaItemIndex + 1, resolved.item(stream))
}
