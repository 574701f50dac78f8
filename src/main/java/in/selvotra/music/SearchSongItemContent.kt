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
            setRecentQueries(
                recentsState,
                (listOf(queryText(queryState).trim().toString()) + recentQueries(recentsState).filter {
                    !it.equals(queryText(queryState).trim().toString(), true)
                }).take(10),
            )
            // Saved after the state write, so the stored JSON array holds the updated list.
            Store.prefs.edit().putString("queries", JSONArray(recentQueries(recentsState)).toString()).apply()
            play(results(resultsState), index)
        },
    ) { more(song) }
}
