/*
 * Exposes a media3 Player backed by the framework MediaPlayer, with every call and callback on the
 * main looper. SimpleBasePlayer routes commands into the handle methods, which change the queue,
 * index, position, phase and requested flag; getState reads those fields back as a snapshot after
 * each change. open releases any current engine, builds a new MediaPlayer for the current entry
 * and prepares it asynchronously; its listeners then move the phase to ready, ended or failed.
 * Playback starts only through startIfReady, which needs a prepared engine, a play request and
 * audio focus, while the focus listener and the noisy receiver pause or resume it.
 */
package `in`.selvotra.music

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.max

/** Conservative framework engine built on [MediaPlayer]. */
class CompatibilityPlayer(
    private val context: Context,
    private val audioSession: (Int) -> Unit,
) : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * The uid is a fresh object for each entry, so two entries holding the same MediaItem remain
     * distinct in the playlist and in indexOf; duration is in milliseconds and stays unset until
     * the item has been prepared.
     */
    private data class Entry(
        val item: MediaItem,
        val uid: Any = Any(),
        var duration: Long = C.TIME_UNSET,
    )

    private val queue = mutableListOf<Entry>()
    /**
     * Clamped to the queue's indices whenever the queue is non-empty, and 0 when it is empty.
     */
    private var index = 0
    /**
     * Start or resume position in milliseconds; while the engine is ready, getState reports the
     * engine's live position instead.
     */
    private var position = 0L
    private var phase = Player.STATE_IDLE
    /**
     * Reported as playWhenReady; it is cleared on focus loss, on failure and when focus is denied.
     */
    private var requested = false
    private var repeatSetting = Player.REPEAT_MODE_OFF
    private var failure: PlaybackException? = null
    private var engine: MediaPlayer? = null
    private var focused = false
    /**
     * Set when a transient focus loss interrupts a play request, so that a later focus gain can
     * restart playback.
     */
    private var resumeOnFocus = false
    private val frameworkAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private val manager = context.getSystemService(AudioManager::class.java)

    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(frameworkAttributes)
        .setOnAudioFocusChangeListener { change ->
            when (change) {
                // Restores full volume to undo any ducking, then resumes only if a transient loss
                // had interrupted playback.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    focused = true
                    engine?.setVolume(1f, 1f)
                    if (resumeOnFocus) {
                        requested = true
                        startIfReady()
                    }
                    resumeOnFocus = false
                }
                // Remembers the play request for the next gain; clearing requested makes the
                // reported playWhenReady false while focus is away.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    resumeOnFocus = requested
                    requested = false
                    focused = false
                    pauseIfPlaying()
                }
                // Ducking only lowers the volume to a quarter; focus is still held and playback
                // continues.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    engine?.setVolume(0.25f, 0.25f)
                }
                else -> {
                    focused = false
                    resumeOnFocus = false
                    requested = false
                    pauseIfPlaying()
                }
            }
            // Every focus change causes SimpleBasePlayer to re-read getState.
            invalidateState()
        }
        .build()

    private fun abandon() {
        // Focus is abandoned only while it is held or awaited for a resume.
        if (focused || resumeOnFocus) manager.abandonAudioFocusRequest(focus)
        focused = false
        resumeOnFocus = false
    }

    private fun pauseIfPlaying() {
        // Pausing is limited to a prepared engine that is actually playing.
        if (phase == STATE_READY && engine?.isPlaying == true) engine?.pause()
    }

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // Goes through the public pause, so it takes the same path as a user pause, including
            // giving up focus.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pause()
        }
    }

    private val availableCommands = Player.Commands.Builder()
        .addAll(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_SET_REPEAT_MODE,
            Player.COMMAND_PREPARE,
            Player.COMMAND_STOP,
            Player.COMMAND_RELEASE,
            Player.COMMAND_SET_MEDIA_ITEM,
            Player.COMMAND_CHANGE_MEDIA_ITEMS,
            Player.COMMAND_GET_TIMELINE,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
            Player.COMMAND_GET_METADATA,
            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )
        .build()

    init {
        // Not exported; it is unregistered again in handleRelease.
        ContextCompat.registerReceiver(
            context,
            noisy,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun getState(): State {
        // Durations are converted from milliseconds to microseconds, for example 215000 ms becomes
        // 215000000 µs, and an unset duration stays unset.
        val playlist = queue.map { entry ->
            MediaItemData.Builder(entry.uid)
                .setMediaItem(entry.item)
                .setMediaMetadata(entry.item.mediaMetadata)
                .setDurationUs(if (entry.duration == C.TIME_UNSET) C.TIME_UNSET else entry.duration * 1_000)
                .setIsSeekable(true)
                .build()
        }
        return State.Builder()
            .setAvailableCommands(availableCommands)
            .setRepeatMode(repeatSetting)
            .setPlaylist(playlist)
            .setPlayWhenReady(requested, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(phase)
            .setPlayerError(failure)
            .apply { if (queue.isNotEmpty()) setCurrentMediaItemIndex(index) }
            .setContentPositionMs(if (phase == STATE_READY) engine?.currentPosition?.toLong() ?: position else position)
            .build()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        // With an empty queue nothing happens and the player stays idle.
        if (queue.isNotEmpty()) open()
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        requested = playWhenReady
        // An explicit user choice cancels any pending resume on focus gain; a pause also gives up
        // focus.
        resumeOnFocus = false
        if (playWhenReady) startIfReady() else {
            pauseIfPlaying()
            abandon()
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleSetRepeatMode(repeatMode: Int): ListenableFuture<*> {
        repeatSetting = repeatMode
        return Futures.immediateVoidFuture()
    }

    override fun handleSetMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        // Any state other than idle counts as already prepared, so the new list is opened straight
        // away.
        val wasReady = phase != Player.STATE_IDLE
        drop()
        queue.clear()
        queue += mediaItems.map { Entry(it) }
        // Clamps the start index into range: with 3 items a start index of 5 becomes 2, and an
        // empty list or a negative index gives 0.
        index = startIndex.coerceIn(0, max(0, queue.lastIndex))
        position = startPositionMs.coerceAtLeast(0)
        phase = Player.STATE_IDLE
        failure = null
        if (wasReady) open()
        return Futures.immediateVoidFuture()
    }

    override fun handleAddMediaItems(index: Int, mediaItems: MutableList<MediaItem>): ListenableFuture<*> {
        // Inserting at or before the current item shifts it: with index 2, adding two items at 1
        // gives index 4.
        if (queue.isNotEmpty() && index <= this.index) this.index += mediaItems.size
        queue.addAll(index, mediaItems.map { Entry(it) })
        return Futures.immediateVoidFuture()
    }

    override fun handleMoveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int): ListenableFuture<*> {
        // Captures the current entry so it can be found again by identity after the move; for an
        // empty queue it is null, indexOf returns -1, and the index is clamped to 0.
        val current = queue.getOrNull(index)
        val moved = queue.subList(fromIndex, toIndex).toMutableList()
        queue.subList(fromIndex, toIndex).clear()
        queue.addAll(newIndex, moved)
        index = queue.indexOf(current).coerceAtLeast(0)
        return Futures.immediateVoidFuture()
    }

    override fun handleRemoveMediaItems(fromIndex: Int, toIndex: Int): ListenableFuture<*> {
        val current = queue.getOrNull(index)
        queue.subList(fromIndex, toIndex).clear()
        // If the current entry survives it is followed to its new slot. Otherwise the item that
        // slid into fromIndex becomes current, starting from 0 ms; for example, with 5 items and
        // index 3, removing 2 until 4 leaves 3 items and index 2.
        val kept = queue.indexOf(current)
        if (kept >= 0) {
            index = kept
        } else {
            index = fromIndex.coerceAtMost(queue.lastIndex).coerceAtLeast(0)
            position = 0L
            // Only a loading or loaded player reopens; an idle, failed or ended one waits for
            // prepare or a seek.
            if (phase == Player.STATE_BUFFERING || phase == STATE_READY) open()
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // An index outside the queue makes the seek a no-op.
        if (mediaItemIndex !in queue.indices) return Futures.immediateVoidFuture()
        position = positionMs.coerceAtLeast(0)
        // Switching items or restarting after the end needs a fresh engine, once prepared. A seek
        // while idle or buffering is picked up by prepare and the prepared listener.
        if (index != mediaItemIndex || phase == STATE_ENDED) {
            index = mediaItemIndex
            if (phase != Player.STATE_IDLE) open()
        } else if (phase == STATE_READY) engine?.seekTo(position, MediaPlayer.SEEK_CLOSEST)
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        // Keeps the queue, index and play request, so a later prepare starts the same item again
        // from 0.
        drop()
        abandon()
        phase = Player.STATE_IDLE
        failure = null
        position = 0
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        // Undoes the registration made in init.
        context.unregisterReceiver(noisy)
        drop()
        abandon()
        return Futures.immediateVoidFuture()
    }

    private fun drop() {
        engine?.release()
        engine = null
    }

    private fun open() {
        // Each open discards the previous engine, and every listener below ignores callbacks from
        // a player that is no longer the current engine.
        drop()
        failure = null
        // An index with no entry, as in an empty queue, leaves the player idle with no engine.
        val entry = queue.getOrNull(index) ?: run {
            phase = Player.STATE_IDLE
            return
        }
        phase = Player.STATE_BUFFERING
        try {
            // An item without a URI is reported through fail, like any other setup exception.
            val uri = entry.item.localConfiguration?.uri ?: throw IllegalArgumentException("Missing audio link")
            val mediaPlayer = MediaPlayer()
            // Stored before preparing so that the listeners' identity checks match this player.
            engine = mediaPlayer
            mediaPlayer.apply {
                setAudioAttributes(frameworkAttributes)
                setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                setOnPreparedListener { player ->
                    if (engine !== player) return@setOnPreparedListener
                    try {
                        phase = STATE_READY
                        // A duration of zero or less is treated as unknown.
                        entry.duration = player.duration.toLong().takeIf { it > 0 } ?: C.TIME_UNSET
                        // The position stored while buffering, for example from a seek or a start
                        // position, is applied once the engine can seek.
                        if (position > 0) player.seekTo(position, MediaPlayer.SEEK_CLOSEST)
                        // The audio session id is passed on after every preparation, because each
                        // open creates a new MediaPlayer.
                        audioSession(player.audioSessionId)
                        startIfReady()
                        invalidateState()
                    } catch (error: RuntimeException) {
                        fail(error)
                    }
                }
                setOnErrorListener { player, what, extra ->
                    if (engine === player) fail(IllegalStateException("MediaPlayer $what/$extra"))
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    true
                }
                setOnCompletionListener { player ->
                    if (engine !== player) return@setOnCompletionListener
                    // The queue ends only with repeat off on the last item. For example, with 3
                    // items at index 2: repeat off ends playback, repeat all wraps to index 0, and
                    // repeat one reopens index 2.
                    if (repeatSetting == Player.REPEAT_MODE_OFF && index + 1 >= queue.size) {
                        // An unknown duration, which is stored as unset, clamps to 0.
                        position = entry.duration.coerceAtLeast(0)
                        phase = STATE_ENDED
                        abandon()
                    } else {
                        if (repeatSetting != Player.REPEAT_MODE_ONE) index = (index + 1) % queue.size
                        position = 0
                        open()
                    }
                    invalidateState()
                }
                setDataSource(context, uri)
                prepareAsync()
            }
        } catch (error: Exception) {
            fail(error)
        }
    }

    private fun fail(error: Throwable) {
        // Resets to idle with no engine, focus or play request and reports the error; the error is
        // cleared by the next open, stop or media item change.
        phase = Player.STATE_IDLE
        requested = false
        drop()
        abandon()
        failure = PlaybackException("Android audio: ${error.message}", error, PlaybackException.ERROR_CODE_UNSPECIFIED)
        invalidateState()
    }

    private fun startIfReady() {
        if (phase != STATE_READY || !requested) return
        // Focus is requested only when not already held; if it is denied, requested is cleared, so
        // the reported playWhenReady becomes false.
        if (!focused) focused = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (focused) engine?.start() else requested = false
    }
}
