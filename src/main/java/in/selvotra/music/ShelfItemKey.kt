package `in`.selvotra.music

internal class ShelfItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    /**
     * Throws when index is outside items; key receives both index and song.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
