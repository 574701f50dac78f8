package `in`.selvotra.music

internal class ShelfItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    /**
     * Throws when p1 is outside items; key receives both index and song.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
