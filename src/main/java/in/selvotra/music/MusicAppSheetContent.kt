/*
 * Draws the action sheet for one song as a scrolling column. The shared picking flag switches it
 * between the song's action list and a playlist picker. Each button either writes to one of the
 * caller's MutableState holders (detail, lyricSong, createFor, expanded) or hands a suspend action
 * to task to run. The class keeps no state of its own, so whatever reacts to those holders decides
 * what the user sees next.
 */
package `in`.selvotra.music

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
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
                    task {
                        addSongToMix(p, song)
                    }
                }) { playlistItemLabel(p) }
                // Instead of adding the song right away, this stores it in createFor and leaves
                // playlist creation to whatever watches that state.
                TextButton(onClick = {
                    selected.value = null
                    createFor.value = song
                }) { newPlaylistLabel() }
            } else {
                TextButton(onClick = {
                    selected.value = null
                    share(
                        context,
                        "song", song.id
                    )
                }) { shareLabel() }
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
                }) { goToArtistLabel() }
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
                }) { goToAlbumLabel() }
                TextButton(onClick = {
                    selected.value = null
                    lyricSong.value = song
                }) { lyricsLabel() }
                // Recomputed on each recomposition by matching ids in Offline.songs. The same
                // value feeds both toggleOfflineSong and the label, so the action and its text agree.
                val saved = Offline.songs.any { offlineSong -> offlineSong.id == song.id }
                TextButton(onClick = {
                    selected.value = null
                    task {
                        toggleOfflineSong(
                            song, saved
                        )
                    }
                }) { offlineLabel(saved) }
                TextButton(onClick = { selected.value = null; task { likeSong(song) } }) { likeLabel(song) }
                // This button leaves selected untouched, so the sheet stays up and switches to the
                // picker.
                TextButton(onClick = { picking.value = true }) { saveToPlaylistLabel() }
                TextButton(onClick = {
                    selected.value = null
                    task {
                        queueResolvedSongNext(
                            song, player,
                            play
                        )
                    }
                }) { playNextLabel() }
                // Uses the same player and play callback as the queue button, but goes through
                // playResolvedSong instead.
                TextButton(onClick = {
                    selected.value = null
                    task {
                        playResolvedSong(
                            song, player,
                            play
                        )
                    }
                })  { addToQueueLabel() }
            }
            // Adds bottom space after the last button.
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable private fun playlistItemLabel(list: MixList) = Text(list.name)
@Composable private fun newPlaylistLabel() = Text("+   New playlist")
@Composable private fun shareLabel() = Text("Share")
@Composable private fun goToArtistLabel() = Text("Go to artist")
@Composable private fun goToAlbumLabel() = Text("Go to album")
@Composable private fun lyricsLabel() = Text("Lyrics")
@Composable internal fun offlineLabel(saved: Boolean) = Text(if (saved) "Remove download" else "Download for offline")
@Composable private fun saveToPlaylistLabel() = Text("Save to playlist")
@Composable private fun playNextLabel() = Text("Play next")
@Composable private fun addToQueueLabel() = Text("Add to queue")

/** The like toggle's label, for the song sheet, the mini player and the now-playing view. */
@Composable
internal fun likeLabel(song: Song) =
    Text(if (Store.collection.likes.any { it.id == song.id }) "Remove from Liked Songs" else "♡   Like song")

/**
 * The song sheet for [selected], the lyrics sheet for [lyricSong], and the panel that names a new
 * playlist for [createFor].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SongSheets(
    context: Context, expanded: MutableState<Boolean>, task: (suspend () -> Unit) -> Unit,
    player: Player, play: (List<Song>, Int) -> Unit, picking: MutableState<Boolean>,
    selected: MutableState<Song?>, createFor: MutableState<Song?>, detail: MutableState<CatalogCard?>,
    lyricSong: MutableState<Song?>,
) {
    selected.value?.let { song ->
        ModalBottomSheet(onDismissRequest = { selected.value = null }) {
            with(MusicAppSheetContent(song, context, expanded, task, player, play, picking, selected, createFor, detail, lyricSong)) { Content() }
        }
    }
    lyricSong.value?.let { song ->
        ModalBottomSheet(onDismissRequest = { lyricSong.value = null }) { LyricsSheet(song) }
    }
    // Named in a panel of the main window (a text field in a dialog window never lets
    // Robolectric's Compose idle).
    createFor.value?.let { song ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.padding(22.dp).shadow(8.dp, soft).background(Color.White, soft).padding(20.dp),
                verticalArrangement = gap,
            ) {
                Heading("New playlist")
                NameField("Create", task) { name ->
                    createFor.value = null
                    val id = Store.list(name)
                    addSongToMix(Store.collection.lists.first { it.id == id }, song)
                }
                TextButton(onClick = { createFor.value = null }) { Text("Cancel") }
            }
        }
    }
}
