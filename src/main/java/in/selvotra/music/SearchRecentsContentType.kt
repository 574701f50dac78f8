package `in`.selvotra.music

/** The content type for the recent-search chips in the "Search" list: applies [contentType] to the query at the index. */
internal class SearchRecentsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Only the query reaches contentType; an out-of-range index throws before it runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
