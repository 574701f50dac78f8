package `in`.selvotra.music

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's sync with the backend while signed in. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Before fun servers() = Host.servers()

    /** The browser's step of sign-in: the code that the authorize redirect carries. */
    private fun code(): String {
        // Calling loginUrl also stores the pkce verifier that login later uses.
        val connection = URL(Store.loginUrl().toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return android.net.Uri.parse(connection.getHeaderField("Location")).getQueryParameter("code")!!
    }

    private fun song(id: String) = runBlocking { Catalog.resolve(Song(id, "", "", "")) }

    @Test
    fun signedInLibraryGoesToTheBackendAndSyncsBack() = runBlocking {
        Store.login(code())
        assertEquals("listener@example.com", Store.email)
        Store.like(song("s14"))
        val list = Store.list("Evening")
        Store.editTrack(list, song("s01"), "add")
        Store.editTrack(list, song("s02"), "add")
        // "up" moves s02 above s01, which gives the s02, s01 order checked later.
        Store.editTrack(list, song("s02"), "up")
        // Passing the existing list renames it instead of creating a second one.
        Store.list("Late evening", list)
        Store.record(song("s03"), "play")
        Store.bookmark(CatalogCard("albums", "al1", "Monsoon Letters", "", "2019"))
        val synced = Store.collection
        // Another device's library: the local copy is gone, the backend's comes back.
        Store.prefs.edit().clear().apply()
        Store.login(code())
        // Compared as JSON text, so every field, order included, must come back the same.
        assertEquals(synced.json().toString(), Store.collection.json().toString())
        assertEquals(listOf("s02", "s01"), Store.collection.lists.single().tracks.map { it.id })
        assertEquals("Late evening", Store.collection.lists.single().name)
        Store.deleteList(list)
        // The delete has to be on the backend: the sync afterwards leaves no lists.
        Store.sync()
        assertTrue(Store.collection.lists.isEmpty())
    }

    @Test
    fun anExpiredSessionIsRefreshedAndSignOutKeepsTheGuestLibrary() = runBlocking {
        // Liked while signed out, so it goes into the guest library.
        Store.like(song("s05"))
        Store.login(code())
        // The signed-in library is separate from the guest one, so it starts empty.
        assertTrue(Store.collection.likes.isEmpty())
        val session = JSONObject(Store.prefs.getString("session", "{}")!!)
        // expires_at 0 marks the session as expired, so the next call has to refresh it first.
        Store.prefs.edit().putString("session", session.put("expires_at", 0).toString()).apply()
        Store.like(song("s14"))
        val refreshed = JSONObject(Store.prefs.getString("session", "{}")!!)
        assertTrue(refreshed.getLong("expires_at") > System.currentTimeMillis() / 1000)
        // The refresh hands out a new refresh token as well.
        assertTrue(refreshed.getString("refresh_token") != session.getString("refresh_token"))
        Store.logout()
        assertEquals("", Store.email)
        // Signing out clears the email and brings the guest like from before sign-in back.
        assertEquals(listOf("s05"), Store.collection.likes.map { it.id })
    }

    @Test
    fun aRefusedCodeKeepsTheVerifierForAnotherTry() = runBlocking {
        val code = code()
        // Stored by loginUrl inside code(); login must keep it when the exchange is refused.
        val verifier = Store.prefs.getString("pkce", null)
        val failed = runCatching { Store.login("not-$code") }
        assertTrue(failed.isFailure)
        assertEquals(verifier, Store.prefs.getString("pkce", null))
        // The verifier is still there, so the real code succeeds and the verifier is then removed.
        Store.login(code)
        assertEquals(null, Store.prefs.getString("pkce", null))
    }
}
