/*
 * Renders one row of a lazy song list as a Track, wiring its play and more-options callbacks.
 */
package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CatalogPageItem(
    private val items: List<Song>,
    private val play: (List<Song>, Int) -> Unit,
    private val more: (Song) -> Unit,
    private val tracks: MutableState<List<Song>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // The play lambda reads tracks.value only when tapped, so it queues whatever list is
        // current at that moment, starting at index.
        Track(song, remember(play, index) { { play(tracks.value, index) } }, remember(more, song) { { more(song) } })
    }
}
