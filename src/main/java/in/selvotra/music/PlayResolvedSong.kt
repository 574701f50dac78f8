/*
 * Resolves a song and requires a stream; plays it alone if nothing is loaded, else appends it to
 * the queue.
 */
package `in`.selvotra.music

import androidx.media3.common.Player

internal suspend fun playResolvedSong(song: Song, player: Player?, play: (List<Song>, Int) -> Unit) {
    val resolved = Catalog.resolve(song)
    // Quality comes from the saved preference, 320 when unset; no stream fails the call before
    // anything is queued.
    val stream = resolved.stream(Store.prefs.getInt("quality", 320)) ?: error("Audio unavailable.")
    if (player == null || player.currentMediaItem == null) play(listOf(resolved), 0)
    else player.addMediaItem(resolved.item(stream))
}
