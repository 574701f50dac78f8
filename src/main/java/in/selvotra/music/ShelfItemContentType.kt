package `in`.selvotra.music

// Every shelf item shares the same (null) content type; the lookup only checks the index.
internal class ShelfItemContentType(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // With one shared type, the lazy list may reuse any item's composition for another.
        return null
    }
}
