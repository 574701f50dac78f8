package `in`.selvotra.music

/**
 * The key for the catalog cards in the "Search" list: applies [key] to the card at the index.
 */
internal class SearchCatalogKey(
    private val key: (CatalogCard) -> Any,
    private val items: List<CatalogCard>,
) : (Int) -> Any {
    /**
     * index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
