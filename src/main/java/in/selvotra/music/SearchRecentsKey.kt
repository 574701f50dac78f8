package `in`.selvotra.music

/**
 * The key for the recent-search chips in the "Search" list: applies [key] to the query at the index.
 */
internal class SearchRecentsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Only the query text reaches key; the index is used just to find it.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
