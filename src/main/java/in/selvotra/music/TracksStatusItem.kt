/*
 * Shows one status line for a track list, checking conditions in order: a progress bar while
 * loading, the error with a retry button, a load-more button, or a no-tracks message. If none of
 * these apply, it shows nothing. Its buttons only increment the shared retry and page counters,
 * and nothing here fetches data.
 */
package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TracksStatusItem(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val morePages: MutableState<Boolean>,
    private val tracks: MutableState<List<Song>>,
    private val retry: MutableIntState,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Loading takes priority even if an error is still set.
        if (loading.value) {
            LinearProgressIndicator()
        } else if (error.value.isNotBlank()) {
            // Bumping the retry counter triggers a reload.
            TextButton(onClick = { retry.intValue = retry.intValue + 1 }) {
                Text(error.value + " Retry")
            }
        } else if (morePages.value) {
            TextButton(onClick = { page.intValue = page.intValue + 1 }) {
                Text("Load more")
            }
        } else if (tracks.value.isEmpty()) {
            Text("No tracks available.")
        }
    }
}
