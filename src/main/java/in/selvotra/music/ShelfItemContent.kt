/*
 * Draws one song card for a horizontal shelf: a square cover with an overflow button in its
 * top-right corner, then the song's name and artist underneath. The owner supplies the shelf's
 * items, the list to play, and two callbacks. A lazy list calls invoke once for each index.
 */
package `in`.selvotra.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShelfItemContent(
    private val items: List<Song>,
    private val play: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val more: (Song) -> Unit
) {
    /**
     * Because invoke extends LazyItemScope, it can only be called from inside a lazy list item. i
     * indexes items, and an index out of range throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val song = items[i]
        // Tapping the card passes the whole songs list with index i to play, so the same i selects
        // both the shown song and the playback position.
        Column(
            Modifier.width(149.dp)
                .clickable { play(songs, i) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box {
                Cover(
                    song,
                    Modifier.size(149.dp)
                        .clip(soft)
                )
                // The button sits inside the clickable card, but Compose hands a tap to the
                // innermost clickable, so this calls more without starting playback.
                IconButton(
                    { more(song) },
                    Modifier.align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(34.dp)
                        .background(Color.Black.copy(0.55f), CircleShape)
                ) {
                    Icon(
                        Icons.Outlined.MoreVert,
                        null,
                        tint = Color.White,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            Spacer(
                Modifier.height(6.dp)
            )
            // Both texts are capped at one line with an ellipsis, so a long name or artist cannot
            // make the card taller.
            Text(
                song.name,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                song.artist,
                color = muted,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
