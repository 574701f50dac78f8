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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

/**
 * Main screen: top bar, the tab or detail content, a mini player, and the navigation bar, with the
 * now-playing sheet and snackbars drawn over them.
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
                Text(
                    "Selvotra Music",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                // Detail is cleared as well, otherwise an open card would keep covering the
                // settings screen.
                IconButton(
                    onClick = {
                        detail.value = null
                        tab.value = "Settings"
                    },
                ) {
                    settingsIcon()
                }
            }
            // Weight gives the content area all remaining height, which keeps the mini player and
            // navigation bar at the bottom.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // An open detail card takes priority over the selected tab; setting detail back to
                // null returns to that tab's screen.
                val card = detail.value
                if (card != null) {
                    // Keying on kind and id gives a different card a fresh page, so state
                    // remembered for the previous card is not carried over.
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
                    // Any tab value other than the three named ones shows Settings.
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
                        // The artist shows only when nothing is opening and the player is not
                        // buffering; either state switches the line to the loading text.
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
                                playSong(track)
                            }
                        },
                    ) {
                        songButtonLabel(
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
        // The snackbar host is the last child of the Box, so it draws above the column and the
        // expanded sheet.
        SnackbarHost(
            host,
            modifier = Modifier.Companion.align(Alignment.BottomCenter),
        )
    }
}
