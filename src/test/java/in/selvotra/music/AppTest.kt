/*
 * Robolectric UI tests drive the whole app through the ComposeTestRule helpers, which open it,
 * search, tap and wait. The tests then check the effects on the player service, Store, the prefs
 * and Offline. Each test starts from openApp, which turns autoplay off so a queue holds only what
 * the test put there. Song ids and titles come from the catalog available during tests. Waits poll
 * for up to 15 seconds while idling the main looper, so asynchronous store and player updates can
 * settle before the asserts.
 */
package `in`.selvotra.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.espresso.Espresso
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The tall screen lets lazy lists compose more rows at once, so nodes further down can be found
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class AppTest {
    /**
     * This rule starts no activity itself; openApp launches the app.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs after every test, so state held by Host does not carry over.
     */
    @After fun close() = Host.close()

    @Test
    fun searchPlaysAResultAndKeepsTheQuery() {
        // Only the service from the pair that openApp returns is needed here.
        val (service) = compose.openApp()
        compose.search("saffron")
        compose.tap("Saffron Skies")
        compose.waitFor { service.get().exo.mediaItemCount > 0 }
        assertEquals("s06", service.get().exo.getMediaItemAt(0).mediaId)
        // The other results follow it in the queue.
        assertEquals(4, service.get().exo.mediaItemCount)
        // The query is saved to recents as a JSON array in the "queries" pref.
        assertEquals("[\"saffron\"]", Store.prefs.getString("queries", ""))
    }

    @Test
    fun cardPageLoadsMoreAndOpensAnAlbum() {
        compose.openApp()
        compose.search("velvet monsoon")
        compose.tap("artist")
        compose.waitText("Load more")
        // The first page shows 10 tracks. Load more merges a page that adds 4 new ones, giving 14.
        assertEquals(10, compose.onAllNodesWithContentDescriptionCount("More for "))
        compose.tap("Load more")
        compose.waitFor { compose.onAllNodesWithContentDescriptionCount("More for ") == 14 }
        compose.tap("Follow")
        compose.waitText("Saved ✓")
        // Following saves exactly one catalog entry, the artist.
        assertEquals("ar1", Store.collection.catalog.single().id)
        compose.tap("Monsoon Letters")
        compose.waitText("ALBUM")
        compose.waitFor { compose.onAllNodesWithContentDescriptionCount("More for ") == 5 }
        compose.tap("← Back")
        compose.waitText("Browse music")
    }

    @Test
    fun songSheetLikesSavesAndDownloads() {
        compose.openApp()
        compose.search("glow circuit")
        compose.tapDescribed("More for Glow Circuit")
        compose.tap("Like song", substring = true)
        compose.waitFor { Store.collection.likes.any { it.id == "s14" } }
        compose.tapDescribed("More for Glow Circuit")
        compose.tap("Save to playlist")
        compose.tap("New playlist", substring = true)
        compose.type("Road trip")
        compose.tap("Create")
        compose.waitFor { Store.collection.lists.singleOrNull()?.tracks?.map { it.id } == listOf("s14") }
        assertEquals("Road trip", Store.collection.lists.single().name)
        compose.tapDescribed("More for Glow Circuit")
        compose.tap("Download for offline")
        compose.waitFor { Offline.songs.any { it.id == "s14" } }
        // Played from disk at the chosen quality.
        val local = runBlocking { Catalog.resolve(Offline.songs.single()) }
        assertEquals(320, local.urls.keys.single())
        // A file of over 40,000 bytes shows that real audio was written, not an empty file.
        assertTrue(File(android.net.Uri.parse(local.urls.values.single()).path!!).length() > 40_000)
        compose.tapDescribed("More for Glow Circuit")
        compose.tap("Remove download")
        compose.waitFor { Offline.songs.isEmpty() }
    }

    /** Opens the app and starts a queue of Glow Circuit alone from its song sheet. */
    private fun queueGlowCircuit() = compose.openApp().first.also { service ->
        compose.search("glow circuit")
        compose.tapDescribed("More for Glow Circuit")
        compose.tap("Add to queue")
        compose.waitFor { service.get().exo.currentMediaItem?.mediaId == "s14" }
    }

    @Test
    fun songSheetQueuesAndGoesToTheArtist() {
        val service = queueGlowCircuit()
        compose.tapDescribed("More for Midnight Ferry")
        compose.tap("Play next")
        compose.waitFor { service.get().exo.mediaItemCount == 2 }
        // Play next puts the song right after the current one, at index 1.
        assertEquals("s15", service.get().exo.getMediaItemAt(1).mediaId)
        compose.tapDescribed("More for Midnight Ferry")
        compose.tap("Go to artist")
        compose.waitText("Neon Harbor")
        compose.waitText("Follow")
    }

    @Test
    fun lyricsSheetShowsTheSongsLyrics() {
        compose.openApp()
        compose.search("glow circuit")
        compose.tapDescribed("More for Glow Circuit")
        compose.tap("Lyrics")
        compose.waitText("Wire me up and watch me glow")
    }

    @Test
    fun lyricsSheetSaysInstrumentalOrNothingFound() {
        compose.openApp()
        compose.search("lofi")
        compose.tapDescribed("More for Paper Moon")
        compose.tap("Lyrics")
        compose.waitText("Instrumental")
        // Back closes the first lyrics sheet before the second song's menu is opened.
        Espresso.pressBack()
        compose.tapDescribed("More for Cassette Garden")
        compose.tap("Lyrics")
        compose.waitText("No lyrics found for this track.")
    }

    @Test
    fun nextWaitsForSuggestionsWhenNothingFollows() {
        val service = queueGlowCircuit()
        compose.tap("Library")
        compose.tap("Glow Circuit")
        // The test waits until suggestions seeded by s14 have finished loading. With nothing after
        // s14 in the queue, Next then moves to the first suggestion.
        compose.waitFor { PlaybackService.moreLikeThis.value.let { it.seed == "s14" && !it.loading } }
        val first = PlaybackService.moreLikeThis.value.tracks.first().id
        compose.tap("Next")
        compose.waitFor { service.get().exo.getMediaItemAt(0).mediaId == first }
    }

    @Test
    fun nowPlayingRepeatsTimesAndShowsTheQueue() {
        val (service) = compose.openApp()
        compose.search("saffron")
        compose.tap("Saffron Skies")
        compose.waitFor { service.get().exo.mediaItemCount == 4 }
        // On the Library tab only the mini player names the artist.
        compose.tap("Library")
        compose.tap("Velvet Monsoon")
        compose.waitText("NOW PLAYING")
        compose.tap("Repeat off")
        compose.waitText("Repeat one")
        // Repeat mode 1 is the player's repeat-one mode, and it is also stored in the "repeat"
        // pref.
        compose.waitFor { service.get().exo.repeatMode == 1 }
        assertEquals(1, Store.prefs.getInt("repeat", 0))
        compose.tap("Sleep timer")
        compose.tap("15 minutes")
        val until = Store.prefs.getLong("sleep-until", 0) - System.currentTimeMillis()
        // The window from 14 to 15 minutes allows for the time spent between the tap and the read.
        assertTrue(until in 14 * 60_000L..15 * 60_000L)
        compose.tap("Queue")
        // Queue rows start with their number, so "3.  " picks the third entry, index 2.
        compose.tap("3.  ", substring = true)
        compose.waitFor { service.get().exo.currentMediaItemIndex >= 2 }
    }

    @Test
    fun libraryCreatesRenamesReordersAndDeletesAPlaylist() {
        compose.openApp()
        compose.tap("Library")
        compose.type("Mix A")
        compose.tap("Create")
        compose.waitText("0 tracks")
        val id = Store.collection.lists.single().id
        runBlocking {
            // Tracks are added through Store directly, skipping the song sheet.
            listOf("s01", "s02").forEach { Store.editTrack(id, Catalog.resolve(Song(it, "", "", "")), "add") }
        }
        compose.tap("Mix A")
        compose.waitText("Rain on Tin Roofs")
        // The first Up is disabled, so index 1 is the second track's Up, which swaps s01 and s02.
        compose.onAllNodesWithText("Up")[1].performClick()
        compose.waitFor { Store.collection.lists.single().tracks.map { it.id } == listOf("s02", "s01") }
        compose.onAllNodesWithText("Remove")[0].performClick()
        compose.waitFor { Store.collection.lists.single().tracks.map { it.id } == listOf("s01") }
        // type() writes into the last text field, which on the playlist page is the rename field.
        compose.type("Mix B")
        compose.tap("Rename")
        compose.waitFor { Store.collection.lists.single().name == "Mix B" }
        compose.tap("Delete playlist")
        compose.waitText("Your library")
        assertTrue(Store.collection.lists.isEmpty())
    }

    @Test
    fun settingsReachPlaybackServiceAndSignIn() {
        val (service, activity) = compose.openApp()
        compose.tapDescribed("Settings")
        compose.tap("160 kbps")
        assertEquals(160, Store.prefs.getInt("quality", 0))
        compose.onNodeWithText("Autoplay similar songs").assertExists()
        // openApp turned autoplay off, so one click on the switch must store true.
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        assertEquals(true, Store.prefs.getBoolean("autoplay", false))
        // The boost slider is found by its 100 to 200 range at value 100, then set to 150
        // directly.
        compose.onAllNodes(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(100f, 100f..200f)))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        compose.waitFor { service.get().boost.percent == 150 }
        compose.tap("Sign in with Google")
        Host.browse(activity)
        compose.waitText("Signed in as listener@example.com")
        compose.tap("Sign out")
        compose.waitText("Sign in with Google")
    }

    @Test
    fun noticeShowsOnceAsASnackbar() {
        compose.openApp()
        Store.notice = "Hello from the store"
        compose.waitText("Hello from the store")
        // The main clock is advanced 10 seconds so the snackbar times out and the notice is
        // cleared.
        compose.mainClock.advanceTimeBy(10_000)
        compose.waitFor { Store.notice.isEmpty() }
    }
}
