package `in`.selvotra.music

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun LikeButton(song: Song, task: (suspend () -> Unit) -> Unit) {
    // Liked state is read at composition; the click toggles it.
    val liked = Store.collection.likes.any { it.id == song.id }
    TextButton(onClick = { task { Store.like(song) } }) {
        Text(if (liked) "Remove from Liked Songs" else "♡   Like song")
    }
}
