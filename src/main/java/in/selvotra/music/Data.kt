/*
 * Provides JSON and HTTP helpers, a share action, and text normalization used to deduplicate and
 * rank song lists. clean lowercases text and turns symbol runs into spaces, and artists splits a
 * song's credit on commas and ampersands. recordingKey and distinctTracks build their keys from
 * the cleaned title and artist. rank scores artists from the library's likes and history, then
 * removes songs already in the library and sorts by score. It then moves repeats of the same lead
 * artist to the end.
 */
package `in`.selvotra.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val API = "https://app.example/api"
private const val KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
private const val PROJECT = "https://project.example"
/**
 * clean replaces each run of non-letter, non-mark, non-digit characters with one space, so
 * "Don't-Stop!" becomes "don t stop" after trimming.
 */
private val separators = "[^\\p{L}\\p{M}\\p{N}]+".toRegex()
/**
 * Removes bracketed parts and, case-insensitively, a dash tail such as " - Remastered", so "Song
 * (Live) - Remastered" becomes "Song".
 */
private val titleSuffix = "\\s*[(\\[].*?[)\\]]|(?i)\\s+[-–]\\s+(?:remaster|from |original|single version|album version).*".toRegex()

/**
 * Elements that are not objects give null from optJSONObject and are dropped.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun obj(vararg fields: Pair<String, Any>): JSONObject = JSONObject().apply { fields.forEach { put(it.first, it.second) } }
fun enc(s: String): String = Uri.encode(s)

/** The system share sheet with a link to a song or a card on the web app. */
fun share(context: Context, kind: String, id: String) = context.startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${API.removeSuffix("/api")}/$kind/${enc(id)}"),
        null,
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
)

internal fun decoded(s: String): String = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString()

/**
 * Runs on the IO dispatcher and sends body as its toString text with a JSON content type. It
 * returns the whole response text, and the connection is disconnected in finally on every path.
 */
internal suspend fun http(url: String, method: String = "GET", body: Any? = null, headers: Map<String, String> = emptyMap()): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        headers.forEach { connection.setRequestProperty(it.key, it.value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any status outside 2xx throws IllegalStateException carrying this user-facing message,
        // before the response body is read.
        if (connection.responseCode !in 200..299)
            error("Request failed (${connection.responseCode}). Try again.")
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

private fun clean(value: String): String = value
    .lowercase()
    .replace(separators, " ")
    .trim()

private fun Song.artists(): List<String> = artist
    .split(',', '&')
    .map { clean(it) }
    .filter { it.isNotBlank() }

/** The name without bracketed parts or a " - remaster"-style suffix, for lyric lookups. */
val Song.displayName: String get() = name.replace(titleSuffix, "").trim().ifBlank { name }

/** The first listed artist, as LRCLIB lookups send it. */
val Song.author: String get() = artist.substringBefore(',').trim()

/**
 * If stripping leaves nothing, the key falls back to the whole cleaned name. For example, "Hello
 * (Live)" by "Adele, X" gives "hello|adele".
 */
fun Song.recordingKey(): String {
    val title = clean(name.replace(titleSuffix, ""))
    val name = title.ifBlank { clean(this.name) }
    val artist = artists().firstOrNull().orEmpty()
    return "$name|$artist"
}

/**
 * Keeps a song only if it shares no id, no title|artist pair and no URL with the excluded songs or
 * an earlier kept song. Because the sets grow as songs pass, only the first of a duplicate group
 * survives.
 */
fun distinctTracks(songs: List<Song>, excluded: List<Song> = emptyList()): List<Song> {
    fun credits(song: Song): List<String> {
        val title = clean(song.name.replace(titleSuffix, ""))
        return song.artists().map { artist -> "$title|$artist" }
    }

    val ids = excluded.mapTo(mutableSetOf()) { it.id }
    val credits = excluded.flatMapTo(mutableSetOf()) { credits(it) }
    val links = excluded.flatMapTo(mutableSetOf()) { it.urls.values }
    return songs.filter { song ->
        if (
            song.id in ids ||
            credits(song).any(credits::contains) ||
            song.urls.values.any(links::contains)
        ) return@filter false
        ids += song.id
        credits += credits(song)
        links += song.urls.values
        true
    }
}

/**
 * Artist weights are +3 per like, +2 for the playing song, and +2 for history plays in the first
 * 12 entries, +1 for later ones. Other history kinds count -4. An artist liked once and played at
 * index 0 scores 5.
 */
fun rank(songs: List<Song>, lib: Collection, seed: Int, playing: Song? = null): List<Song> {
    val weights = mutableMapOf<String, Int>()
    fun add(song: Song, value: Int) = song.artists().forEach { weights[it] = (weights[it] ?: 0) + value }
    lib.likes.forEach { add(it, 3) }
    playing?.let { add(it, 2) }
    lib.history.forEachIndexed { index, play ->
        add(play.song, if (play.kind == "play") if (index < 12) 2 else 1 else -4)
    }
    // Songs in history or likes are excluded from the result.
    return distinctTracks(songs, lib.history.map { it.song } + lib.likes)
        .sortedByDescending { song ->
            val named = song.artists().map { weights[it] ?: 0 }.average().takeIf { !it.isNaN() } ?: 0.0
            // A value from 0 to 1 derived from id and seed breaks ties the same way for a given
            // seed.
            val stable = (song.id + seed).hashCode().toUInt().toDouble() / UInt.MAX_VALUE.toDouble()
            named + stable
        }
        // A track whose lead artist matches both previous tracks is moved to the end.
        .fold(mutableListOf<Song>() to mutableListOf<Song>()) { lists, song ->
            val tail = lists.first.takeLast(2)
            // Only the last two kept songs are compared, and deferred songs keep their relative
            // order.
            if (tail.count { it.artists().firstOrNull() == song.artists().firstOrNull() } >= 2) lists.second += song
            else lists.first += song
            lists
        }.let { it.first + it.second }
}
