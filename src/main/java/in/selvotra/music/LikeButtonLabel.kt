package `in`.selvotra.music

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun LikeButton(song: Song) {
    // Liked state is read at composition; the click sets its inverse.
    val liked = Store.collection.likes.any { it.id == song.id }
    TextButton(onClick = { app.io {  Store.setLiked(song, !liked) } }) {
        Text(if (liked) "Remove from Liked Songs" else "♡   Like song")
    }
}
