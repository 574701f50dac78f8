package `in`.selvotra.music

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun AddToMixButton(song: Song, lists: List<MixList>, task: (suspend () -> Unit) -> Unit) {
    // One button per mix list; each adds the song through task.
    lists.forEach { list ->
        TextButton(onClick = {
            task { addSongToMix(list, song) }
        }) { Text(list.name) }
    }
}
