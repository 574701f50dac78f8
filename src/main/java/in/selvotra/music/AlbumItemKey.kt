/*
 * Turns a lazy-list index into that album card's computed key.
 */
package `in`.selvotra.music

internal class AlbumItemKey(
    private val items: List<CatalogCard>,
    private val key: (CatalogCard) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
