// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. This file: the parsed request and the response to send.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Req reads an HttpExchange in full on construction: the method (a POST with an
 * X-HTTP-Method-Override header takes that header's method), the lowercased Host without its port
 * unless it starts with "[", URL-decoded path segments with "+" kept literal, query pairs in
 * order, and the whole body. Its helpers answer from those fields. Res holds the status, content
 * type, body and extra headers, and send writes them, with no body for HEAD or an empty body.
 */
final class Http {
    private Http() {}

    static final class Req {
        final String method, host, path;
        final List<String> segments = new ArrayList<>();
        final List<String[]> query = new ArrayList<>(); // decoded key/value pairs, in order
        final HttpExchange ex;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String m = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = m.equals("POST") && override != null ? override.toUpperCase(Locale.ROOT) : m;
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.trim().toLowerCase(Locale.ROOT);
            host = h.startsWith("[") ? h : h.replaceFirst(":\\d*$", "");
            path = ex.getRequestURI().getRawPath();
            for (String s : path.split("/")) if (!s.isEmpty()) segments.add(decode(s.replace("+", "%2B")));
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.add(eq < 0 ? new String[] {decode(pair), ""} : new String[] {decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
            }
            body = ex.getRequestBody().readAllBytes();
        }

        static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        String q(String key, String def) {
            for (String[] kv : query) if (kv[0].equals(key)) return kv[1];
            return def;
        }

        String q(String key) { return q(key, null); }

        int qi(String key, int def) {
            String v = q(key);
            try { return v == null || v.isBlank() ? def : Integer.parseInt(v.trim()); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("query parameter " + key + " must be a number"); }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        boolean hasApiKey() { String k = header("apikey"); return k != null && !k.isBlank(); }

        boolean get() { return method.equals("GET") || method.equals("HEAD"); }

        /** Segment i, or "" when the path is shorter. */
        String seg(int i) { return i < segments.size() ? segments.get(i) : ""; }

        boolean is(String... segs) { return segments.equals(Arrays.asList(segs)); }

        Object json() { return body.length == 0 ? null : Json.parse(new String(body, StandardCharsets.UTF_8)); }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Res json(int status, Object value) {
            return new Res(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Res ok(Object value) { return json(200, value); }

        static Res error(int status, String code, String message) { return json(status, Json.obj("code", status, "error", code, "message", message)); }

        static Res notFound(Req r) { return error(404, "not_found", "no route for " + r.method + " " + r.path + " on host '" + r.host + "'"); }

        Res header(String k, String v) { headers.put(k, v); return this; }

        void send(HttpExchange ex) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach(ex.getResponseHeaders()::set);
            if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(status, -1);
            } else if (body.length == 0) ex.sendResponseHeaders(status, -1);
            else {
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
            }
        }
    }
}
