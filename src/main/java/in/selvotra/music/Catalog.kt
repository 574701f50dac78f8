/*
 * Catalog fetches JSON from a music catalog API and a lyrics service and turns it into Song and
 * CatalogCard lists. Each song list passes through songs(), which also stores every parsed song in
 * an LRU cache keyed by id. resolve() reads that cache after checking offline copies. trends()
 * takes trending ids from a separate endpoint and resolves them concurrently.
 */
package `in`.selvotra.music

import android.util.LruCache
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

object Catalog {
    suspend fun search(q: String, page: Int = 1): List<Song> {
        val results = JSONObject(
            http("https://music-api.example/api/search/songs?limit=25&page=$page&query=${enc(q)}"),
        ).getJSONObject("data").getJSONArray("results")
        return songs(results)
    }

    suspend fun lyrics(s: Song): String {
        // Only the artist text before the first comma is sent, so "A, B" is queried as "A".
        val query = "https://lrclib.net/api/get?track_name=${enc(s.name)}&artist_name=${enc(s.artist.substringBefore(',').trim())}"
        val json = JSONObject(http(query))
        if (json.optBoolean("instrumental")) return "Instrumental"
        // A literal "null" string and blank text both fall back to the unavailable message.
        return json.optString("plainLyrics").takeIf { it != "null" && it.isNotBlank() } ?: "Lyrics unavailable."
    }

    suspend fun cards(kind: String, q: String): List<CatalogCard> {
        val results = JSONObject(http("https://music-api.example/api/search/$kind?limit=20&query=${enc(q)}"))
            .getJSONObject("data").getJSONArray("results")
        return results.objects().map { CatalogCard.from(kind, it) }
    }

    suspend fun tracks(card: CatalogCard, page: Int): List<Song> {
        val id = enc(card.id)
        val path = when (card.kind) {
            "albums" -> "/albums?id=$id"
            "artists" -> "/artists/$id/songs?page=${page - 1}"
            "playlists" -> "/playlists?id=$id&page=$page&limit=25"
            else -> error("Unknown collection")
        }
        val songsJson = JSONObject(http("https://music-api.example/api$path")).getJSONObject("data").getJSONArray("songs")
        return songs(songsJson)
    }

    suspend fun releases(id: String): List<CatalogCard> {
        val albums = JSONObject(
            http("https://music-api.example/api/artists/${enc(id)}/albums?page=0"),
        ).getJSONObject("data").getJSONArray("albums")
        return albums.objects().map { CatalogCard.from("albums", it) }
    }

    suspend fun related(id: String): List<Song> {
        val suggestions = JSONObject(http("https://music-api.example/api/songs/${enc(id)}/suggestions?limit=20")).getJSONArray("data")
        return songs(suggestions)
    }

    suspend fun resolve(s: Song): Song {
        // The lookup order is offline copy (only once Store is initialized), then a song that
        // already has urls, then the cache, then the network.
        if (Store.initialized) Offline.local(s)?.let { return it }
        if (s.urls.isNotEmpty()) return s
        cache.get(s.id)?.let { return it }
        val data = JSONObject(http("https://music-api.example/api/songs/${enc(s.id)}")).get("data")
        // A single object is wrapped so that songs() handles both shapes; first() throws if the
        // array is empty.
        val array = when (data) {
            is JSONArray -> data
            else -> JSONArray().put(data)
        }
        return songs(array).first()
    }

    // Trending song IDs, each resolved through the catalog API.
    suspend fun trends(): List<Song> {
        val headers = mapOf("apikey" to "YOUR_SUPABASE_PUBLISHABLE_KEY")
        val rowsJson = JSONArray(
            http(
                "https://trends-db.example/rest/v1/rpc/trending_today",
                headers = headers,
            ),
        )
        // Only the first six rows are resolved.
        val rows = rowsJson.objects().take(6)
        return coroutineScope {
            rows.map { row ->
                async {
                    resolve(
                        Song(
                            id = row.getString("song_id"),
                            name = "",
                            artist = "",
                            art = "",
                        ),
                    )
                }
            }.awaitAll()
        }
    }

    /**
     * Holds at most 240 songs and evicts the least recently used.
     */
    private val cache = LruCache<String, Song>(240)

    private fun songs(array: JSONArray) = array.objects().map {
        // Caching here means a song seen in any listing can later be resolved without a network
        // call.
        Song.catalog(it).also { s -> cache.put(s.id, s) }
    }
}
