/*
 * Fetches starter songs, either related to seed or from a rotating search; any failure yields an
 * empty list.
 */
package `in`.selvotra.music

import androidx.compose.runtime.MutableIntState
import java.time.LocalDate

internal suspend fun loadFirstSongs(seed: Song?, queries: List<String>, date: LocalDate, attempt: MutableIntState): List<Song> = runCatching {
    // Day 100, attempt 2: queries[(102) % 7 = 4], second argument 2 % 5 + 1 = 3.
    if (seed == null) Catalog.search(queries[(date.dayOfYear + attempt.value) % 7], attempt.value % 5 + 1)
    else Catalog.related(seed.id)
}.getOrDefault(emptyList())
