package `in`.selvotra.music

/** The content type for the track results in the "Search" list — they all share one. */
internal class SearchSongsNullContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    /**
     * Every track result gets the same null content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
