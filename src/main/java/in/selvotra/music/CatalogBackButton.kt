/*
 * Renders a text button labelled with a back arrow as a lazy list item, and calls the supplied
 * back callback when tapped.
 */
package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class CatalogBackButton(private val back: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(onClick = back) { Text("← Back") }
    }
}
