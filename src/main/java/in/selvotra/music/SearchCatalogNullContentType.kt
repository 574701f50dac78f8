package `in`.selvotra.music

/** A zero-capture content type for the recent-search chips in the "Search" list: it always returns null. */
internal object SearchCatalogNullContentType : (Any?) -> Any? {
    /**
     * Null puts every chip under one shared default content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
