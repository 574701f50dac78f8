package `in`.selvotra.music

/**
 * The key for the track results in the "Search" list: applies [key] to the index and the song at it.
 */
internal class SearchSongsKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Unlike the other keys, key gets the position as well as the song.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
