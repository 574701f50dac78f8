package `in`.selvotra.music

internal class IndexedItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    // No content type is used; the item is still looked up.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as it does in IndexedItemKey.
        items[index]
        return null
    }
}
