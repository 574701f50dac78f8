/*
 * Renders a browse section as lazy-list item content: a heading, two rows of two tiles, and a
 * "Recent searches" label shown only when recents is non-empty. Tapping a tile writes that tile's
 * tag into the shared query state.
 */
package `in`.selvotra.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.BrowseMusicItem(query: MutableState<String>, recents: MutableState<List<String>>) {
    Heading("Browse music"); listOf("Indie India" to "Chill Pop", "Arijit Singh" to "Dance Hits").forEach { tags ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), gap, Alignment.Top) {
            // Both tiles get weight 1f, so each row splits its width evenly.
            Tile(tags.first, "Explore →", { query.value = tags.first }, Modifier.weight(1f))
            Tile(tags.second, "Explore →", { query.value = tags.second }, Modifier.weight(1f))
        }
    }; if (recents.value.isNotEmpty()) Label("Recent searches")
}
