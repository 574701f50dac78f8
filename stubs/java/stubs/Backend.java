// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. This file: backend.example, a plain PKCE sign-in plus per-user
// REST tables in the style of PostgREST, kept in memory.
package stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;
import stubs.Http.Req;
import stubs.Http.Res;

final class Backend {
    private Backend() {}

    /** Table -> upsert key columns; listens has none, so it always inserts. */
    private static final Map<String, List<String>> KEYS = Map.of("likes", List.of("song_id"), "playlists", List.of("id"),
            "playlist_tracks", List.of("playlist_id", "song_id"), "listens", List.of(), "saved_catalog", List.of("kind", "catalog_id"));
    private static final Set<String> RESERVED = Set.of("select", "order", "limit", "offset");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'").withZone(ZoneOffset.UTC);
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Code(String challenge, String method, String email) {}
    private record Session(String email, long expiresAt) {}
    private record Embed(String table, List<Object> columns) {}

    private static final Map<String, Code> codes = new HashMap<>();
    private static final Map<String, Session> access = new HashMap<>();
    private static final Map<String, String> refresh = new HashMap<>(); // refresh token -> email
    private static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private static long lastMicros;

    static {
        KEYS.keySet().forEach(t -> tables.put(t, new ArrayList<>()));
    }

    static synchronized void reset() {
        codes.clear();
        access.clear();
        refresh.clear();
        tables.values().forEach(List::clear);
    }

    /** song_id -> number of listens of kind "play", over all users. */
    static synchronized Map<String, Long> playCounts() {
        return tables.get("listens").stream().filter(l -> "play".equals(l.get("kind"))).collect(Collectors.groupingBy(l -> text(l.get("song_id")), Collectors.counting()));
    }

    static synchronized Res handle(Req r) {
        if (r.is("auth", "v1", "authorize")) return r.get() ? authorize(r) : Res.error(405, "method_not_allowed", "use GET");
        if (r.is("auth", "v1", "token") && !r.method.equals("POST")) return Res.error(405, "method_not_allowed", "use POST");
        boolean rest = r.segments.size() == 3 && r.seg(0).equals("rest") && r.seg(1).equals("v1");
        if (!rest && !r.is("auth", "v1", "token")) return Res.notFound(r);
        if (!r.hasApiKey()) return Res.error(401, "unauthorized", "missing apikey header");
        return rest ? rest(r, r.seg(2)) : token(r);
    }

    // ---------------------------------------------------------------- sign-in

    static String userId(String email) { return UUID.nameUUIDFromBytes(email.getBytes(UTF_8)).toString(); }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return B64.encodeToString(b);
    }

    private static Res authorize(Req r) {
        String to = r.q("redirect_to", ""), challenge = r.q("code_challenge", ""), method = r.q("code_challenge_method", "s256").toLowerCase(Locale.ROOT);
        if (r.q("provider", "").isBlank() || to.isBlank() || challenge.isBlank() || !method.matches("s256|plain"))
            return Res.error(400, "invalid_request", "provider, redirect_to and code_challenge (s256 or plain) are required");
        String email = r.q("login_hint", "").trim().toLowerCase(Locale.ROOT), code = UUID.randomUUID().toString();
        codes.put(code, new Code(challenge, method, email.isEmpty() ? "listener@example.com" : email));
        return new Res(302, null, new byte[0]).header("Location", to + (to.contains("?") ? "&" : "?") + "code=" + code);
    }

    private static Res token(Req r) {
        Map<?, ?> body = r.json() instanceof Map ? (Map<?, ?>) r.json() : Map.of();
        String grant = r.q("grant_type", "");
        if (grant.equals("pkce")) {
            String code = Objects.toString(body.get("auth_code"), ""), verifier = Objects.toString(body.get("code_verifier"), "");
            Code c = codes.get(code);
            String expect = c == null || c.method().equals("plain") ? verifier
                    : B64.encodeToString(sha256(verifier.getBytes(US_ASCII)));
            if (c == null || verifier.isEmpty() || !expect.equals(c.challenge()))
                return grantError("invalid_grant", c == null ? "unknown or already used auth_code" : "code_verifier does not match code_challenge");
            codes.remove(code);
            return session(c.email());
        }
        if (!grant.equals("refresh_token")) return grantError("unsupported_grant_type", "grant_type must be pkce or refresh_token");
        String email = refresh.remove(Objects.toString(body.get("refresh_token"), ""));
        return email == null ? grantError("invalid_grant", "invalid refresh token") : session(email);
    }

    private static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static Res grantError(String code, String message) { return Res.json(400, Json.obj("error", code, "error_description", message)); }

    private static Res session(String email) {
        String uid = userId(email);
        long now = Instant.now().getEpochSecond(), exp = now + 3600;
        // JWT-shaped (but unsigned: random tail) so code that decodes the payload still works.
        String claims = Json.write(Json.obj("sub", uid, "email", email, "role", "authenticated", "iat", now, "exp", exp, "jti", random(9)));
        String at = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + B64.encodeToString(claims.getBytes(UTF_8)) + "." + random(32);
        String rt = random(24);
        access.put(at, new Session(email, exp));
        refresh.put(rt, email);
        return Res.ok(Json.obj("access_token", at, "token_type", "bearer", "expires_in", 3600, "expires_at", exp,
                "refresh_token", rt, "user", Json.obj("id", uid, "email", email)));
    }

    // ---------------------------------------------------------------- REST tables

    private static Res rest(Req r, String table) {
        String auth = Objects.toString(r.header("Authorization"), "");
        Session s = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? access.get(auth.substring(7).trim()) : null;
        if (s == null || s.expiresAt() <= Instant.now().getEpochSecond()) return Res.error(401, "unauthorized", "missing, invalid or expired bearer token");
        if (!KEYS.containsKey(table)) return Res.error(404, "not_found", "relation public." + table + " does not exist");
        String uid = userId(s.email());
        List<String[]> filters = r.query.stream().filter(kv -> !RESERVED.contains(kv[0]) && kv[1].matches("(eq|neq|in|is)\\..*")).collect(Collectors.toList());
        List<Map<String, Object>> rows = tables.get(table), hits = rows.stream()
                .filter(row -> uid.equals(row.get("user_id")) && filters.stream().allMatch(f -> test(row.get(f[0]), f[1]))).collect(Collectors.toList());
        List<Object> select = parseSelect(r.q("select", ""));
        if (r.get()) {
            if (!r.q("order", "").isBlank()) hits.sort(order(r.q("order")));
            int offset = Math.min(hits.size(), Math.max(0, r.qi("offset", 0)));
            return Res.ok(project(table, hits.subList(offset, (int) Math.min(hits.size(), offset + (long) Math.max(0, r.qi("limit", Integer.MAX_VALUE)))), select, uid));
        }
        if (r.method.equals("POST")) return insert(r, table, uid, select);
        if (!r.method.equals("PATCH") && !r.method.equals("DELETE")) return Res.error(405, "method_not_allowed", r.method + " is not supported");
        if (filters.isEmpty()) return Res.error(400, "filter_required", r.method + " needs at least one column filter such as id=eq.x");
        if (r.method.equals("PATCH")) {
            if (!(r.json() instanceof Map)) return Res.error(400, "bad_body", "PATCH needs a JSON object");
            hits.forEach(row -> copy((Map<?, ?>) r.json(), row));
        } else {
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(hits);
            rows.removeIf(gone::contains);
            if (table.equals("playlists")) for (Map<String, Object> p : hits) // a playlist takes its tracks with it
                tables.get("playlist_tracks").removeIf(t -> uid.equals(t.get("user_id")) && text(t.get("playlist_id")).equals(text(p.get("id"))));
        }
        return Res.ok(project(table, hits, select, uid));
    }

    private static Res insert(Req r, String table, String uid, List<Object> select) {
        Object body = r.json();
        List<?> items = body instanceof List ? (List<?>) body : body instanceof Map ? List.of(body) : List.of(1);
        if (items.stream().anyMatch(i -> !(i instanceof Map))) return Res.error(400, "bad_body", "POST needs a JSON object or an array of objects");
        boolean merge = Objects.toString(r.header("Prefer"), "").contains("resolution=merge-duplicates");
        List<String> keys = KEYS.get(table);
        List<Map<String, Object>> rows = tables.get(table), stored = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object o : items) { // checked before anything changes
            Map<?, ?> item = (Map<?, ?>) o;
            for (String k : keys) if (item.get(k) == null) return Res.json(400, Json.obj("code", "23502", "message", "null value in column " + k + " of " + table));
            if (!keys.isEmpty() && !merge && (find(rows, uid, item, keys) != null || !seen.add(key(item, keys))))
                return Res.json(409, Json.obj("code", "23505", "message", "duplicate key " + keys + " in " + table + "; send Prefer: resolution=merge-duplicates to upsert"));
        }
        for (Object o : items) {
            Map<String, Object> row = keys.isEmpty() ? null : find(rows, uid, (Map<?, ?>) o, keys);
            if (row == null) {
                rows.add(row = new LinkedHashMap<>());
                row.put("user_id", uid);
                row.put("created_at", timestamp());
            }
            copy((Map<?, ?>) o, row);
            stored.add(row);
        }
        return Res.json(201, project(table, stored, select, uid));
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String uid, Map<?, ?> item, List<String> keys) {
        return rows.stream().filter(row -> uid.equals(row.get("user_id")) && key(row, keys).equals(key(item, keys))).findFirst().orElse(null);
    }

    private static String key(Map<?, ?> row, List<String> keys) { return keys.stream().map(k -> text(row.get(k))).collect(Collectors.joining("\u0000")); }

    private static void copy(Map<?, ?> from, Map<String, Object> to) {
        from.forEach((k, v) -> { if (!k.equals("user_id") && !k.equals("created_at")) to.put(String.valueOf(k), v); });
    }

    /** ISO-8601 UTC with microseconds, strictly increasing, so text order is time order. */
    private static String timestamp() {
        Instant now = Instant.now();
        lastMicros = Math.max(now.getEpochSecond() * 1_000_000L + now.getNano() / 1000, lastMicros + 1);
        return TS.format(Instant.EPOCH.plusNanos(lastMicros * 1000));
    }

    static String text(Object v) { return v instanceof String ? (String) v : Json.write(v); }

    /** eq.x, neq.x, in.(a,b), is.null / is.true / is.false */
    private static boolean test(Object v, String f) {
        String arg = f.substring(f.indexOf('.') + 1);
        if (f.startsWith("is.")) return v == null ? arg.equalsIgnoreCase("null") : text(v).equalsIgnoreCase(arg);
        if (v == null) return false;
        if (f.startsWith("in.")) return Arrays.stream(arg.replaceAll("^\\(|\\)$", "").split(",")).anyMatch(x -> x.trim().replaceAll("^\"|\"$", "").equals(text(v)));
        return text(v).equals(arg) == f.startsWith("eq.");
    }

    /** order=col.asc|col.desc,... (asc by default, nulls last). */
    private static Comparator<Map<String, Object>> order(String spec) {
        Comparator<Map<String, Object>> all = (x, y) -> 0;
        for (String part : spec.split(",")) {
            String col = part.trim().replaceFirst("\\..*", "");
            int sign = part.contains(".desc") ? -1 : 1;
            all = all.thenComparing((x, y) -> {
                Object a = x.get(col), b = y.get(col);
                if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1;
                return sign * (a instanceof Number && b instanceof Number ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : text(a).compareTo(text(b)));
            });
        }
        return all;
    }

    /** "a,b,child(c,d)" -> [a, b, Embed(child, [c, d])]; empty or "*" means all columns. */
    private static List<Object> parseSelect(String s) {
        List<Object> out = new ArrayList<>();
        for (int i = 0, depth = 0, start = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ',' || depth != 0) continue;
            String item = s.substring(start, i).trim();
            int p = item.indexOf('(');
            start = i + 1;
            if (p < 0) { if (!item.isEmpty()) out.add(item); continue; }
            String child = item.substring(0, p).trim();
            if (!KEYS.containsKey(child) || !item.endsWith(")")) throw new IllegalArgumentException("cannot embed " + item);
            out.add(new Embed(child, parseSelect(item.substring(p + 1, item.length() - 1))));
        }
        return out;
    }

    /** Keeps the selected columns; an embedded table brings its rows whose <parent>_id equals this row's id. */
    private static List<Object> project(String table, List<Map<String, Object>> rows, List<Object> select, String uid) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> m = new LinkedHashMap<>(select.isEmpty() || select.contains("*") ? row : Map.of());
            for (Object col : select) {
                if (!(col instanceof Embed)) { if (!col.equals("*")) m.put((String) col, row.get(col)); continue; }
                Embed e = (Embed) col;
                String fk = table.replaceFirst("s$", "") + "_id", id = text(row.get("id")); // playlists -> playlist_id
                m.put(e.table(), project(e.table(), tables.get(e.table()).stream()
                        .filter(k -> uid.equals(k.get("user_id")) && row.get("id") != null && id.equals(text(k.get(fk)))).collect(Collectors.toList()), e.columns(), uid));
            }
            out.add(m);
        }
        return out;
    }
}
