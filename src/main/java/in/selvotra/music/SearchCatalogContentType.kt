package `in`.selvotra.music

/** The content type for the catalog cards in the "Search" list: applies [contentType] to the card at the index. */
internal class SearchCatalogContentType(
    private val contentType: (CatalogCard) -> Any?,
    private val items: List<CatalogCard>,
) : (Int) -> Any? {
    /**
     * Only the card reaches contentType; the index is used just to find it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
