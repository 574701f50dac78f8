/*
 * Draws the action sheet for one song as a scrolling column. The shared picking flag switches it
 * between the song's action list and a playlist picker. Each button either writes to one of the
 * caller's MutableState holders (detail, lyricSong, createFor, expanded) or hands a suspend action
 * to task to run. The class keeps no state of its own, so whatever reacts to those holders decides
 * what the user sees next.
 */
package `in`.selvotra.music

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * Every field is supplied by the caller, and every state holder is shared with it. Changes made
 * here are therefore seen outside this sheet.
 */
private class MusicAppSheetContent(
    private val song: Song, private val context: Context,
    private val expanded: MutableState<Boolean>, private val task: (suspend () -> Unit) -> Unit,
    private val player: Player, private val play: (List<Song>, Int) -> Unit,
    private val picking: MutableState<Boolean>, private val selected: MutableState<Song?>,
    private val createFor: MutableState<Song?>, private val detail: MutableState<CatalogCard?>,
    private val lyricSong: MutableState<Song?>
) {

    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
            verticalArrangement = gap
        ) {
            // The heading follows picking, so the title and the button set always switch together.
            Heading(if (picking.value) "Save to playlist" else song.name)
            if (picking.value) {
                // Adds one button per playlist in Store.collection.lists. When there are no
                // playlists, only the create button below is shown.
                for (p in Store.collection.lists) TextButton(onClick = {
                    selected.value = null
                    task(
                        addSongToPlaylist(p, song)
                    )
                }) { playlistItemLabel(p) }
                // Instead of adding the song right away, this stores it in createFor and leaves
                // playlist creation to whatever watches that state.
                TextButton(onClick = {
                    selected.value = null
                    createFor.value = song
                }) { label1620287923() }
            } else {
                TextButton(onClick = {
                    selected.value = null
                    share(
                        context,
                        "song", song.id
                    )
                }) { label607391818() }
                // Shown only when artistId is not blank. The card's name keeps only the text
                // before the first comma, so "A, B" becomes "A".
                if (song.artistId.isNotBlank()) TextButton(onClick = {
                    selected.value = null
                    expanded.value = false
                    detail.value = CatalogCard(
                        "artists",
                        song.artistId,
                        song.artist.substringBefore(','),
                        "",
                        "Artist"
                    )
                }) { label1912491407() }
                // The album card carries the song's art and its full artist string.
                if (song.albumId.isNotBlank()) TextButton(onClick = {
                    selected.value = null
                    expanded.value = false
                    detail.value = CatalogCard(
                        "albums",
                        song.albumId,
                        song.album,
                        song.art,
                        song.artist
                    )
                }) { label1555938360() }
                TextButton(onClick = {
                    selected.value = null
                    lyricSong.value = song
                }) { label1485683763() }
                // Recomputed on each recomposition by matching ids in Offline.songs. The same
                // value feeds both toggleOffline and the label, so the action and its text agree.
                val saved = Offline.songs.any { offlineSong -> offlineSong.id == song.id }
                TextButton(onClick = {
                    selected.value = null
                    task(
                        toggleOffline(
                            song, saved
                        )
                    )
                }) { offlineLabel(saved) }
                TextButton(onClick = { selected.value = null; task(removeSong(song)) }) { songLabel(song) }
                // This button leaves selected untouched, so the sheet stays up and switches to the
                // picker.
                TextButton(onClick = { picking.value = true }) { label349826768() }
                TextButton(onClick = {
                    selected.value = null
                    task(
                        queueSong(
                            song, player,
                            play
                        )
                    )
                }) { label1402863535() }
                // Uses the same player and play callback as the queue button, but goes through
                // playSong instead.
                TextButton(onClick = {
                    selected.value = null
                    task(
                        playSong(
                            song, player,
                            play
                        )
                    )
                })  { label1839066994() }
            }
            // Adds bottom space after the last button.
            Spacer(Modifier.height(12.dp))
        }
    }
}
