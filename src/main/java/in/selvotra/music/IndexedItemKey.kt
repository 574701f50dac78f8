/*
 * Builds a lazy-list key from both an item's index and the item.
 */
package `in`.selvotra.music

internal class IndexedItemKey<T>(
    private val items: List<T>,
    private val key: (Int, T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
