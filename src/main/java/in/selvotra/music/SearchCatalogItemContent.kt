package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The "Search" catalog item composable: renders one catalog card row. Tapping a card opens it.
 */
@Composable
internal fun LazyItemScope.SearchCatalogItemContent(
    items: List<CatalogCard>,
    index: Int,
    open: (CatalogCard) -> Unit,
) {
    // The card is captured here so a tap opens the card shown at this index.
    val card = items[index]
    CatalogRow(card) { open(card) }
}
