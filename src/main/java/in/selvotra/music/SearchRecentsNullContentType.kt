package `in`.selvotra.music

/** A zero-capture content type for the recent-search chips in the "Search" list: it always returns null. */
internal object SearchRecentsNullContentType : (Any?) -> Any? {
    /**
     * Null puts every chip under one shared default content type.
     */
    override fun invoke(item: Any?): Any? = null
}
