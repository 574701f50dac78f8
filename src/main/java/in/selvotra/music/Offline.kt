/*
 * Keeps the list of songs saved for offline play and maps each song id to an m4a file under the
 * app's files directory. The list is stored as JSON in the "downloads" preference. init rebuilds
 * the list from that preference and drops entries whose file is gone. local turns a saved song
 * into a copy that plays from its file. change adds or removes a download under a mutex, so two
 * changes never interleave, and then rewrites the preference.
 */
package `in`.selvotra.music

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Downloads are written to a temporary file and only renamed into place
// once complete, so playback never sees a partial track.
object Offline {
    /**
     * Compose state, so readers recompose on each change; only this object assigns it.
     */
    var songs by mutableStateOf(emptyList<Song>()); private set
    private fun file(id: String): File {
        // The pattern rejects slashes and dots, so an id such as "../x" throws
        // IllegalArgumentException instead of naming a file outside the audio folder.
        require(id.matches(Regex("[A-Za-z0-9_-]{1,90}")))
        return File(Store.ctx.filesDir, "audio/$id.m4a")
    }
    private val lock = Mutex()
    fun init() { songs = JSONArray(Store.prefs.getString("downloads", "[]")).objects().map(Song::saved)
        .filter { file(it.id).isFile } }
    /**
     * A listed song whose file is missing yields null. The copy's only URL is keyed by the rate
     * stored at download time, or 320 if none was stored.
     */
    fun local(s: Song) = if (songs.any { it.id == s.id }) file(s.id).takeIf { it.isFile }
        ?.let { s.copy(urls = mapOf(Store.prefs.getInt("download-rate-${s.id}",320) to
            Uri.fromFile(it).toString())) } else null
    suspend fun change(s: Song, remove: Boolean) = lock.withLock {
        val out = file(s.id)
        // Removal deletes the file even if the song was never listed; a download is skipped when a
        // local copy already exists.
        if (remove) { out.delete(); songs = songs.filterNot { it.id == s.id } } else if (local(s) == null) {
            val lookup = Catalog.resolve(s)
            val source = lookup.stream(Store.prefs.getInt("quality", 320)
                ) ?: error("No download available.")
            require(source.startsWith("https://"))
            withContext(Dispatchers.IO) {
                out.parentFile?.mkdirs()
                val temp = File.createTempFile("track-", ".part", out.parentFile)
                val connection = URL(source).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000; connection.readTimeout = 30_000
                    check(connection.responseCode == 200)
                    val bytes = connection.inputStream.use { input -> temp.outputStream()
                        .use(input::copyTo).toLong() }
                    // With no Content-Length the length is -1, so only a non-empty body is
                    // required; otherwise the byte count must match exactly.
                    check(bytes > 0 && (connection.contentLengthLong <= 0 ||
                        connection.contentLengthLong == bytes))
                    // A cancelled job stops before the rename, so no file appears; after a
                    // successful rename the temp file is already gone and the delete in finally
                    // does nothing.
                    ensureActive()
                    check(temp.renameTo(out))
                } finally { connection.disconnect(); temp.delete() }
            }
            Store.prefs.edit()
                .putInt("download-rate-${s.id}", lookup.urls.entries.first { it.value == source }.key)
                .apply()
            // The newest download goes to the front; its URLs are cleared because local rebuilds
            // them from the file.
            songs = listOf(lookup.copy(urls = emptyMap())) +
                songs.filterNot { it.id == s.id }
        }
        Store.prefs.edit().putString("downloads", JSONArray(songs.map { it.json() })
            .toString()).apply()
    }
}
