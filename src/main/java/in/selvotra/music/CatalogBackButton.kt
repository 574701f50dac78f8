package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Shows one back button as a lazy-list item; tapping calls back.
 */
internal class CatalogBackButton(private val back: () -> Unit) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(onClick = back, content = `ComposableSingletons$ScreensKt`.`lambda$-1221380196`)
    }
}
