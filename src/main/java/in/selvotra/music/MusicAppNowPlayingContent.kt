/*
 * Draws the full-screen now-playing view for a Media3 player: a blurred cover backdrop, a header,
 * a large cover, title and artist, a seek slider with times, transport buttons, repeat, timer and
 * shuffle controls, a "More like this" shelf, and like and queue actions. NowPlayingSheet packs
 * its arguments into MusicAppNowPlayingContent and invokes it in one call. The view and its caller
 * share state through the MutableState holders passed in: the view writes expanded, timerMenu and
 * showQueue to open or close other UI, and waitingNext disables Next while suggestions load. The
 * slider position is polled by playbackTracker, except while the user drags the slider.
 */
package `in`.selvotra.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Holds the song, player, callbacks and shared state holders that invoke reads and writes while
 * drawing the screen.
 */
private class MusicAppNowPlayingContent(
    private val current: MutableState<Song?>,
    private val player: Player?,
    private val play: (List<Song>, Int) -> Unit,
    private val more: (Song) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val waitingNext: MutableState<Boolean>,
    private val task: (suspend () -> Unit) -> Unit,
    private val playing: MutableState<Boolean>,
    private val repeat: MutableIntState,
    private val timerMenu: MutableState<Boolean>,
    private val recommendations: State<TrackSuggestions>,
    private val showQueue: MutableState<Boolean>,
) {
    /**
     * Draws nothing when current.value is null, because all content sits inside the let on the
     * song.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        current.value?.let { song ->
            Box(
                modifier = Modifier.fillMaxSize().background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                // The same cover, filling the screen with a 60dp blur at 10% opacity, forms the
                // backdrop behind the scrolling column.
                Cover(song, Modifier.fillMaxSize().blur(60.dp).alpha(0.1f))
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(22.dp),
                    verticalArrangement = gap,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Collapse only sets expanded to false; the caller reacts to that flag.
                        IconButton(onClick = { expanded.value = false }) { collapseIcon() }
                        Box(
                            Modifier.weight(1f),
                            contentAlignment = Alignment.Center,
                        ) { Label("Now playing") }
                        IconButton(onClick = { more(song) }) { moreIcon() }
                    }

                    BoxWithConstraints(
                        Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // For example, a 400dp-wide box gives a 340dp cover and a 480dp box gives
                        // a 300dp cover.
                        val side = if (maxWidth > 420.dp) 300.dp else 340.dp
                        Cover(
                            song,
                            Modifier
                                .size(side)
                                .shadow(
                                    14.dp,
                                    RoundedCornerShape(36.dp),
                                    ambientColor = Color.Black.copy(alpha = 0.04f),
                                    spotColor = Color.Black.copy(alpha = 0.16f),
                                ),
                        )
                    }

                    Heading(song.name)
                    Text(song.artist, color = muted)

                    // Keyed on song.id, so a new song starts the slider at 0. The seeking flag is
                    // not keyed and carries across songs.
                    val position = remember(song.id) { mutableFloatStateOf(0f) }
                    val seeking = remember { mutableStateOf(false) }

                    // The effect restarts whenever the player, the song or the seeking flag
                    // changes. Setting seeking to true cancels polling so the drag value is not
                    // overwritten, and clearing it starts polling again.
                    LaunchedEffect(player, song.id, seeking.value) {
                        playbackTracker(player, seeking, position)
                    }

                    // A null player or a duration that is zero or negative (Media3 reports a
                    // negative value while unknown) becomes 1 ms, which keeps the slider range
                    // 0..duration non-empty.
                    val duration = (player?.duration ?: 0L).coerceAtLeast(1L)
                    // The slider value must stay inside its range. For example, a position of 5000
                    // with a duration of 1 gives 1.
                    val progress =
                        position.floatValue.coerceIn(0f, duration.toFloat())

                    // While dragging, only the local position changes. The player seeks once, to
                    // the final millisecond, when the drag ends, and then seeking is cleared.
                    Slider(
                        value = progress,
                        onValueChange = { value ->
                            seeking.value = true
                            position.floatValue = value
                        },
                        valueRange = 0f..duration.toFloat(),
                        onValueChangeFinished = {
                            player?.seekTo(position.floatValue.toLong())
                            seeking.value = false
                        },
                    )
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text(clock(position.floatValue), color = muted)
                        Text(clock(duration.toFloat()), color = muted)
                    }

                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.SpaceEvenly,
                        Alignment.CenterVertically,
                    ) {
                        // Past 3 seconds this restarts the current track. For example, at 4200 ms
                        // it seeks to 0, and at 2500 ms it goes to the previous item.
                        TransportButton(
                            label = "Previous",
                            primary = false,
                            action = {
                                if ((player?.currentPosition ?: 0L) > 3_000L) {
                                    player?.seekTo(0L)
                                } else {
                                    player?.seekToPrevious()
                                }
                            },
                        )
                        TransportButton(
                            label = if (playing.value) "Pause" else "Play",
                            primary = true,
                            action = { player?.playbackToggle() },
                        )
                        // Disabled while waitingNext is set, so a second press cannot start
                        // another suggestion lookup before the first one ends.
                        TransportButton(
                            label = "Next",
                            primary = false,
                            enabled = !waitingNext.value,
                            action = nextTrack(
                                player = player,
                                task = task,
                                waitingNext = waitingNext,
                                play = play,
                            ),
                        )
                    }

                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                        // Cycles 0, 1, 2, 0, which match Player.REPEAT_MODE_OFF, ONE and ALL. Each
                        // press sets the new mode on the player and saves it under the key
                        // "repeat".
                        TextButton(onClick = {
                            repeat.intValue = (repeat.intValue + 1) % 3
                            player?.repeatMode = repeat.intValue
                            Store.prefs.edit()
                                .putInt("repeat", repeat.intValue)
                                .apply()
                        }) { repeatLabel(repeat) }
                        // Only raises the timerMenu flag; this view draws no menu itself.
                        TextButton(onClick = { timerMenu.value = true }) { timerLabel() }
                        TextButton(onClick = {
                            // Shuffles the items after the next one, leaving the upcoming track in place
                            player?.let { p ->
                                val first = p.currentMediaItemIndex + 2
                                // Each slot i, from the last item down to three past the current
                                // one, receives an item drawn from first..i. Neither the current
                                // track nor the one right after it moves. With 2 items or fewer
                                // after the current one, the range is empty and nothing moves.
                                // Moves shift the items in between rather than swapping two.
                                for (
                                i in p.mediaItemCount - 1 downTo p.currentMediaItemIndex + 3
                                ) {
                                    // For example, with the current index at 0 and 6 items, first
                                    // is 2 and i takes the values 5, 4 and 3. At i = 5, an item
                                    // from indices 2..5 moves to index 5.
                                    val target = Random.nextInt(first, i + 1)
                                    p.moveMediaItem(
                                        target,
                                        i,
                                    )
                                }
                            }
                        }) { shuffleLabel() }
                    }
                    // Shown between a Next press that has no queued item and the end of its
                    // suggestion lookup.
                    if (waitingNext.value) {
                        Text("Finding your next track…", color = muted)
                    }

                    HorizontalDivider(color = Color(0xFFE9E5E8))
                    // Suggestions count only when their seed matches this song. Tracks loaded for
                    // a previous song are never shown here.
                    if (recommendations.value.seed == song.id &&
                        recommendations.value.tracks.isNotEmpty()
                    ) {
                        Shelf(
                            "More like this",
                            recommendations.value.tracks,
                            play,
                            more,
                        )
                    } else {
                        // The text shows "Finding similar songs…" while loading or while the seed
                        // belongs to another song. "No fresh matches" appears only when the seed
                        // matches, loading is over and the list is empty.
                        Heading("More like this")
                        Text(
                            if (recommendations.value.loading ||
                                recommendations.value.seed != song.id
                            ) {
                                "Finding similar songs…"
                            } else {
                                "No fresh matches for this track."
                            },
                            color = muted,
                        )
                    }

                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                        // likeSong is a suspend call, so it is handed to task instead of running
                        // in the click handler.
                        TextButton(onClick = { task { likeSong(song) } }) {
                            likeLabel(song)
                        }
                        // Only raises showQueue; the caller draws the queue.
                        TextButton(
                            onClick = { showQueue.value = true },
                        ) { queueLabel() }
                    }
                }
            }
        }
    }
}

/**
 * Builds a new content object on each composition and invokes it at once with this
 * AnimatedVisibilityScope.
 */
@Composable
internal fun AnimatedVisibilityScope.NowPlayingSheet(
    current: MutableState<Song?>, player: Player?, play: (List<Song>, Int) -> Unit, more: (Song) -> Unit,
    expanded: MutableState<Boolean>, waitingNext: MutableState<Boolean>, task: (suspend () -> Unit) -> Unit,
    playing: MutableState<Boolean>, repeat: MutableIntState, timerMenu: MutableState<Boolean>,
    recommendations: State<TrackSuggestions>, showQueue: MutableState<Boolean>,
) = MusicAppNowPlayingContent(
    current, player, play, more, expanded, waitingNext, task, playing, repeat, timerMenu, recommendations, showQueue,
)(this)

/** Follows the player's position four times a second while the slider is not being dragged. */
private suspend fun playbackTracker(player: Player?, seeking: MutableState<Boolean>, position: MutableFloatState) {
    // Ends at once with a null player, or as soon as seeking is true at the top of an iteration.
    // The LaunchedEffect restart cancels the delay sooner.
    while (player != null && !seeking.value) {
        // The position is in milliseconds, the same unit the slider range uses through duration.
        position.floatValue = player.currentPosition.toFloat()
        delay(250)
    }
}

/** m:ss, e.g. 83,000 ms gives 1:23. */
internal fun clock(ms: Float): String {
    // Negative input clamps to 0 and fractions of a second truncate. For example, 83,999 ms gives
    // 83 seconds.
    val seconds = (ms / 1000).toInt().coerceAtLeast(0)
    // Minutes are not capped at 59. For example, 3,725,000 ms gives 62:05, and the padding turns 5
    // seconds into "05".
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

/**
 * Primary draws a filled Button, otherwise an OutlinedButton. Both take the same click action and
 * enabled flag.
 */
@Composable
private fun TransportButton(label: String, primary: Boolean, enabled: Boolean = true, action: () -> Unit) =
    if (primary) Button(onClick = action, enabled = enabled) { Text(label) }
    else OutlinedButton(onClick = action, enabled = enabled) { Text(label) }

/**
 * Seeks to the next item; with none, waits for this track's suggestions and plays them from the
 * first, with waitingNext set meanwhile.
 */
private fun nextTrack(
    player: Player?, task: (suspend () -> Unit) -> Unit, waitingNext: MutableState<Boolean>, play: (List<Song>, Int) -> Unit,
): () -> Unit = {
    if (player?.hasNextMediaItem() == true) player.seekToNextMediaItem()
    else player?.currentMediaItem?.let { item ->
        waitingNext.value = true
        // Reached only when the player has a current item but no next one. With no player or no
        // current item, the click does nothing and waitingNext stays false.
        task {
            // The finally block clears waitingNext on success, on an exception and on
            // cancellation, so Next cannot stay disabled.
            try {
                val found = foundSuggestions(item.song()).tracks
                // An empty result only sets a notice. Otherwise the found tracks play from index
                // 0.
                if (found.isEmpty()) Store.notice = "No next track found." else play(found, 0)
            } finally {
                waitingNext.value = false
            }
        }
    }
}

/**
 * Any value other than ONE or ALL, including 0, shows "Repeat off".
 */
@Composable
private fun repeatLabel(repeat: MutableIntState) =
    Text(when (repeat.intValue) { Player.REPEAT_MODE_ONE -> "Repeat one"; Player.REPEAT_MODE_ALL -> "Repeat all"; else -> "Repeat off" })

@Composable private fun timerLabel() = Text("Sleep timer")
@Composable private fun shuffleLabel() = Text("Shuffle")
@Composable private fun queueLabel() = Text("Queue")
/**
 * The second argument is the content description that accessibility services read for the icon.
 */
@Composable private fun collapseIcon() = Icon(Icons.Filled.KeyboardArrowDown, "Collapse")
@Composable private fun moreIcon() = Icon(Icons.Filled.MoreVert, "More")
