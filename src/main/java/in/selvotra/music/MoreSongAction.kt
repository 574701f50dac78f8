/*
 * Wraps a song and a callback into a click handler that takes no arguments.
 */
package `in`.selvotra.music

internal class MoreSongAction(
    private val song: Song,
    private val more: (Song) -> Unit,
) : () -> Unit {
    override fun invoke() {
        more(song)
    }
}
