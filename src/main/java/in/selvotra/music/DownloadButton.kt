/*
 * A button that toggles a song's offline copy through task; downloaded picks both the action and
 * the label.
 */
package `in`.selvotra.music

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun DownloadButton(song: Song, downloaded: Boolean, task: (suspend () -> Unit) -> Unit) {
    TextButton(onClick = { task { toggleOfflineSong(song, downloaded) } }) {
        offlineLabel(downloaded)
    }
}
