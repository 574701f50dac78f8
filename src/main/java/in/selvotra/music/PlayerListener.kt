/*
 * Mirrors a Media3 player into Compose state after each event batch via updatePlayerState.
 */
package `in`.selvotra.music

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PlayerListener(
    private val player: Player,
    private val current: MutableState<Song?>,
    private val playing: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val queueRevision: MutableIntState,
) : Player.Listener {
    override fun onEvents(p: Player, events: Player.Events) {
        updatePlayerState(player, current, playing, buffering)
        // Only timeline changes or media item transitions bump queueRevision, so Compose readers
        // see a new value when the queue changes; other events only refresh state.
        if (events.contains(Player.EVENT_TIMELINE_CHANGED) || events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
            queueRevision.value++
        }
    }
}
