/*
 * Turns a lazy-list index into that album card's content type.
 */
package `in`.selvotra.music

internal class AlbumItemContentType(
    private val items: List<CatalogCard>,
    private val contentType: (CatalogCard) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
