package `in`.selvotra.music

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun AddToMixButton(song: Song, lists: List<MixList>) {
    // One button per mix list; each adds the song through app.io.
    lists.forEach { list ->
        TextButton(onClick = {
            app.io { addSongToMix(list, song) }
        }) { Text(list.name) }
    }
}
