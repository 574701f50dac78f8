/*
 * Keeps the user's music library in shared preferences: likes, playlists, listening history and
 * saved catalog cards. When a user is signed in, each change is also sent to a REST backend. init
 * must run first, because it sets the context behind prefs and loads the session and that user's
 * library. The session JSON from the PKCE sign-in gives the user id that keys the local library
 * and the tokens that rest sends. Each public suspend mutator holds the one Mutex, calls the
 * server first when email is set, and then hands the new Collection to store.
 */
package `in`.selvotra.music

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

object Store {
    private const val base = "https://backend.example"
    private const val key = "YOUR_PUBLISHABLE_API_KEY"

    /**
     * Holds the application context, so the singleton keeps no activity alive; reading prefs
     * before init throws because this is lateinit.
     */
    lateinit var ctx: Context
    var initialized = false
        private set
    /**
     * Mutex is not reentrant, so loadRemote and rest stay private and are only called from inside
     * a locked block; one locked method calling another would suspend forever.
     */
    private val lock = Mutex()
    /**
     * Compose state, so assigning a new Collection here recomposes any screen that reads it.
     */
    var collection by mutableStateOf(Collection())
        private set
    var email by mutableStateOf("")
        private set
    var notice by mutableStateOf("")

    val prefs: SharedPreferences get() = ctx.getSharedPreferences("native-music", Context.MODE_PRIVATE)
    /**
     * Parsed again on every access, so it always reflects the last saveSession; it is an empty
     * object when nobody is signed in.
     */
    private val session: JSONObject get() = JSONObject(prefs.getString("session", "{}")!!)

    fun init(context: Context) {
        if (initialized) return
        ctx = context.applicationContext
        initialized = true
        Offline.init()
        restore()
    }

    private fun restore() {
        val user = session.optJSONObject("user")
        email = user?.optString("email") ?: ""
        collection = Collection.read(JSONObject(prefs.getString(localKey(), "{}")!!))
    }

    /**
     * Each signed-in user id gets its own library key, and "guest" is used otherwise, so logout
     * switches to the guest library instead of clearing data.
     */
    private fun localKey() = "library-${session.optJSONObject("user")?.optString("id") ?: "guest"}"

    /**
     * Keeps picks from the last 48 hours (2*24*60*60*1000 = 172,800,000 ms); an entry without "at"
     * reads as 0 and is dropped.
     */
    fun recentPicks(): List<Song> =
        JSONArray(prefs.getString("${localKey()}-picks", "[]")).objects()
            .filter { System.currentTimeMillis() - it.optLong("at") < 2 * 24 * 60 * 60 * 1000L }
            .map { Song.saved(it) }

    /** Stores the given songs with a timestamp, newest first, keeping at most 250 distinct ids. */
    fun issued(songs: List<Song>) {
        val key = "${localKey()}-picks"
        val fresh = songs.map { it.json().put("at", System.currentTimeMillis()) }
        // fresh comes first, so distinctBy keeps the newest copy of a repeated id.
        val all = fresh + JSONArray(prefs.getString(key, "[]")).objects()
        prefs.edit().putString(key, JSONArray(all.distinctBy { it.getString("id") }.take(250)).toString()).apply()
    }

    fun migrate(guest: String?, settings: String?) {
        // A guest library already present is never overwritten; the incoming one is parsed and
        // re-serialized through Collection so it is stored in the current format.
        if (!guest.isNullOrBlank() && !prefs.contains("library-guest"))
            prefs.edit().putString("library-guest", Collection.read(JSONObject(guest)).json().toString()).apply()
        settings?.let {
            val old = JSONObject(it)
            prefs.edit().apply {
                listOf("quality", "boost").forEach { key -> if (old.has(key) && !prefs.contains(key)) putInt(key, old.getInt(key)) }
                if (old.has("autoplay") && !prefs.contains("autoplay")) putBoolean("autoplay", old.getBoolean("autoplay"))
                // At most one value per equalizer band is copied.
                old.optJSONArray("eq")?.let { a -> repeat(minOf(a.length(), frequencies.size)) { i -> if (!prefs.contains("eq$i")) putInt("eq$i", a.optInt(i)) } }
                apply()
            }
        }
        // Reloads email and collection in case the guest library just written is the active one.
        restore()
    }

    private fun store(c: Collection) {
        collection = c
        prefs.edit().putString(localKey(), c.json().toString()).apply()
    }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun loginUrl(): Uri {
        // PKCE: the verifier is kept locally, its SHA-256 is sent as the challenge
        val verifier = base64(ByteArray(40).also { SecureRandom().nextBytes(it) })
        prefs.edit().putString("pkce", verifier).apply()
        // The verifier must survive until login, because the provider redirect reaches the app
        // later, in a separate call.
        return Uri.parse("$base/auth/v1/authorize").buildUpon()
            .appendQueryParameter("provider", "google")
            .appendQueryParameter("redirect_to", "alfynixmusic://login/callback")
            .appendQueryParameter("code_challenge_method", "s256")
            .appendQueryParameter("code_challenge", base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())))
            .build()
    }

    private fun saveSession(s: JSONObject) = prefs.edit().putString("session", s.toString()).apply()

    suspend fun login(code: String) = lock.withLock {
        // Fails if loginUrl was not called first or its verifier was already used.
        val verifier = prefs.getString("pkce", null) ?: error("Start Google sign-in again.")
        val result = http("$base/auth/v1/token?grant_type=pkce", "POST", obj("auth_code" to code, "code_verifier" to verifier),
            mapOf("apikey" to key))
        // The session is saved before restore, so localKey switches to the new user id; the
        // verifier is only removed after a successful exchange, so a failed one can be retried.
        saveSession(JSONObject(result))
        prefs.edit().remove("pkce").apply()
        restore(); loadRemote()
    }

    suspend fun logout() = lock.withLock { prefs.edit().remove("session").apply(); restore() }

    private suspend fun rest(path: String, method: String = "GET", body: Any? = null): String {
        var s = session
        // Refresh the access token when it expires within a minute
        if (s.optLong("expires_at") <= System.currentTimeMillis() / 1000 + 60) {
            val refreshed = http("$base/auth/v1/token?grant_type=refresh_token", "POST",
                obj("refresh_token" to s.getString("refresh_token")), mapOf("apikey" to key))
            s = JSONObject(refreshed); saveSession(s)
        }
        return http("$base/rest/v1/$path", method, body, mapOf("apikey" to key,
            "Authorization" to "Bearer ${s.getString("access_token")}", "Prefer" to "resolution=merge-duplicates"))
    }

    /**
     * Replaces the whole local collection with the server copy, and playlist tracks are ordered by
     * their stored position.
     */
    private suspend fun loadRemote() {
        val likes = JSONArray(rest("likes?select=song&order=created_at.desc")).objects()
            .map { Song.saved(it.getJSONObject("song")) }
        val lists = JSONArray(rest("playlists?select=id,name,playlist_tracks(song,position)&order=created_at")).objects()
            .map { d -> MixList(d.getString("id"), d.getString("name"),
                d.getJSONArray("playlist_tracks").objects().sortedBy { it.optDouble("position") }
                    .map { Song.saved(it.getJSONObject("song")) }) }
        val history = JSONArray(rest("listens?select=song,kind&order=created_at.desc&limit=100")).objects()
            .map { Played(Song.saved(it.getJSONObject("song")), it.getString("kind")) }
        val catalog = JSONArray(rest("saved_catalog?select=card&order=created_at.desc")).objects()
            .map { CatalogCard.saved(it.getJSONObject("card")) }
        store(Collection(likes, lists, history, catalog))
    }

    suspend fun bookmark(card: CatalogCard) = lock.withLock {
        val next = collection.catalog.filterNot { it.id == card.id && it.kind == card.kind }
        // If filtering removed nothing, the card was not saved yet, so this call adds it;
        // otherwise it removes it.
        val adding = next.size == collection.catalog.size
        // The server call comes before store, so if it throws, the local collection stays
        // unchanged.
        if (email.isNotEmpty()) if (adding) rest("saved_catalog", "POST", obj("kind" to card.kind, "catalog_id" to card.id, "card" to card.json()))
            else rest("saved_catalog?catalog_id=eq.${enc(card.id)}&kind=eq.${enc(card.kind)}", "DELETE")
        store(collection.copy(catalog = if (adding) listOf(card) + next else next))
    }

    suspend fun deleteList(id: String) = lock.withLock {
        if (email.isNotEmpty()) rest("playlists?id=eq.${enc(id)}", "DELETE")
        store(collection.copy(lists = collection.lists.filterNot { it.id == id }))
    }

    suspend fun sync() = lock.withLock { if (email.isNotEmpty()) loadRemote() }

    suspend fun like(song: Song) = lock.withLock {
        val exists = collection.likes.any { it.id == song.id }
        if (email.isNotEmpty()) if (exists) rest("likes?song_id=eq.${enc(song.id)}", "DELETE")
            else rest("likes", "POST", obj("song_id" to song.id, "song" to song.json()))
        store(collection.copy(likes = if (exists) collection.likes.filterNot { it.id == song.id } else listOf(song) + collection.likes))
    }

    suspend fun list(name: String, id: String? = null): String = lock.withLock {
        val target = id ?: UUID.randomUUID().toString()
        // Throws IllegalArgumentException for a blank name or one longer than 100 characters after
        // trimming.
        require(name.trim().length in 1..100)
        if (email.isNotEmpty()) {
            val path = if (id == null) "playlists" else "playlists?id=eq.$id"
            rest(path, if (id == null) "POST" else "PATCH", if (id == null) obj("id" to target, "name" to name) else obj("name" to name))
        }
        store(collection.copy(lists = if (id == null) collection.lists + MixList(target, name, emptyList())
            else collection.lists.map { if (it.id == id) it.copy(name = name) else it }))
        target
    }

    suspend fun editTrack(id: String, song: Song, action: String): Unit = lock.withLock {
        // first throws NoSuchElementException when no playlist has this id.
        val list = collection.lists.first { it.id == id }; val tracks = list.tracks.toMutableList()
        val i = tracks.indexOfFirst { it.id == song.id }
        // return leaves editTrack when the action would change nothing. For "up" with tracks
        // [a,b,c] and song c (i=2), removeAt(2) then add(1,c) gives [a,c,b].
        when (action) {
            "add" -> if (i >= 0) return else tracks.add(song)
            "remove" -> if (i < 0) return else tracks.removeAt(i)
            "up" -> if (i <= 0) return else tracks.add(i-1, tracks.removeAt(i))
        }
        if (email.isNotEmpty()) if (action == "remove") rest("playlist_tracks?playlist_id=eq.$id&song_id=eq.${enc(song.id)}", "DELETE")
            else rest("playlist_tracks", "POST", JSONArray(tracks.mapIndexed { n, s -> obj("playlist_id" to id, "song_id" to s.id, "position" to n, "song" to s.json()) }))
        store(collection.copy(lists = collection.lists.map { if (it.id == id) it.copy(tracks = tracks) else it }))
    }

    suspend fun record(song: Song, kind: String) = lock.withLock {
        if (email.isNotEmpty()) rest("listens", "POST", obj("song_id" to song.id, "song" to song.json(), "kind" to kind))
        // Keeps the 100 newest plays, the same limit loadRemote asks for.
        store(collection.copy(history = (listOf(Played(song, kind)) + collection.history).take(100)))
    }
}
