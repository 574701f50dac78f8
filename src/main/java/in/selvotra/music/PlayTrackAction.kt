package `in`.selvotra.music

import androidx.compose.runtime.MutableState

/**
 * The index is fixed at creation and used against whichever list is current when run.
 */
internal class PlayTrackAction(
    private val tracks: MutableState<List<Song>>,
    private val index: Int,
    private val play: (List<Song>, Int) -> Unit,
) : () -> Unit {
    // The track list is read when the action runs, not when it is created.
    override fun invoke() {
        play(tracks.value, index)
    }
}
