package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The "Search" recent-queries item composable: renders one past-search chip; tapping it reuses
 * that exact query string.
 */
@Composable
internal fun LazyItemScope.SearchRecentItemContent(
    items: List<String>,
    index: Int,
    queryState: MutableState<String>,
) {
    // A tap puts this stored string back into queryState unchanged; it was already trimmed when
    // saved.
    val query = items[index]
    TextButton(onClick = { queryState.value = query }) {
        Text("↺   $query")
    }
}
