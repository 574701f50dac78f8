/*
 * Builds the app's main screens and the shared rows, tiles and shelves they are made of. Each
 * screen reads app state such as Store.collection, Store.prefs and Offline.songs while it
 * composes. Each screen also fetches from Catalog inside LaunchedEffect blocks whose keys decide
 * when a load restarts, and results land in remembered mutable state that feeds the lazy lists.
 * Callers pass in play (a queue and a start index), more (a song's sheet), open (a catalog card)
 * and task, which runs suspend work. Store-changing actions go through task; settings are written
 * straight to prefs.
 */
package `in`.selvotra.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

// The shared look.
internal val gap = Arrangement.spacedBy(12.dp)
/**
 * Rounded shape shared by tiles, card covers and the saved-catalog rows.
 */
internal val soft = RoundedCornerShape(18.dp)
/**
 * Grey used for all secondary text: artists, notes, counts and empty-state messages.
 */
internal val muted = Color(0xFF6F6470)

@Composable
internal fun Heading(text: String) = Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold)

/**
 * Section captions are uppercased here, so callers pass normal case and tests may look for the
 * uppercased text.
 */
@Composable
internal fun Label(text: String) = Text(text.uppercase(), color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

/** The art of a song or card from its URL, over a plain rose placeholder. */
@Composable
internal fun Cover(song: Song, modifier: Modifier = Modifier) = AsyncImage(
    model = song.art.ifBlank { null },
    contentDescription = null,
    modifier = modifier.background(Color(0xFFF3D9E1)),
    placeholder = ColorPainter(Color(0xFFF3D9E1)),
    error = ColorPainter(Color(0xFFF3D9E1)),
    contentScale = ContentScale.Crop,
)

/** A song row: cover, name and artist play the song; the button opens its sheet. */
@Composable
internal fun Track(song: Song, play: () -> Unit, more: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = play),
    horizontalArrangement = gap,
    verticalAlignment = Alignment.CenterVertically,
) {
    // Cover only reads song.art, so any Song-shaped value with art works here.
    Cover(song, Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)))
    Column(Modifier.weight(1f)) {
        Text(song.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
        Text(song.artist, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The tests find a row's menu button by this "More for <name>" description.
    IconButton(onClick = more) { Icon(Icons.Filled.MoreVert, "More for ${song.name}") }
}

/**
 * Clip comes before background so the fill follows the rounded corners. Clickable comes before
 * padding so the padded area is tappable too.
 */
@Composable
internal fun Tile(title: String, note: String, open: () -> Unit, modifier: Modifier = Modifier) = Column(
    modifier.clip(soft).background(Color(0xFFFCE8EE)).clickable(onClick = open).padding(16.dp),
) {
    Text(title, fontWeight = FontWeight.Bold)
    Text(note, color = muted, fontSize = 12.sp)
}

/** An album, artist or playlist card as a row. */
@Composable
internal fun CatalogRow(card: CatalogCard, open: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = open),
    horizontalArrangement = gap,
    verticalAlignment = Alignment.CenterVertically,
) {
    // Cover takes a Song, so the card is wrapped in one with a blank artist; only the id, name and
    // art carry over.
    Cover(Song(card.id, card.name, "", card.art), Modifier.size(56.dp).clip(soft))
    Column(Modifier.weight(1f)) {
        Text(card.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
        // dropLast(1) turns the plural kind into a singular, and blank parts are dropped so no
        // stray separator shows. For example, kind "albums" with note "12 songs" gives "album · 12
        // songs", and "artists" with a blank note gives "artist".
        Text(listOf(card.kind.dropLast(1), card.note).filter { it.isNotBlank() }.joinToString(" · "), color = muted, fontSize = 12.sp)
    }
}

/** A titled row of song cards; a tap plays the row from that card. */
@Composable
internal fun Shelf(title: String, songs: List<Song>, play: (List<Song>, Int) -> Unit, more: (Song) -> Unit) = Column(verticalArrangement = gap) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { Heading(title) }
        // Play all passes the whole shelf with start index 0; it is hidden when the shelf is
        // empty.
        if (songs.isNotEmpty()) TextButton(onClick = ShelfPlayAction(play, songs, 0)) { Text("Play all") }
    }
    val content = ShelfItemContent(songs, play, songs, more)
    LazyRow(horizontalArrangement = gap) {
        // Keys join position and id, so a song that appears twice in one shelf still gets two
        // distinct keys, which LazyRow requires.
        items(songs.size, key = ShelfItemKey({ i, song -> "$i-${song.id}" }, songs), contentType = ShelfItemContentType(songs)) { i ->
            with(content) { invoke(i) }
        }
    }
}

/** A shelf while it loads, once it has failed or come back empty, and with its songs. */
@Composable
private fun HomeShelf(title: String, songs: List<Song>?, play: (List<Song>, Int) -> Unit, more: (Song) -> Unit, retry: () -> Unit) =
    if (!songs.isNullOrEmpty()) Shelf(title, songs, play, more) else Column {
        Heading(title)
        // Null means the load has not finished yet. An empty list means it finished with nothing,
        // so only that case offers Retry.
        if (songs == null) Text("Loading…", color = muted) else Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Nothing to show right now.", color = muted)
            TextButton(onClick = retry) { Text("Retry") }
        }
    }

/** The daily search topics of Home: the day of the year picks one. */
private val topics = listOf("Bollywood hits", "Indie India", "Chill pop", "Lofi beats", "Dance hits", "Acoustic love", "Retro classics")

@Composable
internal fun Home(play: (List<Song>, Int) -> Unit, more: (Song) -> Unit) {
    val collection = Store.collection
    val date = LocalDate.now()
    // Counts retries; bumping it restarts the loading effect and also shifts the fallback topic
    // below.
    val attempt = remember { mutableIntStateOf(0) }
    val trending = remember { mutableStateOf<List<Song>?>(null) }
    val first = remember { mutableStateOf<List<Song>?>(null) }
    val library = remember { mutableStateOf<List<Song>?>(null) }
    // The song of the first history entry seeds the personal shelves; with no history it is null.
    val seed = collection.history.firstOrNull()?.song
    // The key changes when the day, the signed-in email, the liked ids or the history ids and
    // kinds change, and any change reloads every shelf.
    val key = HomeKey(date, Store.email, collection.likes.map { it.id }, collection.history.map { it.song.id to it.kind })
    // A restart cancels the three loads still running. The old shelf values are not reset to null,
    // so earlier songs stay on screen until new ones arrive.
    LaunchedEffect(key, attempt.intValue) {
        // A failed trends call becomes an empty list, which shows Retry instead of staying on
        // "Loading…".
        launch { trending.value = runCatching { Catalog.trends() }.getOrDefault(emptyList()) }
        launch { first.value = loadFirstSongs(seed, topics, date, attempt) }
        launch { library.value = loadLibrarySongs(collection, seed, topics, date, attempt) }
    }
    // Retry is shared by all three shelves and reloads all of them together.
    val retry: () -> Unit = { attempt.intValue++ }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        item { HomeShelf("Trending today", trending.value, play, more, retry) }
        // Without a seed, the title is a topic picked by (day of year + retries) mod 7, which
        // matches the seven topics. Day 45 with no retries gives 3, "Lofi beats"; one retry gives
        // 4, "Dance hits".
        item { HomeShelf(seed?.let { "Because you played ${it.name}" } ?: topics[(date.dayOfYear + attempt.intValue) % 7], first.value, play, more, retry) }
        item { HomeShelf("For your library", library.value, play, more, retry) }
    }
}

@Composable
internal fun Search(play: (List<Song>, Int) -> Unit, more: (Song) -> Unit, open: (CatalogCard) -> Unit) {
    val query = remember { mutableStateOf("") }
    // Recent queries are read from the "queries" pref once per composition, as a JSON array string
    // that defaults to "[]".
    val recents = remember {
        mutableStateOf(JSONArray(Store.prefs.getString("queries", "[]")).let { a -> (0 until a.length()).map(a::getString) })
    }
    val songs = remember { mutableStateOf(emptyList<Song>()) }
    val cards = remember { mutableStateOf(emptyList<CatalogCard>()) }
    val status = remember { mutableStateOf("") }
    // Each keystroke changes the key, so only the search for the latest text completes.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // Old results are cleared first, so a blank query leaves both lists empty.
        songs.value = emptyList()
        cards.value = emptyList()
        // Typing restarts this effect, which cancels the search still running.
        if (q.isEmpty()) return@LaunchedEffect
        status.value = "Searching…"
        runCatching {
            // The song search and the three card searches run in parallel inside one scope. If any
            // of them fails, the others are cancelled and the whole result goes to onFailure, so
            // partial results never show.
            coroutineScope {
                val found = async { Catalog.search(q) }
                val kinds = listOf("albums", "artists", "playlists").map { kind -> async { Catalog.cards(kind, q) } }
                found.await() to kinds.awaitAll().flatten()
            }
        }.onSuccess { (s, c) ->
            songs.value = s
            cards.value = c
            // The count covers songs only. Three songs and two cards gives "3 songs for “q”"; the
            // test helper search waits for this "songs for" text.
            status.value = if (s.isEmpty() && c.isEmpty()) "Nothing found for “$q”." else "${s.size} songs for “$q”"
        }.onFailure { status.value = it.message ?: "Search failed." }
    }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = gap) {
        item {
            OutlinedTextField(
                query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("Songs, albums, artists, playlists") },
            )
        }
        // A blank query shows browsing and recent searches; any other text shows status, songs and
        // then cards.
        if (query.value.isBlank()) {
            item { BrowseMusicItem(query, recents) }
            val r = recents.value
            items(r.size, SearchRecentsKey({ "recent-$it" }, r), SearchRecentsContentType(SearchRecentsNullContentType, r)) {
                SearchRecentItemContent(r, it, query)
            }
        } else {
            item { SearchStatusItem(status) }
            val s = songs.value
            // Song keys include the position, so repeated ids in a result stay unique.
            items(s.size, SearchSongsKey({ i, song -> "song-$i-${song.id}" }, s), SearchSongsNullContentType(s)) {
                SearchSongItemContent(s, it, query, play, more, recents, songs)
            }
            val c = cards.value
            if (c.isNotEmpty()) item { Heading("Albums, artists and playlists") }
            // Cards are keyed by kind and id, since an album and an artist may share an id.
            items(c.size, SearchCatalogKey({ "${it.kind}-${it.id}" }, c), SearchCatalogContentType(SearchCatalogNullContentType, c)) {
                SearchCatalogItemContent(c, it, open)
            }
        }
    }
}

/** Tracks of a list, keyed and typed by position. */
private fun LazyListScope.indexedTracks(tracks: List<Song>, row: @Composable LazyItemScope.(Int) -> Unit) =
    items(tracks.size, IndexedItemKey(tracks) { i, song -> "$i-${song.id}" }, IndexedItemContentType(tracks)) { row(it) }

@Composable
internal fun CatalogPage(
    card: CatalogCard,
    play: (List<Song>, Int) -> Unit,
    more: (Song) -> Unit,
    back: () -> Unit,
    open: (CatalogCard) -> Unit,
    share: () -> Unit,
    task: (suspend () -> Unit) -> Unit,
) {
    val tracks = remember { mutableStateOf(emptyList<Song>()) }
    val albums = remember { mutableStateOf(emptyList<CatalogCard>()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val morePages = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // Pages are numbered from 1. Raising page or retry reruns the effect, which appends rather
    // than replaces.
    val page = remember { mutableIntStateOf(1) }
    // loading and error are reset at the start of every run, so a retry clears the last message.
    LaunchedEffect(page.intValue, retry.intValue) {
        loading.value = true
        error.value = ""
        runCatching { Catalog.tracks(card, page.intValue) }.onSuccess { found ->
            val fresh = found.filter { song -> tracks.value.none { it.id == song.id } }
            // Only ids not already shown are appended. With a and b shown and a page of b and c,
            // the list becomes a, b, c and morePages stays true.
            tracks.value = tracks.value + fresh
            // An album comes whole; other kinds page until a page brings nothing new.
            morePages.value = card.kind != "albums" && fresh.isNotEmpty()
        }.onFailure { error.value = it.message ?: "Could not load tracks." }
        // Runs after success and failure alike, so the loading state always ends.
        loading.value = false
    }
    // Only artist pages fetch releases, once per card id; a failure leaves the row hidden.
    if (card.kind == "artists") LaunchedEffect(card.id) {
        albums.value = runCatching { Catalog.releases(card.id) }.getOrDefault(emptyList())
    }
    // A save matches on both id and kind, like the catalog keys above.
    val saved = Store.collection.catalog.any { it.id == card.id && it.kind == card.kind }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = gap) {
        item { CatalogBackButton(back)(this) }
        item { CatalogCardSection(card, task, share, saved, tracks, play)(this) }
        // The tracks snapshot taken here is what the rows index into during this composition.
        val shown = tracks.value
        indexedTracks(shown) { CatalogPageItem(shown, play, more, tracks)(this, it) }
        item { TracksStatusItem(loading, error, morePages, tracks, retry, page)(this) }
        if (albums.value.isNotEmpty()) item { AlbumsRowItem(albums, open)(this) }
    }
}

/** A playlist name field with its button; names follow Store.list's rule of 1 to 100 characters. */
@Composable
internal fun NameField(label: String, task: (suspend () -> Unit) -> Unit, save: suspend (String) -> Unit) {
    val name = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Playlist name") })
        // The button is enabled only for 1 to 100 characters after trimming. The field clears
        // before the save runs, and the trimmed value is captured first, so "  Road trip " saves
        // "Road trip".
        TextButton(enabled = name.value.trim().length in 1..100, onClick = {
            val value = name.value.trim()
            name.value = ""
            task { save(value) }
        }) { Text(label) }
    }
}

@Composable
internal fun LibraryScreen(
    play: (List<Song>, Int) -> Unit,
    more: (Song) -> Unit,
    task: (suspend () -> Unit) -> Unit,
    open: (CatalogCard) -> Unit,
) {
    // The open playlist's id, or blank for the overview.
    val section = remember { mutableStateOf("") }
    val collection = Store.collection
    // Null when the section is blank or names a list that no longer exists, as after a delete;
    // both cases show the overview.
    val list = collection.lists.firstOrNull { it.id == section.value }
    // The tracks the rows play from: the open playlist's, or the liked songs.
    val shown = remember(list, collection.likes) { mutableStateOf(list?.tracks ?: collection.likes) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = gap) {
        if (list != null) {
            item { TextButton(onClick = { section.value = "" }) { Text("← Library") } }
            item { Heading(list.name) }
            item { NameField("Rename", task) { storeList(it, list) } }
            item {
                Row(horizontalArrangement = gap) {
                    // Play is disabled while the list is empty, so play never gets an empty queue
                    // from here.
                    Button(onClick = { play(list.tracks, 0) }, enabled = list.tracks.isNotEmpty()) { Text("Play") }
                    TextButton(onClick = { task { deleteMixList(list, section) } }) { Text("Delete playlist") }
                }
            }
            if (list.tracks.isEmpty()) item { Text("No tracks yet: add songs from a song's menu.", color = muted) }
            indexedTracks(list.tracks) { i ->
                val song = list.tracks[i]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Track(song, PlayTrackAction(shown, i, play), MoreSongAction(song, more)) }
                    // The first track cannot move up, so its Up is disabled.
                    TextButton(onClick = { task { moveTrackUp(list, song) } }, enabled = i > 0) { Text("Up") }
                    TextButton(onClick = { task { removeTrack(list, song) } }) { Text("Remove") }
                }
            }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { Heading("Your library") }
                    TextButton(onClick = { task { Store.sync() } }) { Text("Sync") }
                }
            }
            item { Label("Liked songs") }
            if (collection.likes.isEmpty()) item { Text("Songs you like show here.", color = muted) }
            indexedTracks(collection.likes) { i ->
                Track(collection.likes[i], PlayTrackAction(shown, i, play), MoreSongAction(collection.likes[i], more))
            }
            item { Label("Playlists") }
            item { NameField("Create", task) { storeList(it, null) } }
            // Playlists are keyed by id, so rows keep their identity across renames and reorders.
            items(collection.lists.size, { collection.lists[it].id }) { i ->
                val mix = collection.lists[i]
                // Tapping sets section to this id; on the next composition list resolves and the
                // whole column switches to the playlist view.
                Column(Modifier.fillMaxWidth().clickable { section.value = mix.id }.padding(vertical = 6.dp)) {
                    Text(mix.name, fontWeight = FontWeight.Bold)
                    Text("${mix.tracks.size} tracks", color = muted, fontSize = 12.sp)
                }
            }
            item { Label("Saved") }
            val cards = collection.catalog
            if (cards.isEmpty()) item { Text("Albums, artists and playlists you save show here.", color = muted) }
            items(cards.size, AlbumItemKey(cards) { "${it.kind}-${it.id}" }, AlbumItemContentType(cards, CatalogItemsNullContentType)) {
                CatalogRow(cards[it], OpenCardAction(open, cards[it]))
            }
            item { Label("Downloads") }
            val downloads = Offline.songs
            if (downloads.isEmpty()) item { Text("Downloaded songs play without a connection.", color = muted) }
            // The "download-" prefix keeps these keys apart from the other sections in the same
            // column.
            items(downloads.size, { "download-${downloads[it].id}" }) { i ->
                Track(downloads[i], ShelfPlayAction(play, downloads, i), ShelfMoreAction(more, downloads[i]))
            }
        }
    }
}

@Composable
internal fun Settings(login: () -> Unit, task: (suspend () -> Unit) -> Unit) {
    // Each control starts from its pref or its default: 320 kbps, 100 % boost, autoplay on and 0
    // dB for every band.
    val prefs = Store.prefs
    val quality = remember { mutableIntStateOf(prefs.getInt("quality", 320)) }
    // Boost is stored as an integer percent but edited as a float.
    val boost = remember { mutableFloatStateOf(prefs.getInt("boost", 100).toFloat()) }
    val autoplay = remember { mutableStateOf(prefs.getBoolean("autoplay", true)) }
    // One state per entry of frequencies, stored under "eq0", "eq1" and so on by position.
    val bands = remember { frequencies.indices.map { mutableFloatStateOf(prefs.getInt("eq$it", 0).toFloat()) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = gap) {
        Heading("Settings")
        Label("Account")
        if (Store.email.isEmpty()) {
            Text("Sign in to keep your library in sync.", color = muted)
            Button(onClick = login) { Text("Sign in with Google") }
        } else {
            Text("Signed in as ${Store.email}")
            TextButton(onClick = { task { logoutFromSettings() } }) { Text("Sign out") }
        }
        Label("Stream quality")
        Row(horizontalArrangement = gap) {
            listOf(96, 160, 320).forEach { rate ->
                FilterChip(quality.intValue == rate, {
                    quality.intValue = rate
                    // apply() writes in the background; the chip reads its own state, not the
                    // pref.
                    prefs.edit().putInt("quality", rate).apply()
                }, { Text("$rate kbps") })
            }
        }
        Label("Boost · ${boost.floatValue.roundToInt()}%")
        // Boost is written only when a drag ends, rounded, so 149.6 is saved as 150; the range
        // keeps it between 100 and 200.
        Slider(boost.floatValue, { boost.floatValue = it }, valueRange = 100f..200f, onValueChangeFinished = {
            prefs.edit().putInt("boost", boost.floatValue.roundToInt()).apply()
        })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Autoplay similar songs", Modifier.weight(1f))
            Switch(autoplay.value, {
                autoplay.value = it
                prefs.edit().putBoolean("autoplay", it).apply()
            })
        }
        Label("Equalizer")
        frequencies.forEachIndexed { band, hz ->
            Text("${if (hz >= 1000) "${hz / 1000} kHz" else "$hz Hz"} · ${bands[band].floatValue.roundToInt()} dB", fontSize = 13.sp)
            // From -12 to 12, 23 steps give 25 stops, one per whole dB, so the rounded value saved
            // matches a stop.
            Slider(bands[band].floatValue, { bands[band].floatValue = it }, valueRange = -12f..12f, steps = 23, onValueChangeFinished = {
                prefs.edit().putInt("eq$band", bands[band].floatValue.roundToInt()).apply()
            })
        }
    }
}
