package `in`.selvotra.music

import android.content.ComponentName
import android.content.SharedPreferences
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer

/** PlaybackService driven as the app drives it: a MediaController on its session, prefs, the stand-in's audio. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    /**
     * The main looper's shadow; idling it runs posted work such as prefs listeners and session
     * callbacks.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private val services = mutableListOf<ServiceController<PlaybackService>>()
    private var controller: MediaController? = null
    /**
     * Set by ShadowMediaPlayer's create listener to the shadow of the MediaPlayer that
     * CompatibilityPlayer creates.
     */
    private var engine: ShadowMediaPlayer? = null
    /**
     * Always the newest service, which is the one after a restart.
     */
    private val service get() = services.last().get()
    /**
     * Read again on every access, because the service swaps in CompatibilityPlayer after a decoder
     * failure.
     */
    private val exo get() = service.exo

    /**
     * Releases the controller before the services are destroyed, then idles so that work posted
     * during destroy still runs inside this test.
     */
    @After fun stop() {
        controller?.release()
        services.forEach { it.destroy() }
        main.idle()
    }

    /** Real time passes in 100 ms steps and the main looper's clock with it (the service's 1 s ticker runs on it). */
    private fun waitFor(what: String, ms: Long = 8_000, done: () -> Boolean) {
        // With the default 8_000 ms the loop takes at most 80 steps. The check comes before each
        // sleep, so a condition that is already true costs nothing.
        var left = ms
        while (!done()) {
            assertTrue("timed out waiting for $what", left > 0)
            Thread.sleep(100); main.idleFor(Duration.ofMillis(100)); left -= 100
        }
    }

    private fun start(): MediaController {
        // MediaCodecUtil caches decoder lookups, so a codec that failingDecoderSwitch adds just
        // before this call would otherwise stay hidden from ExoPlayer.
        MediaCodecUtil.clearDecoderInfoCache()
        // Also starts Store afresh for this test's application and closes anything a previous test
        // left running.
        Host.servers()
        services += Host.service()
        val app = Host.app
        // The token names the service's component; Host.service registered its binder with the
        // shadow application, so binding reaches this instance.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitFor("the controller") { future.isDone }
        return future.get().also { controller = it }
    }

    private fun song(id: String) = runBlocking { Catalog.resolve(Song(id, "", "", "")) }
    /**
     * Picks the URL at or below 320 and turns it into a media item; !! fails the test if the song
     * has no URL.
     */
    private fun stream(id: String) = song(id).let { it.item(it.stream(320)!!) }
    /**
     * The song read back from a media item is compared with this copy, so it is expected to carry
     * no URLs.
     */
    private fun meta(s: Song) = s.copy(urls = emptyMap())
    private fun Player.ids() = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId }

    /**
     * Under Robolectric ExoPlayer's PCM output has no pacing (the AudioTrack shadow counts every written frame as
     * played), so PCM items can end within one step. A track ExoPlayer finds no decoder for plays silently on its
     * standalone clock, which is Robolectric's: these pace the timed tests. s26 is one (stubs: "codec": "mulaw");
     * this is another, a mu-law WAV of silence in the app's files (a file: URI, as an offline copy has).
     */
    private fun silentClip(seconds: Int): String {
        // At 8000 Hz with one byte per sample, n = 8000 × seconds data bytes; for 20 s that is
        // 160_000, or 160_044 with the 44-byte header.
        val n = 8000 * seconds
        // WAV header fields are little-endian, so the putInt and putShort calls below write them
        // in that order.
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(7).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        // Everything after the header is data, filled with 0xFF bytes.
        while (b.hasRemaining()) b.put(0xFF.toByte())
        // The file sits in filesDir, so its URI is a file: URI, like an offline copy.
        return Uri.fromFile(File(Host.app.filesDir, "silence-$seconds.wav").apply { writeBytes(b.array()) }).toString()
    }

    /**
     * s26 (mu-law) meets a listed g711 decoder whose configure fails: ExoPlayer's ERROR_CODE_DECODER_INIT_FAILED,
     * as on a device whose decoder breaks. MediaPlayer's shadow is told each source lasts 3 s and prepares in 200 ms.
     */
    private fun failingDecoderSwitch(): MediaController {
        // Listed for the audio/g711-mlaw format so that ExoPlayer picks it for s26.
        val name = "test.g711.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/g711-mlaw", 8000, 1)).build()).build())
        // process does nothing; the failure comes from onConfigured throwing as soon as ExoPlayer
        // configures the codec.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) =
                throw IllegalStateException("no g711 decoder on this device")
        }))
        // With no media info, MediaPlayer's shadow fails prepare (see RulesTest); 3_000 ms long,
        // prepared after 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 200) }
        // Captures the shadow of each MediaPlayer created, so the last one is the one playing.
        ShadowMediaPlayer.setCreateListener { _, shadow -> engine = shadow }
        val c = start()
        // Starts at index 1 (s26) at 500 ms, so the failure happens on that item and the test can
        // check that the index and position carry over.
        c.setMediaItems(listOf("s24", "s26", "s27").map(::stream), 1, 500)
        c.prepare(); c.play()
        var left = 100
        // Small clock steps, so the switch is seen before MediaPlayer has prepared.
        while (exo !is CompatibilityPlayer) { assertTrue("no switch to CompatibilityPlayer", left-- > 0); Thread.sleep(50); main.idleFor(Duration.ofMillis(10)) }
        return c
    }

    /**
     * Private field of PlaybackService read by reflection; the tests take null to mean no audio
     * effect is running.
     */
    private val processor = PlaybackService::class.java.getDeclaredField("processor").apply { isAccessible = true }

    @Test fun queuePlaysWithMetadataThroughBoost() {
        val c = start()
        var playing = false
        // Latches: once playing has been seen it stays true, even if a short PCM item has already
        // ended by the time of the check.
        exo.addListener(object : Player.Listener { override fun onIsPlayingChanged(isPlaying: Boolean) { playing = playing || isPlaying } })
        val songs = listOf("s01", "s02").map(::song)
        c.setMediaItems(songs.map { it.item(it.stream(320)!!) }); c.prepare(); c.play()
        // Both conditions are needed: boost.isActive only becomes true once the sink has
        // configured the processor.
        waitFor("playback") { playing && service.boost.isActive }
        val first = exo.getMediaItemAt(0).song()
        assertEquals(meta(songs[0]), first)
        assertEquals(listOf("Rain on Tin Roofs", "Velvet Monsoon", "Monsoon Letters", "ar1", "al1"),
            listOf(first.name, first.artist, first.album, first.artistId, first.albumId))
        assertEquals(meta(songs[1]), exo.getMediaItemAt(1).song())
        assertEquals(songs.map { meta(it) }, (0..1).map { c.getMediaItemAt(it).song() })
        assertEquals(songs[0].stream(320), exo.getMediaItemAt(0).localConfiguration!!.uri.toString())
        // isActive: the sink configured the processor for the PCM it played, so it is in the chain.
        assertEquals(100, service.boost.percent)
        // apply() only queues the write; idling the looper delivers the change to the service's
        // listener before the check.
        Store.prefs.edit().putInt("boost", 150).apply(); main.idle()
        assertEquals(150, service.boost.percent)
        // ExoPlayer's own audio session gets the equalizer.
        Store.prefs.edit().putInt("eq0", 4).apply(); main.idle()
        // Only equalizer band eq0 is changed; boost stays at 150 from the step above.
        assertNotNull("eq0 did not reach ExoPlayer's session", processor.get(service))
    }

    /**
     * The first item is a file URI with no offline copy behind it; the checks after the restart
     * rely on that.
     */
    @Test fun queueIndexAndPositionAreSavedAndRestored() {
        val c = start()
        val plain = song("s03").item(silentClip(20))
        // Starts on s26 at 1_000 ms; s26 has no decoder, so it plays silently on Robolectric's
        // clock and gives the ticks time to save.
        c.setMediaItems(listOf(plain, stream("s26"), stream("s01")), 1, 1_000); c.prepare(); c.play()
        var savedWhilePlaying = false
        // && binds tighter than ||, so this only latches when the resume-queue key is written
        // while exo is playing.
        val watch = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> savedWhilePlaying = savedWhilePlaying || key == "resume-queue" && exo.isPlaying }
        Store.prefs.registerOnSharedPreferenceChangeListener(watch)
        waitFor("a checkpoint while playing") { savedWhilePlaying }
        // The saved queue is a JSON array of objects holding the id, URI and metadata of each
        // item.
        val saved = JSONArray(Store.prefs.getString("resume-queue", null)).objects()
        assertEquals(listOf("s03", "s26", "s01"), saved.map { it.getString("id") })
        // Only the first two URIs are checked: the file URI unchanged, and s26's 320 stream.
        assertEquals(listOf(plain.localConfiguration!!.uri.toString(), song("s26").stream(320)), saved.take(2).map { it.getString("uri") })
        assertEquals("Orchard Swing", saved[1].getString("name"))
        assertEquals(1, Store.prefs.getInt("resume-index", -1))
        // Playback started at 1_000 ms, so a checkpoint taken while playing falls after that and
        // before s26 ends.
        assertTrue(Store.prefs.getLong("resume-pos", -1) in 1_000L..2_900L)
        c.pause()
        waitFor("the pause") { !exo.isPlaying }
        // Releases the controller and destroys the service; destroy saves the queue again, so the
        // position is read only afterwards.
        controller!!.release(); controller = null
        services.removeAt(services.lastIndex).destroy()
        val position = Store.prefs.getLong("resume-pos", -1)
        // A new service reads the saved queue, index and position back from prefs.
        services += Host.service(); main.idle()
        // The file item without an offline copy is dropped, and the index still finds s26.
        assertEquals(listOf("s26", "s01"), exo.ids())
        // The saved index 1 becomes 0 once the file item ahead of it is dropped.
        assertEquals(0, exo.currentMediaItemIndex)
        // Must equal the position saved on destroy, not the checkpoint taken while playing.
        assertEquals(position, exo.currentPosition)
        assertEquals(meta(song("s26")), exo.currentMediaItem!!.song())
        assertEquals(song("s26").stream(320), exo.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    /**
     * Expects a finished track to be recorded as a play and a track left before its threshold as a
     * skip.
     */
    @Test fun aTrackPlayedIsAPlayAndOneLeftEarlyASkip() {
        val c = start()
        // s26's last 1.5 s span a tick of the service, its threshold for 3 s; s02 is 60 s long (threshold 30 ticks).
        c.setMediaItems(listOf(stream("s26"), song("s02").item(silentClip(60)), stream("s03")), 0, 1_500); c.prepare(); c.play()
        // Waits until s26 has ended and s02 is well under its 30-tick threshold, so the skip below
        // comes early.
        waitFor("1.5 s into s02") { exo.currentMediaItem?.mediaId == "s02" && exo.currentPosition >= 1_500 }
        c.seekToNextMediaItem()
        // A listen is recorded when its track is left, so two entries mean both tracks have been
        // handled.
        waitFor("two listens") { Store.collection.history.size >= 2 }
        // The expected order, s26 then s02, holds when history keeps the newest first, so
        // reversed() lists the listens in the order they happened.
        assertEquals(listOf("s26" to "play", "s02" to "skip"), Store.collection.history.reversed().take(2).map { it.song.id to it.kind })
        // The recorded song is compared without URLs, the same way media items are.
        assertEquals(meta(song("s02")), Store.collection.history.reversed()[1].song)
    }

    /**
     * Only prepare() is called; playing is not needed for the suggestion to be added.
     */
    @Test fun autoplayAppendsASuggestionAndDropsItWhenTurnedOff() {
        val c = start()
        c.setMediaItem(stream("s01")); c.prepare()
        // Needs both the appended item and the published moreLikeThis state for s01.
        waitFor("a suggestion after s01") { exo.mediaItemCount == 2 && PlaybackService.moreLikeThis.value.seed == "s01" }
        val suggested = exo.getMediaItemAt(1).song()
        assertTrue(PlaybackService.moreLikeThis.value.tracks.isNotEmpty())
        // The suggestion has to come from Catalog.related for the seed.
        assertTrue(suggested.id in runBlocking { Catalog.related("s01") }.map { it.id })
        assertTrue(suggested.name.isNotEmpty())
        // The controller sees the appended item too, not just the service's player.
        assertEquals(listOf("s01", suggested.id), c.ids())
        // Turning autoplay off removes the appended suggestion again.
        Store.prefs.edit().putBoolean("autoplay", false).apply(); main.idle()
        assertEquals(listOf("s01"), exo.ids())
    }

    @Test fun sleepTimerPausesAndClearsItself() {
        val c = start()
        c.setMediaItem(stream("s26")); c.prepare(); c.play()
        waitFor("playback") { exo.isPlaying }
        // A deadline already 1 s in the past, so the service's next 1 s tick must act on it; hence
        // the 1_500 ms wait.
        Store.prefs.edit().putLong("sleep-until", System.currentTimeMillis() - 1_000).apply()
        waitFor("the sleep timer", 1_500) { !exo.playWhenReady }
        // The timer pauses instead of stopping: playWhenReady becomes false while the state stays
        // READY.
        assertEquals(Player.STATE_READY, exo.playbackState)
        assertFalse(exo.isPlaying)
        // Once it has fired, the timer removes its own pref.
        assertFalse(Store.prefs.contains("sleep-until"))
        // The change must also reach the connected controller.
        waitFor("the controller to see the pause", 1_000) { !c.playWhenReady }
    }

    @Test fun decoderFailureMovesTheQueueToTheFrameworkPlayer() {
        val c = failingDecoderSwitch()
        // Read once, after the switch, so every check below is against CompatibilityPlayer.
        val framework = exo
        assertEquals(listOf("s24", "s26", "s27"), framework.ids())
        // The index and position given to setMediaItems (1 and 500) carry over from ExoPlayer.
        assertEquals(1, framework.currentMediaItemIndex)
        assertEquals(500, framework.contentPosition)
        assertTrue(framework.playWhenReady)
        // Both sides must report playing, so the session passes the new player's state on to the
        // controller.
        waitFor("framework playback") { framework.isPlaying && c.isPlaying }
        assertEquals("s26", c.currentMediaItem?.mediaId)
        assertEquals(3, c.mediaItemCount)
        // MediaPlayer plays s26 from where ExoPlayer failed.
        assertTrue("MediaPlayer at ${engine!!.currentPositionRaw}", engine!!.currentPositionRaw in 500..1_500)
    }

    /**
     * Same effect settings as the ExoPlayer test, but reached through the framework player's audio
     * session.
     */
    @Test fun boostAndEqualizerReachTheFrameworkPlayersEffects() {
        failingDecoderSwitch()
        waitFor("framework playback") { exo.isPlaying }
        // Flat bands and no boost: no effect runs.
        assertNull(processor.get(service))
        // Boost alone, with flat bands, creates the effect.
        Store.prefs.edit().putInt("boost", 150).apply(); main.idle()
        assertEquals(150, service.boost.percent)
        assertNotNull("boost did not reach applyAudio", processor.get(service))
        // Going back to 100 % with flat bands removes it again.
        Store.prefs.edit().putInt("boost", 100).apply(); main.idle()
        assertNull(processor.get(service))
        // A single non-flat band is enough to bring it back.
        Store.prefs.edit().putInt("eq0", 4).apply(); main.idle()
        assertNotNull("eq0 did not reach applyAudio", processor.get(service))
    }
}
