package `in`.selvotra.music

/**
 * A zero-capture lambda for the "Search" catalog list: it always returns null.
 */
internal object SearchCatalogNullKey : (Any?) -> Any? {
    /**
     * With a null key, the lazy list falls back to keying by position.
     */
    override fun invoke(p1: Any?): Any? = null
}
