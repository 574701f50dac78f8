package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The "Search" status item composable: renders the current status string in the muted color.
 */
@Composable
internal fun LazyItemScope.SearchStatusItem(statusState: MutableState<String>) {
    // Shows the status text in the muted color, apart from the result rows.
    Text(statusState.value, color = muted)
}
