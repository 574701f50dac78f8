/*
 * Unit checks for the pure rules behind the app: choosing a stream URL, reading catalog JSON,
 * removing duplicate tracks, ranking suggestions, song name keys, the Collection JSON round trip,
 * Store's migration and recent picks, PCM gain, and CompatibilityPlayer's queue handling. The
 * helpers s and ids keep the fixtures short: a song needs only an id, with the name defaulting to
 * it and the artist to "Z". The Store tests reset the Store singleton through reflection before
 * each use. The player tests idle the main looper after each queue change so the player's posted
 * work has run before anything is read.
 */
package `in`.selvotra.music

import android.content.Context
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The album is always empty and the URLs are empty unless given.
     */
    private fun s(id: String, name: String = id, artist: String = "Z", urls: Map<Int, String> = emptyMap()) =
        Song(id, name, artist, "", urls)
    private fun ids(songs: List<Song>) = songs.map { it.id }

    // --- Song ---
    private val rated = s("r", urls = mapOf(96 to "u96", 160 to "u160", 320 to "u320"))

    /**
     * stream(200) has 96 and 160 at or below 200 and returns the higher of the two, u160; an exact
     * match such as 320 is taken as is.
     */
    @Test fun streamPicksHighestRateAtOrBelowAsked() {
        assertEquals("u160", rated.stream(200))
        assertEquals("u320", rated.stream(320))
    }
    /**
     * Nothing is at or below 50, so the lowest rate, 96, is used.
     */
    @Test fun streamFallsBackToLowestRate() = assertEquals("u96", rated.stream(50))
    @Test fun streamWithoutUrlsIsNull() = assertNull(s("n").stream(320))

    /**
     * HTML entities in names are decoded, the primary artists are joined with ", ", and the last
     * image URL is used.
     */
    @Test fun catalogDecodesJoinsAndKeepsOnlyHttpsUrls() {
        val o = JSONObject("""{"id":"c1","name":"Rock &amp; Roll",
            "artists":{"primary":[{"id":"a1","name":"A &amp; B"},{"id":"a2","name":"C"}]},
            "image":[{"url":"small"},{"url":"big"}],
            "downloadUrl":[{"quality":"96kbps","url":"http://x/96"},{"quality":"160kbps","url":"https://x/160"},
              {"quality":"high","url":"https://x/h"}],
            "album":{"id":"al","name":"Best &quot;Of&quot;"}}""")
        assertEquals(Song("c1", "Rock & Roll", "A & B, C", "big", mapOf(160 to "https://x/160"), "a1", "al", "Best \"Of\""),
            Song.catalog(o))
    }

    // --- distinctTracks ---
    @Test fun distinctDropsRepeatedId() =
        assertEquals(listOf("1", "2"), ids(distinctTracks(listOf(s("1", "X"), s("1", "Y", "Q"), s("2", "W")))))

    /**
     * s2's name without its suffix matches s1, and its credit "B, A" includes A, so it is dropped;
     * s3 credits only B and stays.
     */
    @Test fun distinctDropsSameTitleAndArtistCreditIgnoringSuffix() = assertEquals(listOf("1", "3"), ids(distinctTracks(
        listOf(s("1", "Song", "A"), s("2", "SONG (Live) - Remastered 2011", "B, A"), s("3", "Song", "B")))))

    /**
     * The same URL under a different rate still counts as the same track.
     */
    @Test fun distinctDropsRepeatedUrl() = assertEquals(listOf("1", "3"), ids(distinctTracks(listOf(
        s("1", "X", urls = mapOf(96 to "u")), s("2", "Y", "Q", mapOf(320 to "u")), s("3", "W", urls = mapOf(96 to "v"))))))

    /**
     * Excluded songs only match by id here, since "Old" has neither s1's name nor a URL.
     */
    @Test fun distinctDropsExcluded() =
        assertEquals(listOf("2"), ids(distinctTracks(listOf(s("1", "X"), s("2", "Y")), excluded = listOf(s("1", "Old")))))

    // --- rank ---
    @Test fun rankPutsLikedThenPlayedArtistsFirst() {
        // L is liked and P was played, so their artists' songs come first, in that order, and the
        // unknown Z last, whatever the input order.
        val lib = Collection(likes = listOf(s("l", "Liked", "L")), history = listOf(Played(s("p", "Heard", "P"), "play")))
        assertEquals(listOf("l2", "p2", "z2"), ids(rank(listOf(s("z2", "Z2", "Z"), s("p2", "P2", "P"), s("l2", "L2", "L")), lib, 7)))
    }

    @Test fun rankCountsSkipAgainstArtist() {
        // A skip ranks K below Z, an artist with no history at all.
        val lib = Collection(history = listOf(Played(s("k", "Skipped", "K"), "skip")))
        assertEquals(listOf("z2", "k2"), ids(rank(listOf(s("k2", "K2", "K"), s("z2", "Z2", "Z")), lib, 7)))
    }

    @Test fun rankDefersLeadArtistThirdInARow() {
        val lib = Collection(likes = listOf(s("l", "Liked", "A")))
        // a1 and a2 both lead with A, so the third A song waits until after b. The lead artist is
        // the part before the comma.
        val out = rank(listOf(s("a1", "A1", "A"), s("a2", "A2", "A, X"), s("a3", "A3", "A"), s("b", "B", "B")), lib, 7)
        assertEquals(listOf("A", "A", "B", "A"), out.map { it.artist.substringBefore(',') })
    }

    @Test fun rankDropsAlreadyHeardSongs() {
        val lib = Collection(history = listOf(Played(s("h", "Heard", "H"), "play")))
        // A song already in history is dropped, not just moved down.
        assertEquals(listOf("n"), ids(rank(listOf(s("h", "Heard", "H"), s("n", "New", "N")), lib, 7)))
    }

    // --- recordingKey / displayName ---
    @Test fun recordingKeyDropsSuffixAndKeepsLeadArtist() = assertEquals("song|a", s("1", "Song (Live)", "A & B").recordingKey())
    /**
     * Removing the brackets would leave nothing, so the whole name is kept and lowercased.
     */
    @Test fun recordingKeyFallsBackToWholeNameWhenOnlyBrackets() = assertEquals("intro|a", s("1", "(Intro)", "A").recordingKey())
    @Test fun displayNameDropsBracketsAndRemasterSuffix() = assertEquals("Song", s("1", "Song (Live) - Remastered 2011").displayName)
    /**
     * Same rule as recordingKey: a name that would become blank is shown unchanged.
     */
    @Test fun displayNameKeepsNameThatWouldBecomeBlank() = assertEquals("(Intro)", s("1", "(Intro)").displayName)

    // --- Collection ---
    @Test fun collectionJsonRoundTrips() {
        // Sets every optional field so the round trip covers each one.
        val a = Song("1", "One", "A", "art", artistId = "ai", albumId = "bi", album = "Al")
        val c = Collection(listOf(a), listOf(MixList("m", "Mix", listOf(a, s("2")))), listOf(Played(s("3"), "skip")),
            listOf(CatalogCard("album", "c", "Card", "img", "note")))
        // Goes through the JSON text, not just the object, so serialising and parsing both have to
        // agree.
        assertEquals(c, Collection.read(JSONObject(c.json().toString())))
    }

    @Test(expected = JSONException::class) fun collectionReadRejectsListWithoutTracks() {
        // A list object without a tracks field is rejected, not read as empty.
        Collection.read(JSONObject("""{"lists":[{"id":"m","name":"Mix"}]}"""))
    }

    // --- Store ---
    private fun store(): Context {
        // Store is one object for the whole JVM; clearing the initialized flag lets init run again
        // for this test's application.
        Store::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(Store, false)
        Store.init(ApplicationProvider.getApplicationContext())
        return Store.ctx
    }
    /**
     * A guest library as JSON text, with the given songs as likes.
     */
    private fun guest(vararg songs: Song) = Collection(likes = songs.toList()).json().toString()

    @Test fun migrateCopiesGuestLibraryAndSettings() {
        store()
        // The second argument is a settings object; its eq array is spread over numbered eqN keys.
        Store.migrate(guest(s("g")), """{"quality":160,"boost":150,"autoplay":false,"eq":[1,2]}""")
        assertEquals(listOf("g"), ids(Store.collection.likes))
        val p = Store.prefs
        assertEquals(listOf(160, 150, 1, 2), listOf(p.getInt("quality", 0), p.getInt("boost", 0), p.getInt("eq0", 0), p.getInt("eq1", 0)))
        assertFalse(p.getBoolean("autoplay", true))
    }

    @Test fun migrateKeepsExistingValues() {
        store()
        // library-guest is where the guest library is stored; it and the prefs set here already
        // exist, so migrate must not overwrite them.
        Store.prefs.edit().putString("library-guest", guest(s("mine"))).putInt("quality", 96).putInt("eq0", 5).commit()
        Store.migrate(guest(s("g")), """{"quality":160,"eq":[1]}""")
        assertEquals(listOf("mine"), ids(Store.collection.likes))
        assertEquals(96, Store.prefs.getInt("quality", 0))
        assertEquals(5, Store.prefs.getInt("eq0", 0))
    }

    @Test fun migrateCopiesOnlyFirstSixEqBands() {
        store()
        // Eight bands are given; eq5 gets the sixth value and nothing is written for the rest.
        Store.migrate(null, """{"eq":[1,2,3,4,5,6,7,8]}""")
        assertEquals(6, Store.prefs.getInt("eq5", 0))
        assertFalse(Store.prefs.contains("eq6"))
    }

    @Test fun issuedKeepsNewestFirstWithDistinctIds() {
        store()
        // The second batch goes in front, and its repeated a is kept only once: c, a, b.
        Store.issued(listOf(s("a"), s("b")))
        Store.issued(listOf(s("c"), s("a")))
        assertEquals(listOf("c", "a", "b"), ids(Store.recentPicks()))
    }

    @Test fun recentPicksDropsPicksOlderThanTwoDays() {
        store()
        val now = System.currentTimeMillis()
        // Each pick carries an "at" time in ms; 3 days ago is past the cutoff and 1 s ago is
        // within it.
        val picks = JSONArray(listOf(s("new").json().put("at", now - 1000), s("old").json().put("at", now - 3 * 86_400_000L)))
        Store.prefs.edit().putString("library-guest-picks", picks.toString()).commit()
        assertEquals(listOf("new"), ids(Store.recentPicks()))
    }

    // --- PcmGain / BoostProcessor ---
    private fun pcm(vararg v: Int) = ByteBuffer.allocate(v.size * 2).apply { v.forEach { putShort(it.toShort()) }; flip() }
    /**
     * The output buffer is as large as the input; the samples are read back as 16-bit values after
     * flip.
     */
    private fun run(input: ByteBuffer, target: Float): List<Int> {
        val out = ByteBuffer.allocate(input.remaining())
        PcmGain(48000).process(input, out, 1, target)
        out.flip()
        return List(out.remaining() / 2) { out.getShort().toInt() }
    }

    /**
     * Includes both 16-bit extremes, which must pass through at gain 1 without clipping.
     */
    @Test fun unityGainCopiesSamples() = assertEquals(listOf(100, -200, 32767, -32768), run(pcm(100, -200, 32767, -32768), 1f))

    @Test fun doubleGainRampsUp() {
        // At 2× the gain ramps: the first sample is just above 1000 and, after 4000 samples, the
        // last has almost reached 2000.
        val out = run(pcm(*IntArray(4000) { 1000 }), 2f)
        assertTrue("first ${out.first()}", out.first() in 1001..1100)
        assertTrue("last ${out.last()}", out.last() in 1950..2000)
    }

    @Test fun limiterKeepsLoudPeaksAtOrUnderCeiling() {
        // ±30000 at 2× would be ±60000; every output stays at or under 31128 while some still
        // reach 31000.
        val out = run(pcm(*IntArray(4000) { if (it % 2 == 0) 30000 else -30000 }), 2f)
        assertTrue("max ${out.maxOf { Math.abs(it) }}", out.all { Math.abs(it) <= 31128 } && out.any { Math.abs(it) >= 31000 })
    }

    @Test fun boostAcceptsEmptyBufferAtUnity() {
        // At 100 % the processor is configured and flushed before the empty input.
        val boost = BoostProcessor().apply { percent = 100 }
        boost.configure(AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT))
        boost.flush()
        boost.queueInput(AudioProcessor.EMPTY_BUFFER)
        assertFalse(boost.output.hasRemaining())
    }

    // --- CompatibilityPlayer queue ---
    private fun item(n: String) = MediaItem.fromUri("https://x/$n")
    /**
     * Three items a, b, c starting at the given index; the callback does nothing.
     */
    private fun player(start: Int) = CompatibilityPlayer(ApplicationProvider.getApplicationContext(), {}).apply {
        setMediaItems(listOf(item("a"), item("b"), item("c")), start, 0L)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun CompatibilityPlayer.at(): Pair<Int, String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the current index with the last path segment of its URI, after posted work has
        // run.
        return currentMediaItemIndex to getMediaItemAt(currentMediaItemIndex).localConfiguration!!.uri.lastPathSegment!!
    }
    private fun CompatibilityPlayer.order() = List(mediaItemCount) { getMediaItemAt(it).localConfiguration!!.uri.lastPathSegment }

    /**
     * Start index 5 with three items ends on the last one, index 2.
     */
    @Test fun setMediaItemsClampsStartIndex() = assertEquals(2 to "c", player(5).at())

    @Test fun addingBeforeCurrentShiftsIt() {
        // Inserting at index 1 with b current pushes b to index 2, and b stays current.
        val p = player(1).apply { addMediaItems(1, listOf(item("d"))) }
        assertEquals(2 to "b", p.at())
        assertEquals(listOf("a", "d", "b", "c"), p.order())
    }

    @Test fun movingKeepsCurrentItem() {
        // The current item a moves to the end, and the index follows it to 2.
        val p = player(0).apply { moveMediaItem(0, 2) }
        assertEquals(2 to "a", p.at())
        assertEquals(listOf("b", "c", "a"), p.order())
    }

    @Test fun removingCurrentMovesToNextAtSameIndex() {
        // After removing the current b, index 1 now points at c, and the queue has two items.
        val p = player(1).apply { removeMediaItem(1) }
        assertEquals(1 to "c", p.at())
        assertEquals(2, p.mediaItemCount)
    }

    @Test fun removingOrSeekingWaitsForPrepareAndKeepsError() {
        // Without media info the first prepare fails; with it, any later opening would buffer.
        val failed = player(0).apply { prepare() }
        // Keeps the error so it can later be checked by identity.
        val error = failed.playerError!!
        // Set only after the failed prepare, so that failure stays and any later opening would
        // succeed.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 200) }
        failed.seekTo(1, 0L)
        failed.removeMediaItem(1)
        // seekTo(1) lands on b; removing b leaves c at index 1.
        assertEquals(1 to "c", failed.at())
        // The queue changes do not clear the error or reopen anything: same error object and still
        // IDLE.
        assertSame(error, failed.playerError)
        assertEquals(Player.STATE_IDLE, failed.playbackState)
        // A player that was never prepared stays IDLE after remove and seek.
        val idle = player(1).apply { removeMediaItem(1); seekTo(0, 0L) }
        assertEquals(0 to "a", idle.at())
        assertEquals(Player.STATE_IDLE, idle.playbackState)
        idle.prepare()
        // Only an explicit prepare opens the item, and media info is now set, so it buffers.
        assertEquals(Player.STATE_BUFFERING, idle.playbackState)
    }
}
