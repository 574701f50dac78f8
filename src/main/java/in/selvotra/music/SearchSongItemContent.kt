package `in`.selvotra.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray

/**
 * The "Search" track-results item composable: renders one result row; tapping it saves the query
 * to the recent searches and plays the full current result list starting at that row.
 */
@Composable
internal fun LazyItemScope.SearchSongItemContent(
    items: List<Song>,
    index: Int,
    queryState: MutableState<String>,
    play: (List<Song>, Int) -> Unit,
    more: (Song) -> Unit,
    recentsState: MutableState<List<String>>,
    resultsState: MutableState<List<Song>>,
) {
    val song = items[index]
    Track(
        song,
        {
            // Puts the trimmed query first, drops case-insensitive repeats and keeps ten: [Rock,
            // jazz] plus " rock" gives [rock, jazz].
            recentsState.value = (listOf(queryState.value.trim()) + recentsState.value.filter {
                !it.equals(queryState.value.trim(), true)
            }).take(10)
            // Saved after the state write, so the stored JSON array holds the updated list.
            Store.prefs.edit().putString("queries", JSONArray(recentsState.value).toString()).apply()
            play(resultsState.value, index)
        },
    ) { more(song) }
}
