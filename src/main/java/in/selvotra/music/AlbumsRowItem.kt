/*
 * Renders an "Albums" heading above a horizontally scrolling row of album cards. Each card shows
 * cover art and a one-line name, and calls open with that card when tapped. The list is read from
 * shared mutable state during composition, so replacing the list recomposes the row.
 */
package `in`.selvotra.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class AlbumsRowItem(
    private val albums: MutableState<List<CatalogCard>>,
    private val open: (CatalogCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Heading("Albums")
        LazyRow(horizontalArrangement = gap) {
            items(albums.value) { item ->
                Column(
                    modifier = Modifier
                        .width(116.dp)
                        .clickable { open(item) },
                ) {
                    // The card's fields are wrapped in a Song so that Cover can draw the card's
                    // art.
                    Cover(
                        song = Song(item.id, item.name, "", item.art),
                        modifier = Modifier
                            .size(116.dp)
                            .clip(soft),
                    )
                    // Long names are cut to one line and end in an ellipsis within the 116 dp
                    // width.
                    Text(
                        text = item.name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
