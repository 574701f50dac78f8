/*
 * Draws a catalog card's header as one lazy list item: the cover, the kind label and the name,
 * then save or follow and share buttons, and play and shuffle buttons once tracks exist.
 * Bookmarking runs through the caller's task runner, and playback passes a track list and a start
 * index to play.
 */
package `in`.selvotra.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class CatalogCardSection(
    private val card: CatalogCard,
    private val task: (suspend () -> Unit) -> Unit,
    private val share: () -> Unit,
    private val saved: Boolean,
    private val tracks: MutableState<List<Song>>,
    private val play: (List<Song>, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = gap, horizontalAlignment = Alignment.CenterHorizontally) {
            // Builds a Song from the card's id, name and art so Cover can draw it. Artists are
            // clipped to a circle and other kinds to soft.
            Cover(Song(card.id, card.name, "", card.art), Modifier.size(160.dp).clip(if (card.kind == "artists") CircleShape else soft))
            // Drops the last character of the kind, so "artists" becomes "artist".
            Label(card.kind.dropLast(1))
            Heading(card.name)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Saved is checked first, so a saved artist shows "Saved ✓" rather than "Follow".
                TextButton(onClick = { task { Store.bookmark(card) } }) { Text(if (saved) "Saved ✓" else if (card.kind == "artists") "Follow" else "Save") }
                TextButton(onClick = share) { Text("Share") }
            }
            if (tracks.value.isNotEmpty()) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Button(onClick = { play(tracks.value, 0) }) { Text("Play") }
                    // Shuffle plays a shuffled copy from index 0, and tracks.value keeps its
                    // order.
                    TextButton(onClick = { play(tracks.value.shuffled(), 0) }) { Text("Shuffle") }
                }
            }
        }
    }
}
