// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. This file: backend.example, a plain PKCE sign-in plus per-user
// REST tables in the style of PostgREST, all kept in memory.
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import stubs.Http.Req;
import stubs.Http.Res;

final class Backend {
    private Backend() {}

    /** Table name -> upsert key columns (listens has none, so it always inserts). */
    private static final Map<String, List<String>> KEYS = Map.of("likes", List.of("song_id"), "playlists", List.of("id"),
            "playlist_tracks", List.of("playlist_id", "song_id"), "listens", List.of(), "saved_catalog", List.of("kind", "catalog_id"));
    private static final Set<String> RESERVED = Set.of("select", "order", "limit", "offset", "on_conflict", "columns");
    private static final String FILTER = "(not\\.)?(eq|neq|gt|gte|lt|lte|in|is)\\..*";
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'").withZone(ZoneOffset.UTC);
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Code(String challenge, String method, String email) {}
    private record Session(String email, long expiresAt) {}
    private record Embed(String table, List<Object> items) {}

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
        return tables.get("listens").stream().filter(l -> "play".equals(l.get("kind")))
                .collect(Collectors.groupingBy(l -> text(l.get("song_id")), Collectors.counting()));
    }

    static synchronized Res handle(Req r) {
        if (r.is("auth", "v1", "authorize"))
            return r.get() ? authorize(r) : Res.error(405, "method_not_allowed", "use GET");
        if (r.is("auth", "v1", "token")) {
            if (!r.method.equals("POST")) return Res.error(405, "method_not_allowed", "use POST");
            return r.hasApiKey() ? token(r) : Res.error(401, "unauthorized", "missing apikey header");
        }
        if (r.segments.size() == 3 && r.seg(0).equals("rest") && r.seg(1).equals("v1")) return rest(r, r.seg(2));
        return Res.notFound(r);
    }

    // ---------------------------------------------------------------- sign-in

    static String userId(String email) { return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString(); }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return B64.encodeToString(b);
    }

    private static Res authorize(Req r) {
        String redirect = r.q("redirect_to", ""), challenge = r.q("code_challenge", ""), method = r.q("code_challenge_method", "s256").toLowerCase(Locale.ROOT);
        if (r.q("provider", "").isBlank() || redirect.isBlank() || challenge.isBlank())
            return Res.error(400, "invalid_request", "provider, redirect_to and code_challenge are required");
        if (!method.equals("s256") && !method.equals("plain")) return Res.error(400, "invalid_request", "unsupported code_challenge_method " + method);
        String email = r.q("login_hint", "").trim().toLowerCase(Locale.ROOT);
        String code = UUID.randomUUID().toString();
        codes.put(code, new Code(challenge, method, email.isEmpty() ? "listener@example.com" : email));
        return new Res(302, null, new byte[0]).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    private static Res grantError(String code, String message) { return Res.json(400, Json.obj("error", code, "error_description", message)); }

    private static Res token(Req r) {
        Object b = r.json();
        Map<?, ?> body = b instanceof Map ? (Map<?, ?>) b : Map.of();
        String grant = r.q("grant_type", "");
        if (grant.equals("pkce")) {
            String code = Objects.toString(body.get("auth_code"), ""), verifier = Objects.toString(body.get("code_verifier"), "");
            Code c = codes.get(code);
            if (c == null) return grantError("invalid_grant", "unknown or already used auth_code");
            String expect = c.method().equals("plain") ? verifier : B64.encodeToString(sha256(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (verifier.isEmpty() || !expect.equals(c.challenge())) return grantError("invalid_grant", "code_verifier does not match code_challenge");
            codes.remove(code);
            return session(c.email());
        }
        if (grant.equals("refresh_token")) {
            String email = refresh.remove(Objects.toString(body.get("refresh_token"), ""));
            return email == null ? grantError("invalid_grant", "invalid refresh token") : session(email);
        }
        return grantError("unsupported_grant_type", "grant_type must be pkce or refresh_token");
    }

    private static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static Res session(String email) {
        String uid = userId(email);
        long now = Instant.now().getEpochSecond(), exp = now + 3600;
        // JWT-shaped (unsigned, random tail) so code that decodes the payload still works.
        String payload = Json.write(Json.obj("sub", uid, "email", email, "role", "authenticated", "iat", now, "exp", exp, "jti", random(9)));
        String at = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + random(32);
        String rt = random(24);
        access.put(at, new Session(email, exp));
        refresh.put(rt, email);
        return Res.ok(Json.obj("access_token", at, "token_type", "bearer", "expires_in", 3600, "expires_at", exp,
                "refresh_token", rt, "user", Json.obj("id", uid, "email", email)));
    }

    // ---------------------------------------------------------------- REST tables

    private static Res rest(Req r, String table) {
        if (!r.hasApiKey()) return Res.error(401, "unauthorized", "missing apikey header");
        String auth = Objects.toString(r.header("Authorization"), "");
        Session s = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? access.get(auth.substring(7).trim()) : null;
        if (s == null || s.expiresAt() <= Instant.now().getEpochSecond()) return Res.error(401, "unauthorized", "missing, invalid or expired bearer token");
        if (!KEYS.containsKey(table)) return Res.error(404, "not_found", "relation public." + table + " does not exist");
        String uid = userId(s.email());
        List<String[]> filters = r.query.stream().filter(kv -> !RESERVED.contains(kv[0]) && kv[1].matches(FILTER)).collect(Collectors.toList());
        List<Map<String, Object>> rows = tables.get(table);
        List<Map<String, Object>> hits = rows.stream().filter(row -> uid.equals(row.get("user_id"))
                && filters.stream().allMatch(f -> test(row.get(f[0]), f[1]))).collect(Collectors.toList());
        List<Object> select = parseSelect(r.q("select", ""));
        switch (r.method) {
            case "GET": case "HEAD": {
                String order = r.q("order", "");
                if (!order.isBlank()) hits.sort(comparator(order));
                int offset = Math.max(0, r.qi("offset", 0)), limit = Math.max(0, r.qi("limit", Integer.MAX_VALUE));
                hits = hits.subList(Math.min(offset, hits.size()), (int) Math.min(hits.size(), (long) offset + limit));
                return Res.ok(project(table, hits, select, uid));
            }
            case "POST": return insert(r, table, uid, select);
            case "PATCH": case "DELETE": {
                if (filters.isEmpty()) return Res.error(400, "filter_required", r.method + " requires at least one column filter");
                if (r.method.equals("DELETE")) {
                    Set<Map<String, Object>> gone = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                    gone.addAll(hits);
                    rows.removeIf(gone::contains);
                    if (table.equals("playlists")) for (Map<String, Object> p : hits) // cascade to the playlist's tracks
                        tables.get("playlist_tracks").removeIf(t -> uid.equals(t.get("user_id")) && text(t.get("playlist_id")).equals(text(p.get("id"))));
                    return Res.ok(project(table, hits, select, uid));
                }
                if (!(r.json() instanceof Map)) return Res.error(400, "bad_body", "PATCH needs a JSON object");
                hits.forEach(row -> copy((Map<?, ?>) r.json(), row));
                return Res.ok(project(table, hits, select, uid));
            }
            default: return Res.error(405, "method_not_allowed", r.method + " is not supported");
        }
    }

    private static Res insert(Req r, String table, String uid, List<Object> select) {
        Object body = r.json();
        List<?> items = body instanceof List ? (List<?>) body : body instanceof Map ? List.of(body) : null;
        if (items == null || items.stream().anyMatch(i -> !(i instanceof Map))) return Res.error(400, "bad_body", "POST needs a JSON object or an array of objects");
        String prefer = Objects.toString(r.header("Prefer"), "");
        boolean merge = prefer.contains("resolution=merge-duplicates"), ignore = prefer.contains("resolution=ignore-duplicates");
        String onConflict = r.q("on_conflict", "");
        List<String> keys = onConflict.isBlank() ? KEYS.get(table) : Arrays.stream(onConflict.split(",")).map(String::trim).collect(Collectors.toList());
        List<Map<String, Object>> rows = tables.get(table);
        Set<String> seen = new HashSet<>();
        for (Object o : items) { // validate everything before changing anything
            Map<?, ?> item = (Map<?, ?>) o;
            for (String k : KEYS.get(table))
                if (item.get(k) == null) return Res.json(400, Json.obj("code", "23502", "message", "null value in column \"" + k + "\" of relation \"" + table + "\""));
            if (!keys.isEmpty() && !merge && !ignore && (find(rows, uid, item, keys) != null || !seen.add(keyOf(item, keys))))
                return Res.json(409, Json.obj("code", "23505", "message", "duplicate key value violates unique constraint on " + table + " " + keys));
        }
        List<Map<String, Object>> stored = new ArrayList<>();
        for (Object o : items) {
            Map<?, ?> item = (Map<?, ?>) o;
            Map<String, Object> row = keys.isEmpty() ? null : find(rows, uid, item, keys);
            if (row != null && ignore) continue;
            if (row == null) {
                row = new LinkedHashMap<>();
                rows.add(row);
                copy(item, row);
                row.put("user_id", uid);
                row.put("created_at", timestamp());
            } else copy(item, row);
            stored.add(row);
        }
        return Res.json(201, project(table, stored, select, uid));
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String uid, Map<?, ?> item, List<String> keys) {
        String k = keyOf(item, keys);
        return rows.stream().filter(row -> uid.equals(row.get("user_id")) && keyOf(row, keys).equals(k)).findFirst().orElse(null);
    }

    private static String keyOf(Map<?, ?> row, List<String> keys) { return keys.stream().map(k -> text(row.get(k))).collect(Collectors.joining("\u0000")); }

    private static void copy(Map<?, ?> from, Map<String, Object> to) {
        from.forEach((k, v) -> { if (!"user_id".equals(k) && !"created_at".equals(k)) to.put(String.valueOf(k), v); });
    }

    /** ISO-8601 UTC with microseconds, strictly increasing, so string order equals time order. */
    private static String timestamp() {
        Instant now = Instant.now();
        lastMicros = Math.max(now.getEpochSecond() * 1_000_000L + now.getNano() / 1000, lastMicros + 1);
        return TS.format(Instant.EPOCH.plus(lastMicros, ChronoUnit.MICROS));
    }

    static String text(Object v) { return v instanceof String ? (String) v : Json.write(v); }

    private static int compare(Object a, String b) {
        if (a instanceof Number) try { return Double.compare(((Number) a).doubleValue(), Double.parseDouble(b)); } catch (NumberFormatException ignored) {}
        return text(a).compareTo(b);
    }

    /** One PostgREST filter such as eq.x, in.(a,b), is.null, not.eq.x, gte.3. */
    private static boolean test(Object v, String expr) {
        boolean not = expr.startsWith("not.");
        if (not) expr = expr.substring(4);
        String op = expr.substring(0, expr.indexOf('.')), arg = expr.substring(op.length() + 1);
        boolean ok;
        switch (op) {
            case "is": ok = arg.equalsIgnoreCase("null") ? v == null : v != null && text(v).equalsIgnoreCase(arg); break;
            case "in": ok = v != null && Arrays.stream(arg.replaceAll("^\\(|\\)$", "").split(","))
                    .map(x -> x.trim().replaceAll("^\"|\"$", "")).anyMatch(text(v)::equals); break;
            case "eq": ok = v != null && text(v).equals(arg); break;
            case "neq": ok = v != null && !text(v).equals(arg); break;
            default:
                if (v == null) { ok = false; break; }
                int c = compare(v, arg);
                ok = op.equals("gt") ? c > 0 : op.equals("gte") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
        }
        return ok != not;
    }

    /** order=col[.asc|.desc][.nullsfirst|.nullslast],... (nulls last for asc, first for desc). */
    private static Comparator<Map<String, Object>> comparator(String order) {
        Comparator<Map<String, Object>> all = (x, y) -> 0;
        for (String part : order.split(",")) {
            List<String> p = Arrays.asList(part.trim().split("\\."));
            String col = p.get(0);
            boolean desc = p.contains("desc"), nullsFirst = p.contains("nullsfirst") || desc && !p.contains("nullslast");
            all = all.thenComparing((x, y) -> {
                Object a = x.get(col), b = y.get(col);
                if (a == null || b == null) return a == b ? 0 : (a == null) == nullsFirst ? -1 : 1;
                int c = a instanceof Number && b instanceof Number ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : text(a).compareTo(text(b));
                return desc ? -c : c;
            });
        }
        return all;
    }

    /** select=a,b,child(c,d) -> ["a", "b", Embed(child, ["c", "d"])]; empty means all columns. */
    private static List<Object> parseSelect(String s) {
        List<Object> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                String item = s.substring(start, i).trim();
                start = i + 1;
                int p = item.indexOf('(');
                if (p > 0 && item.endsWith(")")) {
                    String child = item.substring(0, p).trim().replaceFirst("^.*:", "").replaceFirst("!.*$", "");
                    if (!KEYS.containsKey(child)) throw new IllegalArgumentException("unknown embedded table " + child);
                    out.add(new Embed(child, parseSelect(item.substring(p + 1, item.length() - 1))));
                } else if (!item.isEmpty()) out.add(item);
            }
        }
        return out;
    }

    private static List<Object> project(String table, List<Map<String, Object>> rows, List<Object> select, String uid) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (select.isEmpty()) m.putAll(row);
            for (Object item : select) {
                if (item instanceof Embed) {
                    Embed e = (Embed) item;
                    String fk = table.replaceFirst("s$", "") + "_id"; // playlists -> playlist_id
                    List<Map<String, Object>> kids = tables.get(e.table()).stream().filter(k -> uid.equals(k.get("user_id"))
                            && row.get("id") != null && text(row.get("id")).equals(text(k.get(fk)))).collect(Collectors.toList());
                    m.put(e.table(), project(e.table(), kids, e.items(), uid));
                } else if (item.equals("*")) m.putAll(row);
                else {
                    String col = ((String) item).replaceFirst("::.*$", ""), alias = col;
                    if (col.contains(":")) { alias = col.substring(0, col.indexOf(':')); col = col.substring(col.indexOf(':') + 1); }
                    m.put(alias.trim(), row.get(col.trim()));
                }
            }
            out.add(m);
        }
        return out;
    }
}
