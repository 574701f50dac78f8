package `in`.selvotra.music

/**
 * A zero-capture content type for the "Search" catalog list: it always returns null.
 */
internal object SearchCatalogNullContentType : (Any?) -> Any? {
    /**
     * Null puts every card under one shared default content type.
     */
    override fun invoke(item: Any?): Any? = null
}
