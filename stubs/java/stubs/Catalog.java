// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. This file: the fictional catalog and the read-only hosts
// music-api.example, lrclib.net and trends-db.example, all answered from the data file.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import stubs.Http.Req;
import stubs.Http.Res;

final class Catalog {
    record Artist(String id, String name) {}
    record Album(String id, String name, int year, List<String> artists) {}
    record Playlist(String id, String name, int year, List<String> songs) {}
    record Song(int number, String id, String name, List<String> artists, String album, List<String> tags,
                long plays, String lyrics, boolean instrumental) {
        boolean hasText() { return instrumental || lyrics != null && !lyrics.isBlank(); }
    }

    static final String BASE = "https://music-api.example";
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+"), RANGE = Pattern.compile("(\\d*)-(\\d*)");
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    final Map<String, Song> songs = new LinkedHashMap<>();

    // ---------------------------------------------------------------- loading

    static Catalog load(Path file) throws IOException {
        Map<?, ?> d = (Map<?, ?>) Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        Catalog c = new Catalog();
        for (Map<?, ?> m : list(d, "artists")) put(c.artists, new Artist(id(m), str(m, "name")));
        for (Map<?, ?> m : list(d, "albums")) put(c.albums, new Album(id(m), str(m, "name"), num(m, "year"), refs(m, "artists", c.artists)));
        for (Map<?, ?> m : list(d, "songs")) {
            String album = str(m, "album");
            if (!c.albums.containsKey(album)) throw new IllegalStateException("unknown album " + album);
            put(c.songs, new Song(c.songs.size() + 1, id(m), str(m, "name"), refs(m, "artists", c.artists), album,
                    strings(m.get("tags")), num(m, "plays"), (String) m.get("lyrics"), Boolean.TRUE.equals(m.get("instrumental"))));
        }
        for (Map<?, ?> m : list(d, "playlists")) put(c.playlists, new Playlist(id(m), str(m, "name"), num(m, "year"), refs(m, "songs", c.songs)));
        return c;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> list(Map<?, ?> m, String key) { return (List<Map<?, ?>>) m.get(key); }

    private static String str(Map<?, ?> m, String key) {
        if (!(m.get(key) instanceof String)) throw new IllegalStateException("missing " + key + " in " + m);
        return (String) m.get(key);
    }

    private static String id(Map<?, ?> m) {
        String id = str(m, "id");
        if (!ID.matcher(id).matches()) throw new IllegalStateException("bad id " + id);
        return id;
    }

    private static int num(Map<?, ?> m, String key) { return ((Number) m.get(key)).intValue(); }

    private static List<String> strings(Object o) { return o == null ? List.of() : ((List<?>) o).stream().map(String::valueOf).collect(Collectors.toList()); }

    private static List<String> refs(Map<?, ?> m, String key, Map<String, ?> known) {
        List<String> ids = strings(m.get(key));
        for (String id : ids) if (!known.containsKey(id)) throw new IllegalStateException("unknown " + key + " id " + id);
        return ids;
    }

    private static <T> void put(Map<String, T> map, T value) {
        String id = value instanceof Artist ? ((Artist) value).id() : value instanceof Album ? ((Album) value).id()
                : value instanceof Playlist ? ((Playlist) value).id() : ((Song) value).id();
        if (map.put(id, value) != null) throw new IllegalStateException("duplicate id " + id);
    }

    // ---------------------------------------------------------------- shared helpers

    static List<String> words(String s) {
        if (s == null) return List.of();
        return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    private List<String> artistNames(List<String> ids) { return ids.stream().map(a -> artists.get(a).name()).collect(Collectors.toList()); }

    private Set<String> songWords(Song s) {
        Set<String> w = new HashSet<>(words(s.name()));
        artistNames(s.artists()).forEach(n -> w.addAll(words(n)));
        w.addAll(words(albums.get(s.album()).name()));
        s.tags().forEach(t -> w.addAll(words(t)));
        return w;
    }

    /** Songs of an album, artist or playlist, in data order (playlist order for playlists). */
    private List<Song> songsOf(Object item) {
        if (item instanceof Playlist) return ((Playlist) item).songs().stream().map(songs::get).collect(Collectors.toList());
        return songs.values().stream().filter(s -> item instanceof Album ? s.album().equals(((Album) item).id())
                : s.artists().contains(((Artist) item).id())).collect(Collectors.toList());
    }

    private Set<String> cardWords(Object item) {
        Set<String> w = new HashSet<>();
        if (item instanceof Album) {
            w.addAll(words(((Album) item).name()));
            artistNames(((Album) item).artists()).forEach(n -> w.addAll(words(n)));
        } else w.addAll(words(item instanceof Artist ? ((Artist) item).name() : ((Playlist) item).name()));
        songsOf(item).forEach(s -> s.tags().forEach(t -> w.addAll(words(t))));
        return w;
    }

    /** Items with at least one query word in their haystack: score desc, plays desc, id. */
    private static <T> List<T> ranked(Collection<T> items, String query, Function<T, Set<String>> hay, ToLongFunction<T> plays, Function<T, String> id) {
        Set<String> q = new LinkedHashSet<>(words(query));
        Map<String, Integer> score = new HashMap<>();
        List<T> hits = new ArrayList<>();
        for (T t : items) {
            Set<String> h = hay.apply(t);
            int sc = (int) q.stream().filter(h::contains).count();
            if (sc > 0) { score.put(id.apply(t), sc); hits.add(t); }
        }
        hits.sort(Comparator.<T>comparingInt(t -> -score.get(id.apply(t))).thenComparingLong(t -> -plays.applyAsLong(t)).thenComparing(id));
        return hits;
    }

    private static <T> List<T> page(List<T> all, long from, int size) {
        int start = (int) Math.min(all.size(), Math.max(0L, from)), end = (int) Math.min(all.size(), (long) start + Math.max(0, size));
        return new ArrayList<>(all.subList(start, end));
    }

    private static Map<String, Object> image(String quality, String url) { return Json.obj("quality", quality, "url", url); }

    Map<String, Object> songJson(Song s) {
        Album al = albums.get(s.album());
        List<Object> primary = s.artists().stream().map(a -> Json.obj("id", a, "name", artists.get(a).name())).collect(Collectors.toList());
        List<Object> urls = new ArrayList<>();
        for (int rate : new int[] {96, 160, 320}) urls.add(image(rate + "kbps", BASE + "/audio/" + s.id() + "/" + rate + ".wav"));
        return Json.obj("id", s.id(), "name", s.name(), "type", "song", "year", al.year(),
                "artists", Json.obj("primary", primary), "album", Json.obj("id", al.id(), "name", al.name()),
                "image", List.of(image("50x50", BASE + "/cover/" + s.id() + ".png?size=50"), image("500x500", BASE + "/cover/" + s.id() + ".png")),
                "downloadUrl", urls);
    }

    private List<Object> songJson(List<Song> list) { return list.stream().map(this::songJson).collect(Collectors.toList()); }

    Map<String, Object> card(Object item) {
        Map<String, Object> c;
        if (item instanceof Album) c = Json.obj("id", ((Album) item).id(), "name", ((Album) item).name(), "year", ((Album) item).year());
        else if (item instanceof Playlist) c = Json.obj("id", ((Playlist) item).id(), "name", ((Playlist) item).name(), "year", ((Playlist) item).year());
        else c = Json.obj("id", ((Artist) item).id(), "name", ((Artist) item).name());
        c.put("image", List.of(image("500x500", BASE + "/cover/" + c.get("id") + ".png")));
        return c;
    }

    private static Comparator<Song> byPlays() { return Comparator.comparingLong((Song s) -> -s.plays()).thenComparing(Song::id); }

    // ---------------------------------------------------------------- music-api.example

    Res musicApi(Req r) {
        if (!r.get()) return Res.error(405, "method_not_allowed", r.method + " is not supported here");
        int n = r.segments.size();
        String a = r.seg(0), b = r.seg(1);
        if (a.equals("api")) {
            if (b.equals("search") && n == 3) return search(r, r.seg(2));
            if (b.equals("albums") && n == 2) return collection(albums.get(r.q("id", "")), 0, Integer.MAX_VALUE);
            if (b.equals("playlists") && n == 2) {
                int limit = Math.max(1, r.qi("limit", 10));
                return collection(playlists.get(r.q("id", "")), (long) (Math.max(1, r.qi("page", 1)) - 1) * limit, limit);
            }
            if (b.equals("artists") && n == 4) return artist(r, artists.get(r.seg(2)), r.seg(3));
            if (b.equals("songs") && n == 3) {
                Song s = songs.get(r.seg(2));
                return s == null ? Res.error(404, "not_found", "no song " + r.seg(2)) : Res.ok(Json.obj("data", List.of(songJson(s))));
            }
            if (b.equals("songs") && n == 4 && r.seg(3).equals("suggestions")) return suggestions(songs.get(r.seg(2)), r.qi("limit", 10));
        }
        if (a.equals("audio") && n == 3 && r.seg(2).matches("\\d{1,4}\\.wav") && songs.containsKey(b))
            return audio(r, b, Integer.parseInt(r.seg(2).substring(0, r.seg(2).length() - 4)));
        if (a.equals("cover") && n == 2 && b.endsWith(".png") && ID.matcher(b.substring(0, b.length() - 4)).matches()) {
            int size = Math.max(1, Math.min(512, r.qi("size", 64)));
            return new Res(200, "image/png", Media.png(b.substring(0, b.length() - 4), size)).header("Cache-Control", "max-age=3600");
        }
        return Res.notFound(r);
    }

    private Res search(Req r, String kind) {
        String query = r.q("query", "");
        int limit = Math.max(1, r.qi("limit", 10));
        if (kind.equals("songs")) {
            List<Song> hits = ranked(songs.values(), query, this::songWords, Song::plays, Song::id);
            long start = (Math.max(1, r.qi("page", 1)) - 1L) * limit;
            return Res.ok(Json.obj("data", Json.obj("total", hits.size(), "start", start, "results", songJson(page(hits, start, limit)))));
        }
        Collection<?> items = kind.equals("albums") ? albums.values() : kind.equals("artists") ? artists.values()
                : kind.equals("playlists") ? playlists.values() : null;
        if (items == null) return Res.notFound(r);
        List<Object> hits = ranked(new ArrayList<Object>(items), query, this::cardWords,
                i -> songsOf(i).stream().mapToLong(Song::plays).sum(), i -> (String) card(i).get("id"));
        return Res.ok(Json.obj("data", Json.obj("total", hits.size(), "results",
                page(hits, 0, limit).stream().map(this::card).collect(Collectors.toList()))));
    }

    /** An album (all songs) or a playlist (one page of songs). */
    private Res collection(Object item, long from, int size) {
        if (item == null) return Res.error(404, "not_found", "no such album or playlist");
        Map<String, Object> d = card(item);
        List<Song> list = songsOf(item);
        if (item instanceof Album)
            d.put("artists", Json.obj("primary", ((Album) item).artists().stream().map(x -> card(artists.get(x))).collect(Collectors.toList())));
        d.put("songCount", list.size());
        d.put("songs", songJson(page(list, from, size)));
        return Res.ok(Json.obj("data", d));
    }

    private Res artist(Req r, Artist artist, String what) {
        if (artist == null) return Res.error(404, "not_found", "no such artist");
        int p = Math.max(0, r.qi("page", 0));
        if (what.equals("songs")) {
            List<Song> list = songsOf(artist);
            list.sort(byPlays());
            return Res.ok(Json.obj("data", Json.obj("total", list.size(), "songs", songJson(page(list, p * 10L, 10)))));
        }
        if (!what.equals("albums")) return Res.notFound(r);
        List<Album> list = albums.values().stream().filter(al -> al.artists().contains(artist.id()))
                .sorted(Comparator.comparingInt((Album al) -> -al.year()).thenComparing(Album::id)).collect(Collectors.toList());
        return Res.ok(Json.obj("data", Json.obj("total", list.size(), "albums", page(list, p * 10L, 10).stream().map(this::card).collect(Collectors.toList()))));
    }

    private Res suggestions(Song s, int limit) {
        if (s == null) return Res.error(404, "not_found", "no such song");
        List<Song> list = songs.values().stream().filter(o -> o != s && (o.album().equals(s.album())
                        || o.artists().stream().anyMatch(s.artists()::contains) || o.tags().stream().anyMatch(s.tags()::contains)))
                .sorted(byPlays()).limit(Math.max(0, limit)).collect(Collectors.toList());
        return Res.ok(Json.obj("data", songJson(list)));
    }

    private static Res audio(Req r, String id, int rate) {
        byte[] all = Media.wav(id, rate);
        int len = all.length;
        String range = r.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim().replaceFirst("^bytes=", "").split(",")[0].trim());
        if (m == null || !range.trim().startsWith("bytes=") || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty())
            return new Res(200, "audio/wav", all).header("Accept-Ranges", "bytes");
        long start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, len - Long.parseLong(m.group(2)));
            end = Long.parseLong(m.group(2)) == 0 ? -1 : len - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
        }
        if (start >= len || end < start)
            return Res.error(416, "range_not_satisfiable", "range " + range + " outside 0-" + (len - 1)).header("Content-Range", "bytes */" + len);
        return new Res(206, "audio/wav", Arrays.copyOfRange(all, (int) start, (int) end + 1))
                .header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + start + "-" + end + "/" + len);
    }

    // ---------------------------------------------------------------- lrclib.net

    private Map<String, Object> lyricsJson(Song s) {
        return Json.obj("id", s.number(), "trackName", s.name(), "artistName", String.join(", ", artistNames(s.artists())),
                "albumName", albums.get(s.album()).name(), "instrumental", s.instrumental(),
                "plainLyrics", s.instrumental() || s.lyrics() == null ? null : s.lyrics());
    }

    private boolean artistMatches(Song s, String artist) {
        if (artist == null || artist.isBlank()) return true;
        List<String> want = words(artist);
        return artistNames(s.artists()).stream().anyMatch(n -> n.equalsIgnoreCase(artist.trim()) || !want.isEmpty() && words(n).containsAll(want));
    }

    Res lrclib(Req r) {
        if (!r.get()) return Res.error(405, "method_not_allowed", r.method + " is not supported here");
        String track = r.q("track_name", "").trim(), artist = r.q("artist_name", "").trim(), free = r.q("q", "").trim();
        if (r.is("api", "get")) {
            return songs.values().stream().filter(s -> s.name().trim().equalsIgnoreCase(track) && s.hasText()
                            && (artist.isEmpty() || artistNames(s.artists()).stream().anyMatch(artist::equalsIgnoreCase)))
                    .sorted(byPlays()).findFirst().map(s -> Res.ok(lyricsJson(s)))
                    .orElseGet(() -> Res.json(404, Json.obj("code", 404, "name", "TrackNotFound", "message", "Failed to find specified track")));
        }
        if (r.is("api", "search")) {
            List<String> tw = words(track), qw = words(free);
            if (tw.isEmpty() && qw.isEmpty() && artist.isEmpty()) return Res.ok(List.of());
            List<Object> out = songs.values().stream().filter(s -> s.hasText() && words(s.name()).containsAll(tw) && artistMatches(s, artist)
                            && (qw.isEmpty() || songWords(s).containsAll(qw)))
                    .sorted(byPlays()).limit(20).map(this::lyricsJson).collect(Collectors.toList());
            return Res.ok(out);
        }
        return Res.notFound(r);
    }

    // ---------------------------------------------------------------- trends-db.example

    Res trends(Req r) {
        if (!r.is("rest", "v1", "rpc", "trending_today")) return Res.notFound(r);
        if (!r.get() && !r.method.equals("POST")) return Res.error(405, "method_not_allowed", r.method + " is not supported here");
        if (!r.hasApiKey()) return Res.error(401, "unauthorized", "missing apikey header");
        Map<String, Long> listened = Backend.playCounts();
        List<Object> rows = songs.values().stream()
                .map(s -> Json.obj("song_id", s.id(), "plays", s.plays() + listened.getOrDefault(s.id(), 0L)))
                .sorted(Comparator.comparingLong((Map<String, Object> m) -> -(Long) m.get("plays")).thenComparing(m -> (String) m.get("song_id")))
                .limit(20).collect(Collectors.toList());
        return Res.ok(rows);
    }
}
