/*
 * Runs the media session service that owns the player, restores the last saved queue on start and
 * keeps saving it during playback. One Player.Listener drives most behaviour. Item transitions
 * record play or skip events and start fetching suggestions. Errors either retry the stream, move
 * the queue to CompatibilityPlayer, or set a notice. A loop that runs once a second on the main
 * thread handles the sleep timer, checkpoints and the listen threshold. Audio effects attach to
 * the player's audio session id and are rebuilt whenever the "boost" or "eq" preferences change.
 */
package `in`.selvotra.music

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.json.JSONArray
import kotlin.math.log10
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaMetadata

class PlaybackService : MediaSessionService() {
    /**
     * Main.immediate keeps every launched job on the thread that uses the player; SupervisorJob
     * keeps one failing child from cancelling the rest.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * This is the only custom processor in the ExoPlayer audio sink; on CompatibilityPlayer the
     * boost goes through LoudnessEnhancer instead.
     */
    internal val boost = BoostProcessor()
    /**
     * recoverWithFramework reassigns this, so delayed jobs compare it with a captured player to
     * notice the swap.
     */
    internal lateinit var exo: Player
    private lateinit var playbackListener: Player.Listener
    private lateinit var session: MediaSession
    /**
     * Holds at most the last 30 tracks, which matching excludes from suggestions.
     */
    private val recent = ArrayDeque<Song>()
    private var autoJob: Job? = null
    /**
     * Id of the suggestion appended by appendIfNeeded; it is used to find and remove that item
     * when autoplay is turned off.
     */
    private var nextSuggestedId: String? = null
    private var track: Song? = null
    /**
     * Set once a play event has been sent for the current track, so the transition does not send a
     * second event.
     */
    private var recorded = false
    private var snapshotAt = 0L
    /**
     * Seconds of playback counted by the loop in onCreate; reset on every transition.
     */
    private var played = 0
    private var retryItem: MediaItem? = null
    /**
     * Counts retries for retryItem only; it resets when a different item fails.
     */
    internal var retryCount = 0
    private var networkRetry: Job? = null
    private var processor: DynamicsProcessing? = null
    private var legacyEq: Equalizer? = null
    private var frameworkBoost: LoudnessEnhancer? = null
    /**
     * Audio session the effects are attached to; 0 means none.
     */
    private var effectSession = 0
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "boost") {
            boost.percent = Store.prefs.getInt("boost", 100)
            if (exo is CompatibilityPlayer) applyAudio(effectSession)
        }
        if (key?.startsWith("eq") == true) applyAudio(effectSession)
        // Turning autoplay off drops the suggestion queued after the current item.
        if (key == "autoplay") if (Store.prefs.getBoolean("autoplay", true)) recommend() else {
            val next = exo.currentMediaItemIndex + 1
            // The loop runs from the end downward, so removing an item does not shift indices that
            // have not been visited yet.
            for (i in exo.mediaItemCount - 1 downTo next) if (exo.getMediaItemAt(i).mediaId == nextSuggestedId) exo.removeMediaItem(i)
            nextSuggestedId = null
        }
    }

    companion object {
        /**
         * Kept in the companion, so one flow outlives any service instance and is read through
         * moreLikeThis.
         */
        private val suggestions = MutableStateFlow(TrackSuggestions())
        val moreLikeThis = suggestions.asStateFlow()
    }

    /**
     * Saves each item's song JSON together with its URI, because song() does not carry the stream
     * URI. With no current item it returns and leaves the previous save in place.
     */
    private fun checkpoint() {
        exo.currentMediaItem ?: return
        val playlist = JSONArray().apply {
            repeat(exo.mediaItemCount) {
                val item = exo.getMediaItemAt(it)
                put(item.song().json().put("uri", item.localConfiguration?.uri?.toString()))
            }
        }
        Store.prefs.edit()
            .putString("resume-queue", playlist.toString())
            .putInt("resume-index", exo.currentMediaItemIndex)
            .putLong("resume-pos", exo.contentPosition.coerceAtLeast(0))
            .apply()
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before any Store.prefs read below.
        Store.init(this)
        boost.percent = Store.prefs.getInt("boost", 100)
        val renderers = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean) = DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(false).setAudioProcessors(arrayOf(boost)).build()
        }.apply { setEnableDecoderFallback(true) }
        exo = ExoPlayer.Builder(this, renderers).build().apply {
            // The second argument makes the player manage audio focus.
            setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_LOCAL)
        }
        val open = PendingIntent.getActivity(this, 0, Intent(this, MusicActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(this, exo).setSessionActivity(open).build()
        // A corrupt saved queue leaves the player empty instead of failing service startup.
        runCatching {
            val saved = JSONArray(Store.prefs.getString("resume-queue", "[]")!!).objects()
            val restored = saved.map { old ->
                val savedUri = old.optString("uri")
                // A local download is preferred. Otherwise the saved https URI is used, and any
                // other saved URI drops the item.
                val local = Offline.local(Song.saved(old))
                val stream = local?.stream(Store.prefs.getInt("quality", 320))
                when {
                    stream != null -> Song.saved(old).item(stream)
                    savedUri.startsWith("https://") -> Song.saved(old).item(savedUri)
                    else -> null
                }
            }
            val items = restored.filterNotNull()
            if (items.isNotEmpty()) {
                // The saved index counts dropped items too, so only the kept ones before it count;
                // it is clamped because dropped items can shrink the list.
                val index = restored.take(Store.prefs.getInt("resume-index", 0)).count { it != null }
                // Example: saved [A, dropped, B, C] with index 3 takes [A, null, B], counts 2 kept
                // items, and resumes at C.
                exo.setMediaItems(items, index.coerceIn(items.indices), Store.prefs.getLong("resume-pos", 0))
                track = exo.currentMediaItem?.song()
            }
            exo.repeatMode = Store.prefs.getInt("repeat", Player.REPEAT_MODE_OFF)
        }
        playbackListener = object : Player.Listener {
            override fun onAudioSessionIdChanged(id: Int) = applyAudio(id)
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                val previous = track
                // Auto-advance counts as a play; any other reason, such as a seek or skip, counts
                // as a skip. Nothing is sent if a play was already recorded or no second was
                // counted.
                if (!recorded && previous != null && played > 0) event(previous, if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) "play" else "skip")
                track = item?.song()
                track?.let {
                    recent.addLast(it)
                    if (recent.size > 30) recent.removeFirst()
                }
                played = 0
                recorded = false
                autoJob?.cancel()
                autoJob = null
                // Resets the shared suggestions to loading for the new seed; the id is empty when
                // the queue has no item.
                suggestions.value = TrackSuggestions(item?.mediaId.orEmpty(), loading = item != null)
                recommend()
            }

            // Pausing saves a checkpoint; starting playback refreshes suggestions.
            override fun onIsPlayingChanged(isPlaying: Boolean) = if (isPlaying) recommend() else checkpoint()
            override fun onPlayerError(error: PlaybackException) {
                Log.e("SelvotraPlayback", "Playback failed: ${error.errorCodeName}", error)
                val player = exo
                val failed = player.currentMediaItem
                if (failed != retryItem) {
                    retryItem = failed
                    retryCount = 0
                }
                // Network errors are retried a couple of times with a growing delay.
                if (error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS && retryCount < 2 && player.playWhenReady) {
                    retryCount++
                    networkRetry?.cancel()
                    networkRetry = jobs.launch {
                        // Waits 900 ms before the first retry and 1800 ms before the second; a
                        // third failure of the same item falls through to the checks below.
                        delay(900L * retryCount)
                        // Retries only if nothing changed meanwhile (same player, item and error,
                        // still meant to play), so a retry left over from a skip or swap does
                        // nothing.
                        if (exo == player && player.currentMediaItem == failed && player.playerError == error && player.playWhenReady) player.prepare()
                    }
                    return
                }
                // Decoder and audio sink failures switch playback over to the framework player.
                val unexpectedError = (error as? ExoPlaybackException)?.type == ExoPlaybackException.TYPE_UNEXPECTED
                // The check requires an ExoPlayer, so errors from CompatibilityPlayer skip this
                // and end in a notice.
                if (player is ExoPlayer && (unexpectedError || error.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED || error.errorCode in PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED..PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED) && player.currentMediaItem != null) {
                    val item = player.currentMediaItem?.mediaId
                    jobs.launch {
                        // yield suspends the job, so the player is replaced after this callback
                        // returns and not inside it.
                        yield()
                        if (exo == player && player.currentMediaItem?.mediaId == item && player.playerError == error) recoverWithFramework(player)
                    }
                    return
                }
                // The deepest cause gives the notice; its message is cut before any https URL and
                // limited to 120 characters.
                val root = generateSequence(error as Throwable) { it.cause }.last()
                Store.notice = "${error.errorCodeName}: ${root.javaClass.simpleName} · ${root.message.orEmpty().substringBefore("https://").take(120)}"
            }
        }.also(exo::addListener)
        // ExoPlayer took its audio session when it was built, before the listener could hear of it.
        applyAudio((exo as ExoPlayer).audioSessionId)
        Store.prefs.registerOnSharedPreferenceChangeListener(changed)
        jobs.launch {
            while (isActive) {
                delay(1_000)
                val now = System.currentTimeMillis()
                // sleep-until is in epoch milliseconds and is checked once a second; the key is
                // removed, so the pause happens once.
                Store.prefs.getLong("sleep-until", 0).takeIf { it > 0 && now >= it }?.let {
                    exo.pause()
                    Store.prefs.edit().remove("sleep-until").apply()
                }
                if (exo.isPlaying) {
                    // Saves a checkpoint at most once every 10 s while playing.
                    if (now - snapshotAt > 10_000) {
                        checkpoint()
                        snapshotAt = now
                    }
                    played++
                    if (!recorded && played >= minOf(30, (exo.duration.coerceAtLeast(3_000) * 0.65 / 1_000).toInt())) {
                        recorded = true
                        track?.let { event(it, "play") }
                    }
                    // Retries suggestions once three seconds have played, for example after an
                    // earlier fetch failed.
                    if (played == 3) recommend()
                }
            }
        }
    }

    /**
     * Moves queue, index, position, repeat mode and play intent into a CompatibilityPlayer. The
     * listener leaves the old player before release, so its teardown sends no callbacks. The
     * session switches before the release, so controllers never hold a released player. Effects
     * are dropped because the new player reports its own session through applyAudio.
     */
    internal fun recoverWithFramework(original: ExoPlayer) {
        val items = (0 until original.mediaItemCount).map(original::getMediaItemAt)
        if (items.isEmpty()) return
        val index = original.currentMediaItemIndex.coerceIn(items.indices)
        val position = original.contentPosition.coerceAtLeast(0)
        val shouldPlay = original.playWhenReady
        val framework = CompatibilityPlayer(this, ::applyAudio)
        original.removeListener(playbackListener)
        autoJob?.cancel()
        releaseEffects()
        effectSession = 0
        framework.setMediaItems(items, index, position)
        framework.repeatMode = original.repeatMode
        session.setPlayer(framework)
        exo = framework
        original.release()
        framework.addListener(playbackListener)
        framework.prepare()
        framework.playWhenReady = shouldPlay
        recommend()
    }

    /**
     * Store.record runs in a job; a failure only sets a notice.
     */
    private fun event(song: Song, kind: String) = jobs.launch {
        runCatching { Store.record(song, kind) }.onFailure { Store.notice = "Listening history could not sync." }
    }

    /**
     * If suggestions for the current seed are already shown, it only tries to append one.
     * Otherwise it starts at most one fetch job at a time.
     */
    private fun recommend() {
        val current = track ?: return
        val shown = suggestions.value
        if (shown.seed == current.id && shown.tracks.isNotEmpty()) {
            appendIfNeeded(current, shown.tracks)
            return
        }
        if (autoJob?.isActive == true) return
        autoJob = jobs.launch {
            val likes = Store.recentPicks()
            // The related-track lookup and the artist search run at the same time.
            val networkRecommendations = async { runCatching { Catalog.related(current.id) }.getOrDefault(emptyList()) }
            // Uses the artist of the first history entry of kind "play" whose artist differs from
            // the current one, or the current artist if there is none.
            val preference = Store.collection.history.firstOrNull { it.kind == "play" && it.song.artist != current.artist }?.song?.artist
            val artistDiscovery = async {
                runCatching { Catalog.search((preference ?: current.artist).substringBefore(',')) }.getOrDefault(emptyList())
            }
            val instant = networkRecommendations.await()
            ensureActive()
            val immediate = matching(likes, current, instant)
            // Publishes the related results early, before the artist search finishes, but only
            // while the seed is still playing.
            if (immediate.isNotEmpty() && exo.currentMediaItem?.mediaId == current.id) {
                suggestions.value = TrackSuggestions(current.id, immediate)
                appendIfNeeded(current, immediate)
            }
            val discovered = artistDiscovery.await()
            var result = matching(likes, current, instant + discovered)
            // Too few candidates: search another page of the seed artist.
            if (result.size < 5) {
                // The page is 2 + recent.size % 4, so it moves between 2 and 5; with 30 recent
                // tracks it is page 4.
                val fallback = runCatching { Catalog.search(current.artist.substringBefore(','), 2 + recent.size % 4) }.getOrDefault(emptyList())
                result = matching(likes, current, instant + discovered + fallback)
            }
            ensureActive()
            // Results are dropped if the track changed while fetching.
            if (exo.currentMediaItem?.mediaId != current.id) return@launch
            suggestions.value = TrackSuggestions(current.id, result)
            Store.issued(result)
            appendIfNeeded(current, result)
        }
    }

    /**
     * Candidates go through distinctTracks together with the recent, liked and queued songs, then
     * rank with the seed's hash code. Only songs with at least one URL are kept, at most 16.
     */
    private fun matching(likes: List<Song>, current: Song, candidates: List<Song>): List<Song> {
        val recentSongs = recent.toList()
        val queued = (0 until exo.mediaItemCount).map { index -> exo.getMediaItemAt(index).song() }
        return rank(
            distinctTracks(candidates, recentSongs + likes + queued),
            Store.collection,
            current.id.hashCode(),
            current,
        ).filter { it.urls.isNotEmpty() }
            .take(16)
    }

    private fun appendIfNeeded(current: Song, suggestions: List<Song>) {
        if (exo.currentMediaItem?.mediaId != current.id) return
        // Appends only at the real end of the queue: repeat off, no next item and autoplay on.
        if (exo.repeatMode != Player.REPEAT_MODE_OFF || exo.hasNextMediaItem() || !Store.prefs.getBoolean("autoplay", true)) return
        val likeliest = suggestions.firstOrNull() ?: return
        val stream = likeliest.stream(Store.prefs.getInt("quality", 320)) ?: return
        nextSuggestedId = likeliest.id
        // This is read before adding, because a queue that has already ended does not restart on
        // its own, so it seeks, prepares and plays.
        val startNextTrack = exo.playbackState == Player.STATE_ENDED && exo.playWhenReady
        exo.addMediaItem(likeliest.item(stream))
        if (startNextTrack) {
            exo.seekToNextMediaItem()
            exo.prepare()
            exo.play()
        }
    }

    private fun releaseEffects() {
        // DynamicsProcessing exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) processor?.release()
        legacyEq?.release()
        frameworkBoost?.release()
        processor = null; legacyEq = null; frameworkBoost = null
    }

    internal fun applyAudio(id: Int) {
        if (id <= 0) return
        // A new session id releases the effects bound to the old session first.
        if (effectSession != id) { releaseEffects(); effectSession = id }
        val compatibility = exo is CompatibilityPlayer
        // Only CompatibilityPlayer gets a dB boost here; ExoPlayer applies it in the sink. At
        // 150%, 20·log10(1.5) ≈ 3.52 dB, and the clamp caps it near 6.02 dB.
        val boostDb = if (compatibility) (20 * log10(boost.percent.coerceIn(100, 200) / 100.0)).toFloat() else 0f
        // With no boost and all bands at 0 the effects are released, not left as a neutral chain.
        if (boostDb == 0f && frequencies.indices.all { Store.prefs.getInt("eq$it", 0) == 0 }) { releaseEffects(); return }
        // Input gain is lowered by the highest band boost to leave headroom before the limiter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching {
            // The config uses two channels, a pre-EQ with one band per frequency, no multiband
            // compressor, no post-EQ, and the limiter on.
            val active = processor ?: DynamicsProcessing(0, id, DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, true, frequencies.size, false, 0, false, 0, true).build()).also { processor = it }
            frequencies.indices.forEach { band -> active.setPreEqBandAllChannelsTo(band, DynamicsProcessing.EqBand(true, frequencies[band].toFloat(), Store.prefs.getInt("eq$band", 0).toFloat())) }
            // Limiter: 1 ms attack, 65 ms release, ratio 20, threshold −2 dB, no post gain.
            active.setLimiterAllChannelsTo(DynamicsProcessing.Limiter(true, true, 0, 1f, 65f, 20f, -2f, 0f))
            // For example, a 3.52 dB boost with a highest band of +6 gives an input gain of −2.48
            // dB.
            active.setInputGainAllChannelsTo(boostDb - frequencies.indices.maxOf { Store.prefs.getInt("eq$it", 0) }.coerceAtLeast(0))
            active.setEnabled(true)
            // This return leaves applyAudio only if the block succeeded; if it threw, the
            // Equalizer path below runs instead.
            return
        }
        runCatching {
            val equalizer = legacyEq ?: Equalizer(0, id).also { legacyEq = it }
            // The Equalizer has no input gain, so the highest boost is subtracted from every band.
            // For example, [6, 0, …] becomes 0 and −600 millibels.
            val bias = frequencies.indices.maxOf { Store.prefs.getInt("eq$it", 0) }.coerceAtLeast(0)
            frequencies.indices.forEach { band ->
                equalizer.setBandLevel(equalizer.getBand(frequencies[band] * 1000), ((Store.prefs.getInt("eq$band", 0) - bias) * 100)
                    .coerceIn(equalizer.bandLevelRange[0].toInt(), equalizer.bandLevelRange[1].toInt()).toShort())
            }
            // getBand takes milliHertz, hence ×1000; levels are in millibels and clamped to the
            // device's range.
            equalizer.enabled = true
        }
        if (compatibility) runCatching {
            val active = frameworkBoost ?: LoudnessEnhancer(id).also { frameworkBoost = it }
            // The target gain is in millibels; the effect is disabled when the boost is 0 dB.
            active.setTargetGain((boostDb * 100).toInt())
            active.setEnabled(boostDb > 0f)
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session
    override fun onDestroy() {
        checkpoint()
        Store.prefs.unregisterOnSharedPreferenceChangeListener(changed)
        // The checkpoint runs before the player is released; the preference listener is removed
        // first, so no callbacks reach the stopped service.
        jobs.cancel(); releaseEffects(); session.release(); exo.release(); super.onDestroy()
    }
}

/**
 * Carries the song's fields in the item metadata, with artistId and albumId in extras so song()
 * can rebuild them; a blank art string sets no artwork URI.
 */
fun Song.item(url: String): MediaItem = MediaItem.Builder().setMediaId(id).setUri(url)
    .setMediaMetadata(
        MediaMetadata.Builder().setTitle(name).setArtist(artist).setAlbumTitle(album)
            .setExtras(Bundle().apply {
                putString("artistId", artistId)
                putString("albumId", albumId)
            })
            .setArtworkUri(art.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }).build()
    ).build()

/**
 * Rebuilds a Song from item metadata, using empty strings for missing fields.
 */
fun MediaItem.song() = Song(
    mediaId, mediaMetadata.title?.toString() ?: "", mediaMetadata.artist?.toString() ?: "",
    mediaMetadata.artworkUri?.toString() ?: "",
    artistId = mediaMetadata.extras?.getString("artistId") ?: "",
    albumId = mediaMetadata.extras?.getString("albumId") ?: "",
    album = mediaMetadata.albumTitle?.toString() ?: ""
)

/**
 * Band frequencies in Hz; the band at index i reads the preference "eq{i}" in both effect paths.
 */
val frequencies = listOf(60, 150, 400, 1000, 3000, 10000)
