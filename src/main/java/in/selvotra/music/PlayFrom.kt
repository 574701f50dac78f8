/*
 * Starts playback at songs[index] and queues the songs after it. The selected song is resolved
 * first and must have a stream, or the error becomes a notice. Streamable tracks are queued at
 * once and playback starts, then the rest are resolved and appended in order.
 */
package `in`.selvotra.music

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.playFrom(
    songs: List<Song>,
    index: Int,
    player: Player,
    opening: MutableState<Song?>,
) {
    try {
        // Falls back to 320 when no quality is stored.
        val quality = Store.prefs.getInt("quality", 320)
        val selected = Catalog.resolve(songs[index])
        val firstUrl = selected.stream(quality) ?: error("No playable audio available.")
        ensureActive()
        val tracks = distinctTracks(songs.drop(index + 1), listOf(selected))
        // Tracks that can already be streamed go into the initial queue
        val queue = tracks.takeWhile { it.stream(quality) != null }
        player.setMediaItems(listOf(selected.item(firstUrl)) + queue.map { it.item(it.stream(quality)!!) })
        player.prepare()
        player.play()
        opening.value = null
        // The rest are resolved one by one and appended when playable
        tracks.drop(queue.size).forEach {
            // A failed resolve skips that track instead of stopping the queue.
            val resolved = runCatching { Catalog.resolve(it) }.getOrNull()
            ensureActive()
            resolved?.stream(quality)?.let { url -> player.addMediaItem(resolved.item(url)) }
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        opening.value = null
        Store.notice = cause.message ?: "Playback unavailable."
    }
}
