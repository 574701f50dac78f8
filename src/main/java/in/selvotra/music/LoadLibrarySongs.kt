/*
 * Searches by the first liked song's artist, else the seed's artist, else a daily query; errors
 * give an empty list.
 */
package `in`.selvotra.music

import androidx.compose.runtime.MutableIntState
import java.time.LocalDate

internal suspend fun loadLibrarySongs(collection: Collection, seed: Song?, queries: List<String>, date: LocalDate, attempt: MutableIntState): List<Song> = runCatching {
    // The fallback is offset by 3 from loadFirstSongs: on day 100 at attempt 0 it picks
    // queries[103 % 7 = 5].
    val topic = collection.likes.firstOrNull()?.artist ?: seed?.artist ?: queries[(date.dayOfYear + 3 + attempt.value) % 7]
    Catalog.search(topic, attempt.value % 5 + 1)
}.getOrDefault(emptyList())
