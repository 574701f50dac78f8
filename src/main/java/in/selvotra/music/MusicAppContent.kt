/*
 * Builds the music app's main screen in Compose. MusicApp keeps every piece of UI state in
 * remembered holders, attaches a listener to the media controller and passes state and callbacks
 * to MusicAppContent. MusicAppContent draws the header, then either an open catalog card or the
 * selected tab, then a mini player, the navigation bar, the now-playing sheet and snackbars.
 * Playback starts go through one play callback, which cancels a start still resolving and shows
 * the chosen song as opening until it resolves. updatePlayerState copies the player's item and its
 * play and buffering flags into state, and playbackToggle pauses or resumes.
 */
package `in`.selvotra.music

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lays out the screen from holders owned by MusicApp. It reads them and writes some directly, such
 * as detail, tab and expanded, so changes go back to MusicApp's state without extra callbacks.
 */
@Composable
private fun MusicAppContent(
    host: SnackbarHostState,
    tab: MutableState<String>,
    detail: MutableState<CatalogCard?>,
    play: (List<Song>, Int) -> Unit,
    more: (Song) -> Unit,
    context: Context,
    task: (suspend () -> Unit) -> Unit,
    login: () -> Unit,
    opening: MutableState<Song?>,
    current: MutableState<Song?>,
    expanded: MutableState<Boolean>,
    player: Player,
    buffering: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    waitingNext: MutableState<Boolean>,
    repeat: MutableIntState,
    timerMenu: MutableState<Boolean>,
    recommendations: State<TrackSuggestions>,
    showQueue: MutableState<Boolean>,
) {
    // Safe-drawing and IME padding keep everything inside clear of system bars and the keyboard,
    // and the snackbar host aligns itself to the bottom on its own.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = gap,
            ) {
                Image(
                    painterResource(R.drawable.icon),
                    null,
                    modifier = Modifier.size(32.dp),
                )
                // The weight takes the free width, which pushes the settings button to the row's
                // end.
                Text(
                    "Selvotra Music",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                // Clearing detail first is required because a non-null card takes precedence over
                // the tab below; without it, choosing Settings would stay hidden behind an open
                // card.
                IconButton(
                    onClick = {
                        detail.value = null
                        tab.value = "Settings"
                    },
                ) {
                    settingsIcon()
                }
            }
            // weight(1f) gives the page area all the height left between the header and the mini
            // player and navigation bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                val card = detail.value
                if (card != null) {
                    // Keying on kind and id drops the page's remembered state when the card
                    // changes. For example, opening an artist from an album page through the
                    // detail setter builds a fresh page instead of reusing the album's state.
                    key(card.kind, card.id) {
                        CatalogPage(
                            card,
                            play,
                            more,
                            { detail.value = null },
                            { detail.value = it },
                            { share(context, card.kind, card.id) },
                            task,
                        )
                    }
                } else {
                    // Any tab value other than Home, Search or Library, including "Settings",
                    // falls through to the Settings screen.
                    when (tab.value) {
                        "Home" -> Home(play, more)
                        "Search" -> Search(play, more) { detail.value = it }
                        "Library" -> LibraryScreen(play, more, task) {
                            detail.value = it
                        }
                        else -> Settings(login, task)
                    }
                }
            }
            // A track that is still being opened is shown in place of the current one
            val track = opening.value ?: current.value
            // The mini player appears as soon as a start begins, even before the controller
            // reports a current item.
            if (track != null) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .fillMaxWidth()
                        .shadow(3.dp, soft)
                        .clip(soft)
                        .background(Color(0xFFFFFAFB))
                        .border(1.dp, Color(0xFFF0E7EB), soft)
                        .clickable { expanded.value = true }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = gap,
                ) {
                    Cover(
                        track,
                        Modifier
                            .size(43.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            track.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            if (opening.value == null && !buffering.value) {
                                track.artist
                            } else {
                                "Loading audio…"
                            },
                            color = muted,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                    TextButton(
                        onClick = {
                            task {
                                // The like runs through task, so it is launched in MusicApp's
                                // coroutine scope and wrapped by runTask.
                                likeSong(track)
                            }
                        },
                    ) {
                        likeLabel(
                            track,
                        )
                    }
                    PlayButton(playing.value, player::playbackToggle)
                }
            }
            NavigationBar(
                containerColor = Color.White,
                windowInsets = WindowInsets(0),
            ) {
                navItems(tab, detail)
            }
        }
        // The mini player can set expanded while only an opening song exists, but the sheet stays
        // hidden until current is non-null.
        AnimatedVisibility(
            visible = expanded.value && current.value != null,
        ) {
            NowPlayingSheet(
                current,
                player,
                play,
                more,
                expanded,
                waitingNext,
                task,
                playing,
                repeat,
                timerMenu,
                recommendations,
                showQueue,
            )
        }
        SnackbarHost(
            host,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Holds the app's state, follows the player, and draws the main screen with its sheets once the
 * controller has connected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MusicApp(player: MediaController?, login: () -> Unit) {
    // The state below is created once per MusicApp composition, and most of it is handed down as
    // holders so that children can write it back.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val host = remember { SnackbarHostState() }
    val tab = remember { mutableStateOf("Home") }
    val detail = remember { mutableStateOf<CatalogCard?>(null) }
    val opening = remember { mutableStateOf<Song?>(null) }
    val current = remember { mutableStateOf<Song?>(null) }
    val playing = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val waitingNext = remember { mutableStateOf(false) }
    // Repeat mode starts from the "repeat" preference, defaulting to REPEAT_MODE_OFF, and is read
    // only when this state is first created.
    val repeat = remember { mutableIntStateOf(Store.prefs.getInt("repeat", Player.REPEAT_MODE_OFF)) }
    val timerMenu = remember { mutableStateOf(false) }
    val showQueue = remember { mutableStateOf(false) }
    // The listener receives this counter, and it also keys the queue list read in the queue sheet.
    val queueRevision = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<Song?>(null) }
    val picking = remember { mutableStateOf(false) }
    val createFor = remember { mutableStateOf<Song?>(null) }
    val lyricSong = remember { mutableStateOf<Song?>(null) }
    val recommendations = PlaybackService.moreLikeThis.collectAsState()
    val notice = Store.notice
    // The effect restarts whenever the notice value read here changes. A non-blank notice is
    // shown, then reset to an empty string so it is not shown again.
    LaunchedEffect(notice) {
        if (notice.isNotBlank()) {
            showSnackbarMessage(host, notice)
            Store.notice = ""
        }
    }
    // The notice effect sits above this return, so notices still show while the controller is
    // connecting. Nothing else is drawn until the controller is available.
    if (player == null) return
    DisposableEffect(player) {
        // The listener is registered first and the state is then synced once by hand, because a
        // listener reports only changes that happen after it is added. A new controller removes
        // the old listener and attaches a fresh one.
        val listener = PlayerListener(player, current, playing, buffering, queueRevision)
        player.addListener(listener)
        updatePlayerState(player, current, playing, buffering)
        onDispose { player.removeListener(listener) }
    }
    // Each task call launches a new coroutine in the composition's scope, so pending work is
    // cancelled when MusicApp leaves composition.
    val task: (suspend () -> Unit) -> Unit = remember { { action -> scope.launch { runTask(action) } } }
    // Opening the song menu resets picking, so the menu starts in its default mode for the newly
    // selected song.
    val more: (Song) -> Unit = remember { { song -> picking.value = false; selected.value = song } }
    // One start at a time: a new one cancels the one still resolving.
    val starting = remember { mutableStateOf<Job?>(null) }
    // Remembered per controller so the lambda always captures the current player. For example, if
    // song A is tapped and then song B before A resolves, A's job is cancelled, opening becomes B
    // at once and only B's playFrom continues. An index outside songs throws here, before any job
    // is launched.
    val play: (List<Song>, Int) -> Unit = remember(player) {
        { songs, index ->
            starting.value?.cancel()
            opening.value = songs[index]
            starting.value = scope.launch { playFrom(songs, index, player, opening) }
        }
    }
    MusicAppContent(
        host, tab, detail, play, more, context, task, login, opening, current, expanded, player, buffering,
        playing, waitingNext, repeat, timerMenu, recommendations, showQueue,
    )
    SongSheets(context, expanded, task, player, play, picking, selected, createFor, detail, lyricSong)
    if (showQueue.value) ModalBottomSheet(onDismissRequest = { showQueue.value = false }) {
        // Each queue row comes from the player's media items in index order, and each item is
        // converted with song().
        val items = key(queueRevision.intValue) { (0 until player.mediaItemCount).map { player.getMediaItemAt(it).song() } }
        LazyColumn(Modifier.padding(horizontal = 22.dp)) {
            item { Heading("Queue") }
            // The row at the player's current index is bold. Tapping a row seeks to the start of
            // that item and plays it.
            items(items.size) { index ->
                Text(
                    "${index + 1}.  ${items[index].name} · ${items[index].artist}",
                    fontWeight = if (index == player.currentMediaItemIndex) FontWeight.Bold else null,
                    modifier = Modifier.fillMaxWidth().clickable {
                        player.seekTo(index, 0)
                        player.play()
                    }.padding(vertical = 10.dp),
                )
            }
        }
    }
    // Each choice closes the dialog itself, so no confirm button is needed.
    if (timerMenu.value) AlertDialog(
        onDismissRequest = { timerMenu.value = false },
        title = { Text("Sleep timer") },
        text = {
            Column {
                // "sleep-until" is the epoch time in ms at which PlaybackService pauses.
                listOf(15, 30, 60).forEach { minutes ->
                    TextButton(onClick = {
                        Store.prefs.edit().putLong("sleep-until", System.currentTimeMillis() + minutes * 60_000L).apply()
                        timerMenu.value = false
                    }) { Text("$minutes minutes") }
                }
                // Off removes the key rather than storing a past time.
                TextButton(onClick = {
                    Store.prefs.edit().remove("sleep-until").apply()
                    timerMenu.value = false
                }) { Text("Off") }
            }
        },
        confirmButton = {},
    )
}

/** The launch art over the whole window. */
@Composable
internal fun Splash() = Image(
    painterResource(R.drawable.music_launch),
    null,
    modifier = Modifier.fillMaxSize(),
    contentScale = ContentScale.Crop,
)

/**
 * Syncs the UI holders from the player on demand. For example, a player that has ended while
 * playWhenReady is still true reports not playing, so the play glyph shows. Buffering is true only
 * in STATE_BUFFERING, and current becomes null when there is no current item.
 */
internal fun updatePlayerState(
    player: Player, current: MutableState<Song?>, playing: MutableState<Boolean>, buffering: MutableState<Boolean>,
) {
    current.value = player.currentMediaItem?.song()
    playing.value = player.playWhenReady && player.playbackState != Player.STATE_ENDED
    buffering.value = player.playbackState == Player.STATE_BUFFERING
}

/** Pauses, or plays (preparing an idle player and restarting an ended one first). */
internal fun Player.playbackToggle() {
    // Traced cases: while playing, it only pauses. When idle, it prepares and then plays. When
    // ended, it seeks to the default position and then plays. An ended player falls through the
    // first check because playing is defined to exclude STATE_ENDED.
    if (playWhenReady && playbackState != Player.STATE_ENDED) return pause()
    if (playbackState == Player.STATE_IDLE) prepare()
    if (playbackState == Player.STATE_ENDED) seekToDefaultPosition()
    play()
}

/**
 * The glyphs carry no spoken label, so the semantics give screen readers "Pause" or "Play" to
 * match the state.
 */
@Composable
private fun PlayButton(playing: Boolean, toggle: () -> Unit) = FilledIconButton(
    onClick = toggle,
    modifier = Modifier.semantics { contentDescription = if (playing) "Pause" else "Play" },
) { Text(if (playing) "❚❚" else "▶") }

/**
 * The icon's description doubles as its accessibility label.
 */
@Composable
private fun settingsIcon() = Icon(Icons.Filled.Settings, "Settings")

/** Home, Search and Library; choosing one closes an open card. */
@Composable
private fun RowScope.navItems(tab: MutableState<String>, detail: MutableState<CatalogCard?>) =
    listOf("Home" to Icons.Filled.Home, "Search" to Icons.Filled.Search, "Library" to Icons.Filled.List).forEach { (name, icon) ->
        NavigationBarItem(
            selected = tab.value == name && detail.value == null,
            onClick = {
                detail.value = null
                tab.value = name
            },
            icon = { Icon(icon, null) },
            label = { Text(name) },
        )
    }
