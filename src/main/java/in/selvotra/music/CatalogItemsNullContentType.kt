package `in`.selvotra.music

// Default per-item content type of items(): always yields null.
object CatalogItemsNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
