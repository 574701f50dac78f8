/*
 * Shows a scrolling lyrics sheet for a song, filling its text from a chain of LRCLIB lookups run
 * in a coroutine keyed on the song's id. Two direct lookups through Catalog.lyrics come first,
 * then a search request parsed as JSON; a failure in the chain shows the error's message instead
 * of lyrics.
 */
package `in`.selvotra.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

@Composable
internal fun LyricsSheet(song: Song) {
    // Keyed on the song id, so switching songs resets the text to the loading message.
    val text = remember(song.id) { mutableStateOf("Looking up lyrics…") }
    // Restarts for each new song id, cancelling the lookup still running for the previous one.
    LaunchedEffect(song.id) {
        // trackLyrics turns its own failures into blank, so failures reaching here come from the
        // search step.
        runCatching {
            var q = LyricsQuery(song.displayName, song.author)
            // Direct lookup by display name and author first; only if that is blank is it retried
            // by name with an empty artist.
            var found = trackLyrics(q.track, q.artist).ifBlank {
                q = LyricsQuery(song.name, "")
                trackLyrics(q.track, q.artist)
            }
            // Both direct lookups came back blank, so the search uses name and author together.
            if (found.isBlank()) q = LyricsQuery(song.name, song.author)
            found = found.ifBlank {
                // A search with no usable hit leaves the fixed not-found message.
                lyrics(q.track, q.artist)?.lines ?: "No lyrics found for this track."
            }
            text.value = found
        }.onFailure { text.value = it.message ?: "Lyrics are unavailable." }
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = gap
    ) {
        Label("Lyrics · LRCLIB")
        Heading(song.name)
        Text(text.value, fontSize = 19.sp, lineHeight = 31.sp)
    }
}

/** A track name and artist to look lyrics up by. */
private data class LyricsQuery(val track: String, val artist: String)

/** Lyrics found by LRCLIB's search. */
private class LyricsHit(val lines: String)

/**
 * LRCLIB's get through Catalog.lyrics; a track it does not know, or one without lyrics, gives
 * blank.
 */
private suspend fun trackLyrics(track: String, artist: String): String =
    runCatching { Catalog.lyrics(Song("", track, artist, "")) }.getOrDefault("")
        .takeUnless { it == "Lyrics unavailable." }.orEmpty()

/** LRCLIB's search: the first hit that is instrumental or has plain lyrics. */
private suspend fun lyrics(track: String, artist: String): LyricsHit? =
    JSONArray(http("https://lrclib.net/api/search?track_name=${enc(track)}&artist_name=${enc(artist)}")).objects()
        .firstOrNull { it.optBoolean("instrumental") || it.optString("plainLyrics").let { text -> text != "null" && text.isNotBlank() } }
        ?.let { LyricsHit(if (it.optBoolean("instrumental")) "Instrumental" else it.getString("plainLyrics")) }
