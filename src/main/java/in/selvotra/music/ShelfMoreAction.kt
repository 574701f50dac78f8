/*
 * Captures a song so that a no-argument call later runs more on it.
 */
package `in`.selvotra.music

internal class ShelfMoreAction(
    private val more: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        more(song)
    }
}
