/*
 * Captures a list and index so that a no-argument call later starts play there.
 */
package `in`.selvotra.music

internal class ShelfPlayAction(
    private val play: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val i: Int
) : () -> Unit {
    override fun invoke() {
        play(songs, i)
    }
}
