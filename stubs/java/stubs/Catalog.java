// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. This file: the fictional catalog and the read-only hosts
// music-api.example, lrclib.net and trends-db.example, answered from the data file.
package stubs;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import stubs.Http.Req;
import stubs.Http.Res;

/**
 * Loads artists, albums, songs and playlists from a JSON data file, rejecting bad ids, duplicates
 * and references to unknown entries, then answers music-api.example, lrclib.net and
 * trends-db.example from that in-memory catalog; trending totals add each song's "play" listens
 * recorded by Backend to its stored plays count.
 */
final class Catalog {
    /** An album (refs = artist ids), an artist (no refs, no year) or a playlist (refs = song ids). */
    record Item(String kind, String id, String name, Integer year, List<String> refs) {}

    record Song(int number, String id, String name, List<String> artists, String album, List<String> tags,
                long plays, String lyrics, boolean instrumental, String codec) {
        boolean hasText() { return instrumental || lyrics != null && !lyrics.isBlank(); }
    }

    private static final String BASE = "https://music-api.example";
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+"), RANGE = Pattern.compile("bytes=(\\d{0,9})-(\\d{0,9})(,.*)?");
    private final Map<String, Map<String, Item>> items = new HashMap<>(); // kind -> id -> item
    private final Map<String, Song> songs = new LinkedHashMap<>();

    static Catalog load(Path file) throws IOException {
        Map<?, ?> d = (Map<?, ?>) Json.parse(Files.readString(file));
        Catalog c = new Catalog();
        for (String kind : List.of("artists", "albums", "songs", "playlists")) {
            Map<String, Item> byId = new LinkedHashMap<>();
            if (!kind.equals("songs")) c.items.put(kind, byId);
            for (Object o : (List<?>) d.get(kind)) {
                Map<?, ?> m = (Map<?, ?>) o;
                String id = String.valueOf(m.get("id")), name = (String) m.get("name");
                if (!ID.matcher(id).matches() || name == null || byId.containsKey(id) || c.songs.containsKey(id))
                    throw new IllegalStateException("bad or duplicate " + kind + " entry " + m);
                if (!kind.equals("songs")) {
                    boolean album = kind.equals("albums");
                    Object year = m.get("year");
                    byId.put(id, new Item(kind, id, name, year == null ? null : ((Number) year).intValue(),
                            refs(m.get(album ? "artists" : "songs"), album ? c.items.get("artists") : c.songs)));
                } else {
                    String al = String.valueOf(m.get("album"));
                    refs(List.of(al), c.items.get("albums"));
                    c.songs.put(id, new Song(c.songs.size() + 1, id, name, refs(m.get("artists"), c.items.get("artists")), al,
                            refs(m.get("tags"), null), ((Number) m.get("plays")).longValue(), (String) m.get("lyrics"), Boolean.TRUE.equals(m.get("instrumental")),
                            String.valueOf(m.get("codec"))));
                }
            }
        }
        return c;
    }

    private static List<String> refs(Object list, Map<String, ?> known) {
        List<String> ids = list == null ? List.of() : ((List<?>) list).stream().map(String::valueOf).collect(Collectors.toList());
        for (String id : ids) if (known != null && !known.containsKey(id)) throw new IllegalStateException("unknown id " + id);
        return ids;
    }

    // ---------------------------------------------------------------- helpers

    static List<String> words(String s) {
        return s == null ? List.of() : Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    private List<String> names(List<String> artistIds) { return artistIds.stream().map(a -> items.get("artists").get(a).name()).collect(Collectors.toList()); }

    private Item album(Song s) { return items.get("albums").get(s.album()); }

    private Set<String> songWords(Song s) {
        Set<String> w = new HashSet<>(words(s.name() + " " + album(s).name() + " " + String.join(" ", names(s.artists()))));
        s.tags().forEach(t -> w.addAll(words(t)));
        return w;
    }

    private List<Song> songsOf(Item it) {
        if (it.kind().equals("playlists")) return it.refs().stream().map(songs::get).collect(Collectors.toList());
        return songs.values().stream().filter(s -> it.kind().equals("albums") ? s.album().equals(it.id()) : s.artists().contains(it.id())).collect(Collectors.toList());
    }

    private Set<String> cardWords(Item it) {
        Set<String> w = new HashSet<>(words(it.name()));
        if (it.kind().equals("albums")) names(it.refs()).forEach(n -> w.addAll(words(n)));
        songsOf(it).forEach(s -> s.tags().forEach(t -> w.addAll(words(t))));
        return w;
    }

    /** Items sharing at least one word with the query: score (words found) desc, plays desc, id. */
    private static <T> List<T> ranked(Collection<T> all, String query, Function<T, Set<String>> hay, ToLongFunction<T> plays, Function<T, String> id) {
        Set<String> q = new HashSet<>(words(query));
        Map<T, Long> score = new HashMap<>();
        for (T t : all) {
            Set<String> h = hay.apply(t);
            long n = q.stream().filter(h::contains).count();
            if (n > 0) score.put(t, n);
        }
        List<T> hits = new ArrayList<>(score.keySet());
        hits.sort(Comparator.<T>comparingLong(t -> -score.get(t)).thenComparingLong(t -> -plays.applyAsLong(t)).thenComparing(id));
        return hits;
    }

    private static <T> List<T> page(List<T> all, long from, int size) {
        int start = (int) Math.min(all.size(), Math.max(0, from));
        return new ArrayList<>(all.subList(start, (int) Math.min(all.size(), (long) start + Math.max(0, size))));
    }

    private static Map<String, Object> entry(String quality, String url) { return Json.obj("quality", quality, "url", url); }

    private static final Comparator<Song> BY_PLAYS = Comparator.comparingLong((Song s) -> -s.plays()).thenComparing(Song::id);

    private Map<String, Object> songJson(Song s) {
        List<Object> urls = new ArrayList<>();
        for (int rate : new int[] {96, 160, 320}) urls.add(entry(rate + "kbps", BASE + "/audio/" + s.id() + "/" + rate + ".wav"));
        return Json.obj("id", s.id(), "name", s.name(), "type", "song", "year", album(s).year(),
                "artists", Json.obj("primary", s.artists().stream().map(a -> Json.obj("id", a, "name", items.get("artists").get(a).name())).collect(Collectors.toList())),
                "album", Json.obj("id", s.album(), "name", album(s).name()),
                "image", List.of(entry("50x50", BASE + "/cover/" + s.id() + ".png?size=50"), entry("500x500", BASE + "/cover/" + s.id() + ".png")),
                "downloadUrl", urls);
    }

    private List<Object> songJson(List<Song> list) { return list.stream().map(this::songJson).collect(Collectors.toList()); }

    private Map<String, Object> card(Item it) {
        Map<String, Object> c = Json.obj("id", it.id(), "name", it.name());
        if (it.year() != null) c.put("year", it.year());
        c.put("image", List.of(entry("500x500", BASE + "/cover/" + it.id() + ".png")));
        return c;
    }

    private List<Object> cards(List<Item> list) { return list.stream().map(this::card).collect(Collectors.toList()); }

    // ---------------------------------------------------------------- music-api.example

    Res musicApi(Req r) {
        if (!r.get()) return Res.error(405, "method_not_allowed", r.method + " is not supported here");
        int n = r.segments.size();
        String a = r.seg(0), b = r.seg(1), c = r.seg(2);
        if (a.equals("api") && b.equals("search") && n == 3) return search(r, c, Math.max(1, r.qi("limit", 10)));
        if (a.equals("api") && b.equals("albums") && n == 2) return collection(items.get("albums").get(r.q("id", "")), 0, Integer.MAX_VALUE);
        if (a.equals("api") && b.equals("playlists") && n == 2) {
            int limit = Math.max(1, r.qi("limit", 10));
            return collection(items.get("playlists").get(r.q("id", "")), (Math.max(1, r.qi("page", 1)) - 1L) * limit, limit);
        }
        if (a.equals("api") && b.equals("artists") && n == 4) return artist(r, items.get("artists").get(c), r.seg(3));
        Song s = songs.get(a.equals("api") && b.equals("songs") ? c : b);
        if (a.equals("api") && b.equals("songs") && n == 3)
            return s == null ? Res.error(404, "not_found", "no song " + c) : Res.ok(Json.obj("data", List.of(songJson(s))));
        if (a.equals("api") && b.equals("songs") && n == 4 && r.seg(3).equals("suggestions")) return suggestions(s, r.qi("limit", 10));
        if (a.equals("audio") && n == 3 && c.matches("\\d{1,4}\\.wav") && s != null)
            return audio(r, Media.wav(s.id(), Integer.parseInt(c.substring(0, c.length() - 4)), s.codec().equals("mulaw")));
        if (a.equals("cover") && n == 2 && b.endsWith(".png") && ID.matcher(b.substring(0, b.length() - 4)).matches())
            return new Res(200, "image/png", Media.png(b.substring(0, b.length() - 4), Math.max(1, Math.min(512, r.qi("size", 64)))));
        return Res.notFound(r);
    }

    private Res search(Req r, String kind, int limit) {
        String query = r.q("query", "");
        if (kind.equals("songs")) {
            List<Song> hits = ranked(songs.values(), query, this::songWords, Song::plays, Song::id);
            long start = (Math.max(1, r.qi("page", 1)) - 1L) * limit;
            return Res.ok(Json.obj("data", Json.obj("total", hits.size(), "start", start, "results", songJson(page(hits, start, limit)))));
        }
        if (!List.of("albums", "artists", "playlists").contains(kind)) return Res.notFound(r);
        List<Item> hits = ranked(items.get(kind).values(), query, this::cardWords, it -> songsOf(it).stream().mapToLong(Song::plays).sum(), Item::id);
        return Res.ok(Json.obj("data", Json.obj("total", hits.size(), "results", cards(page(hits, 0, limit)))));
    }

    /** An album with all its songs, or a playlist with one page of songs. */
    private Res collection(Item it, long from, int size) {
        if (it == null) return Res.error(404, "not_found", "no such album or playlist");
        Map<String, Object> d = card(it);
        List<Song> list = songsOf(it);
        if (it.kind().equals("albums")) d.put("artists", Json.obj("primary", cards(it.refs().stream().map(items.get("artists")::get).collect(Collectors.toList()))));
        d.put("songCount", list.size());
        d.put("songs", songJson(page(list, from, size)));
        return Res.ok(Json.obj("data", d));
    }

    private Res artist(Req r, Item artist, String what) {
        if (artist == null) return Res.error(404, "not_found", "no such artist");
        long from = Math.max(0, r.qi("page", 0)) * 10L;
        if (what.equals("songs")) {
            List<Song> list = songsOf(artist);
            list.sort(BY_PLAYS);
            return Res.ok(Json.obj("data", Json.obj("total", list.size(), "songs", songJson(page(list, from, 10)))));
        }
        if (!what.equals("albums")) return Res.notFound(r);
        List<Item> list = items.get("albums").values().stream().filter(al -> al.refs().contains(artist.id()))
                .sorted(Comparator.comparingInt((Item al) -> -al.year()).thenComparing(Item::id)).collect(Collectors.toList());
        return Res.ok(Json.obj("data", Json.obj("total", list.size(), "albums", cards(page(list, from, 10)))));
    }

    private Res suggestions(Song s, int limit) {
        if (s == null) return Res.error(404, "not_found", "no such song");
        return Res.ok(Json.obj("data", songJson(songs.values().stream().filter(o -> o != s && (o.album().equals(s.album())
                        || o.artists().stream().anyMatch(s.artists()::contains) || o.tags().stream().anyMatch(s.tags()::contains)))
                .sorted(BY_PLAYS).limit(Math.max(0, limit)).collect(Collectors.toList()))));
    }

    /** The whole file, or the first range of a "Range: bytes=a-b" / "a-" / "-n" header (206). */
    private static Res audio(Req r, byte[] all) {
        int len = all.length;
        Matcher m = RANGE.matcher(Objects.toString(r.header("Range"), "").replace(" ", ""));
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) return new Res(200, "audio/wav", all).header("Accept-Ranges", "bytes");
        int start, end = len - 1;
        if (m.group(1).isEmpty()) start = Integer.parseInt(m.group(2)) == 0 ? len : Math.max(0, len - Integer.parseInt(m.group(2)));
        else {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
        }
        if (start >= len || end < start)
            return Res.error(416, "range_not_satisfiable", "file has " + len + " bytes").header("Content-Range", "bytes */" + len);
        return new Res(206, "audio/wav", Arrays.copyOfRange(all, start, end + 1)).header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + start + "-" + end + "/" + len);
    }

    // ---------------------------------------------------------------- lrclib.net

    private Map<String, Object> lyricsJson(Song s) {
        // A record from the real lrclib.net also carries duration and syncedLyrics fields; this
        // stub sends neither of them and serves plain lyrics only, so a client that reads synced
        // lyrics or duration finds those fields missing.
        return Json.obj("id", s.number(), "trackName", s.name(), "artistName", String.join(", ", names(s.artists())),
                "albumName", album(s).name(), "instrumental", s.instrumental(), "plainLyrics", s.instrumental() ? null : s.lyrics());
    }

    Res lrclib(Req r) {
        if (!r.get()) return Res.error(405, "method_not_allowed", r.method + " is not supported here");
        String track = r.q("track_name", "").trim(), artist = r.q("artist_name", "").trim();
        if (r.is("api", "get"))
            return songs.values().stream().filter(s -> s.hasText() && s.name().trim().equalsIgnoreCase(track)
                            && (artist.isEmpty() || names(s.artists()).stream().anyMatch(artist::equalsIgnoreCase)))
                    .sorted(BY_PLAYS).findFirst().map(s -> Res.ok(lyricsJson(s)))
                    .orElseGet(() -> Res.json(404, Json.obj("code", 404, "name", "TrackNotFound", "message", "Failed to find specified track")));
        if (!r.is("api", "search")) return Res.notFound(r);
        List<String> tw = words(track), aw = words(artist), qw = words(r.q("q", ""));
        if (tw.isEmpty() && aw.isEmpty() && qw.isEmpty()) return Res.ok(List.of());
        return Res.ok(songs.values().stream().filter(s -> s.hasText() && words(s.name()).containsAll(tw) && songWords(s).containsAll(qw)
                        && (aw.isEmpty() || names(s.artists()).stream().anyMatch(n -> words(n).containsAll(aw))))
                .sorted(BY_PLAYS).limit(20).map(this::lyricsJson).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- trends-db.example

    Res trends(Req r) {
        if (!r.is("rest", "v1", "rpc", "trending_today")) return Res.notFound(r);
        if (!r.get() && !r.method.equals("POST")) return Res.error(405, "method_not_allowed", "use GET or POST");
        if (!r.hasApiKey()) return Res.error(401, "unauthorized", "missing apikey header");
        Map<String, Long> listened = Backend.playCounts();
        ToLongFunction<Song> total = s -> s.plays() + listened.getOrDefault(s.id(), 0L);
        return Res.ok(songs.values().stream().sorted(Comparator.comparingLong((Song s) -> -total.applyAsLong(s)).thenComparing(Song::id))
                .limit(20).map(s -> Json.obj("song_id", s.id(), "plays", total.applyAsLong(s))).collect(Collectors.toList()));
    }
}
