package tech.quavonex.core.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The web panel server: a plain JDK {@link HttpServer}, no framework, started on
 * virtual threads. Serves the dashboard's JSON API, its static assets and the
 * raw handlers registered as passages.
 */
final class Http {

    /**
     * Nulls are written out as JSON null rather than dropped, and characters such as < and > are
     * left unescaped in JSON output.
     */
    static final Gson GSON = new GsonBuilder()
            .serializeNulls().disableHtmlEscaping().create();

    /** Largest request body accepted, in bytes. */
    private static final int MAX_BODY = 64 * 1024;

    private final Logger logger;

    Http(Logger logger) {
        this.logger = logger;
    }

    /** Thrown by handlers; carries the status code and the message shown to the
     *  client verbatim. Any other exception becomes a generic 500 (never a stack
     *  trace), logged server-side. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) {
            // No stack trace is captured, so building one costs little on every rejected request.
            super(message, null, false, false); // no stack trace: these are expected flow
            this.status = status;
        }
    }

    /** One HTTP request, plus the few helpers every handler needs. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final String ip;
        final Map<String, String> query;
        final Map<String, String> params = new HashMap<>();
        /** The caller's session, once known. */
        Sessions.Session session;
        private JsonObject body;
        private byte[] raw;

        Request(HttpExchange exchange, String ip) {
            this.exchange = exchange;
            // Upper-cased here, while routes compare methods exactly, so patterns must be
            // registered with upper-case methods.
            this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            // Raw, so each {param} segment is decoded once in match and an encoded "/" stays in its segment.
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.ip = ip;
        }

        /** A route parameter ({@code {uuid}} in a pattern). */
        String param(String name) {
            return params.get(name);
        }

        /** A route parameter that must be a number. */
        long longParam(String name) {
            try {
                // A missing parameter makes parseLong see null, which also throws
                // NumberFormatException and so also gives 400.
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad id");
            }
        }

        String query(String name, String def) {
            String v = query.get(name);
            // A blank value counts as absent, so "?page=" yields the default.
            return v == null || v.isBlank() ? def : v;
        }

        int intQuery(String name, int def) {
            try {
                // A non-numeric value falls back to the default instead of failing, so
                // "?limit=abc" gives def.
                return Integer.parseInt(query(name, String.valueOf(def)));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The whole body, read once; anything bigger than MAX_BODY is rejected
         *  before it is parsed. */
        byte[] raw() {
            if (raw == null) {
                try (var in = exchange.getRequestBody()) {
                    // Reading one byte past the limit tells "exactly MAX_BODY" from "too large":
                    // with 65536 allowed, 65537 bytes back means the body was over.
                    raw = in.readNBytes(MAX_BODY + 1);
                } catch (IOException e) {
                    throw new ApiError(400, "Could not read the request");
                }
                if (raw.length > MAX_BODY) {
                    throw new ApiError(413, "Request too large");
                }
            }
            return raw;
        }

        /** The JSON body, parsed once; a blank body is an empty object. */
        JsonObject body() {
            if (body == null) {
                try {
                    String text = new String(raw(), StandardCharsets.UTF_8);
                    // A blank body parses as an empty object, so optional fields read as absent
                    // instead of failing.
                    JsonElement el = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
                    if (!el.isJsonObject()) throw new ApiError(400, "Expected a JSON object");
                    body = el.getAsJsonObject();
                } catch (RuntimeException e) {
                    // An ApiError raised above keeps its own message and status; only parse
                    // failures become the generic 400.
                    if (e instanceof ApiError a) throw a;
                    throw new ApiError(400, "Could not read the request");
                }
            }
            return body;
        }

        /** A string field, stripped; absent or null is {@code ""}. */
        String text(String field) {
            JsonElement el = body().get(field);
            return el == null || el.isJsonNull() ? "" : el.getAsString().strip();
        }

        /** {@link #text}, but a missing field fails with its name, so the
         *  message tells the caller what was wrong with their request. */
        String required(String field, int maxLength) {
            String v = text(field);
            if (v.isEmpty()) throw new ApiError(400, "Missing: " + field);
            if (v.length() > maxLength) throw new ApiError(400, field + " is too long");
            return v;
        }

        boolean flag(String field) {
            JsonElement el = body().get(field);
            return el != null && !el.isJsonNull() && el.getAsBoolean();
        }

        String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers == null) return null;
            for (String header : headers) {
                for (String part : header.split(";")) {
                    // Splitting on the first '=' only keeps '=' inside the value: "t=a=b" gives
                    // "a=b". The first matching cookie across all Cookie headers wins.
                    String[] kv = part.strip().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            }
            return null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    // ---- api ----------------------------------------------------------------

    /** A handler returns the object to serialise as JSON. */
    @FunctionalInterface
    interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Runs before every API handler and passage and may reject the request by
     *  throwing. It receives the matched {@link Route} so it can read the
     *  declared permission rather than re-parsing the path. */
    @FunctionalInterface
    interface Guard {
        void check(Request request, Route route) throws Exception;
    }

    /** A registered route; a {@code signed} one is exempt from the
     *  {@code X-QuavonexCore} header check. */
    record Route(String method, String[] parts, String permission, boolean isPublic, Handler handler,
                 boolean signed) {
        Route(String method, String[] parts, String permission, boolean isPublic, Handler handler) {
            this(method, parts, permission, isPublic, handler, false);
        }
    }

    /** A handler that writes its own response rather than returning JSON. It
     *  goes through the same guard. */
    @FunctionalInterface
    interface Raw {
        void serve(Request request) throws Exception;
    }

    /** A {@link Raw} served under a path prefix, with the permission it needs. */
    private record Passage(String prefix, String permission, Raw handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final List<Passage> passages = new ArrayList<>();
    /**
     * Each array is replaced, never mutated, so a caller's snapshot of it stays consistent.
     */
    private final Map<String, int[]> buckets = new ConcurrentHashMap<>(); // key → [window, count]

    private HttpServer server;
    private ExecutorService executor;
    /**
     * The default guard accepts every request until one is set.
     */
    private Guard guard = (req, route) -> { };
    private boolean trustForwarded;
    /** The network name substituted into served HTML pages. */
    private volatile Supplier<String> network = () -> "";

    void network(Supplier<String> network) {
        this.network = network;
    }

    void guard(Guard guard) {
        this.guard = guard;
    }

    void route(String method, String pattern, String permission, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), permission, false, handler));
    }

    /** A {@link Raw} handler for GET requests under {@code prefix}, checked
     *  against {@code permission}. */
    void passage(String prefix, String permission, Raw handler) {
        passages.add(new Passage(prefix, permission, handler));
    }

    /** A public route, with no permission. */
    void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), null, true, handler));
    }

    /** A public route that is exempt from the {@code X-QuavonexCore} header check. */
    void hook(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), null, true, handler, true));
    }

    void start(String bind, int port, boolean trustForwarded) throws IOException {
        this.trustForwarded = trustForwarded;
        server = HttpServer.create(new InetSocketAddress(bind, port), 64);
        executor = Executors.newVirtualThreadPerTaskExecutor();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
        // shutdownNow interrupts handlers still running on their virtual threads.
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** True if this hit for {@code key} is within {@code max} in the current fixed window of {@code windowMillis}. */
    boolean allow(String key, int max, long windowMillis) {
        // Window index: with windowMillis 60000 every hit in the same minute shares one index. A
        // new index restarts the count at 1, so up to 2 × max hits can pass across a boundary.
        int now = (int) (System.currentTimeMillis() / windowMillis);
        // compute is atomic per key in ConcurrentHashMap, so concurrent hits from one key are not
        // lost.
        int[] b = buckets.compute(key, (k, v) -> v == null || v[0] != now ? new int[]{now, 1} : new int[]{now, v[1] + 1});
        // Clearing resets every key's count, not just the newest.
        if (buckets.size() > 10_000) buckets.clear(); // cheap bound on memory under random source IPs
        return b[1] <= max;
    }

    private String clientIp(HttpExchange ex) {
        if (trustForwarded) {
            List<String> all = ex.getRequestHeaders().get("X-Forwarded-For");
            String fwd = all == null || all.isEmpty() ? null : all.get(all.size() - 1);
            // The header is read only when forwarding is trusted; its last entry, the one added by
            // the proxy, is taken as the client. Otherwise the socket's address is used.
            if (fwd != null && !fwd.isBlank()) {
                String last = fwd.substring(fwd.lastIndexOf(',') + 1).strip();
                if (!last.isEmpty()) return last;
            }
        }
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private void handle(HttpExchange ex) {
        Request req = new Request(ex, clientIp(ex));
        try {
            securityHeaders(ex);
            // Passages are matched before static files and the API, in registration order; the
            // first whose prefix fits serves the request.
            for (Passage p : passages) {
                // The prefix must match whole segments: "/x" matches "/x" and "/x/a" but not
                // "/xy".
                if (!req.path.equals(p.prefix()) && !req.path.startsWith(p.prefix() + "/")) continue;
                // Passages may be framed by this origin only, and answer only GET.
                ex.getResponseHeaders().set("X-Frame-Options", "SAMEORIGIN");
                ex.getResponseHeaders().set("Content-Security-Policy", "default-src 'none'; frame-ancestors 'self'");
                if (!req.method.equals("GET")) throw new ApiError(405, "Method not allowed");
                // The guard sees a synthetic, non-public GET route that carries only the passage's
                // permission and has no handler.
                guard.check(req, new Route("GET", new String[0], p.permission(), false, null));
                p.handler().serve(req);
                return;
            }
            // Static files are served without the guard or the header check.
            if (!req.path.startsWith("/api/")) { serveStatic(ex, req.path); return; }

            Route route = match(req);
            if (route == null) throw new ApiError(404, "Not found");
            // The header check runs before the guard, so a non-GET request without it gets 403
            // even when unauthenticated.
            if (!req.method.equals("GET") && !route.signed() && !"1".equals(req.header("X-QuavonexCore")))
                throw new ApiError(403, "Missing request header");
            guard.check(req, route); // 401/403 here, before any handler/DB work
            Object result = route.handler().handle(req);
            if (result == Sse.STREAMING) return; // the handler answers the stream itself
            // A handler returning null answers {"ok":true}.
            json(ex, 200, result == null ? Map.of("ok", true) : result);
        } catch (ApiError e) {
            json(ex, e.status, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            // Only one level of wrapping is unwrapped; an ApiError nested deeper is reported as a
            // 500.
            Throwable cause = e.getCause() instanceof ApiError a ? a : e;
            if (cause instanceof ApiError a) {
                json(ex, a.status, Map.of("error", a.getMessage()));
            } else {
                // Log the trace server-side; never send it to the client.
                logger.error("Web panel request {} {} failed", req.method, req.path, e);
                json(ex, 500, Map.of("error", "Something went wrong on the server"));
            }
        }
    }

    private Route match(Request req) {
        // split drops trailing empty strings, so "/api/x/" matches the same route as "/api/x".
        // Both sides keep the leading "" from the slash.
        String[] parts = req.path.split("/");
        nextRoute:
        for (Route r : routes) {
            if (!r.method().equals(req.method) || r.parts().length != parts.length) continue;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String want = r.parts()[i];
                // "{uuid}" stores the decoded segment under "uuid". Routes are tried in
                // registration order, and the first full match wins.
                if (want.startsWith("{")) params.put(want.substring(1, want.length() - 1),
                        URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
                else if (!want.equals(parts[i])) continue nextRoute;
            }
            // Parameters are copied only on a full match, so a rejected candidate leaves nothing
            // behind.
            req.params.putAll(params);
            return r;
        }
        return null;
    }

    private static void securityHeaders(HttpExchange ex) {
        Headers h = ex.getResponseHeaders();
        h.set("X-Content-Type-Options", "nosniff");
        h.set("X-Frame-Options", "DENY");
        h.set("Referrer-Policy", "same-origin");
        h.set("Content-Security-Policy", "default-src 'self'; img-src 'self' data: https:; style-src 'self' 'unsafe-inline'; frame-ancestors 'none'; base-uri 'none'; form-action 'self'");
    }

    static void json(HttpExchange ex, int status, Object body) {
        try {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // A successful handler that set its own Cache-Control keeps it;
            // everything else defaults to no-store.
            if (status != 200 || !ex.getResponseHeaders().containsKey("Cache-Control"))
                ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    // ---- static assets --------------------------------------------------------

    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8", "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8", "svg", "image/svg+xml", "png", "image/png",
            "ico", "image/x-icon", "json", "application/json");

    private void serveStatic(HttpExchange ex, String path) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) { json(ex, 405, Map.of("error", "Method not allowed")); return; }
        String file = switch (path) {
            // Both "/" and an empty path serve index.html.
            case "/", "" -> "index.html";
            case "/appeal", "/appeal/" -> "appeal.html"; // the appeal page is its own document
            default -> path.substring(1);
        };
        // Any name outside the allowed characters, or with ".." or "//", is served as index.html.
        // This keeps lookups under /web/.
        if (file.contains("..") || file.contains("//") || !file.matches("[A-Za-z0-9._/-]+")) file = "index.html";

        InputStream in = Http.class.getResourceAsStream("/web/" + file);
        if (in == null) {
            // A missing name with a dot is treated as a file and gets 404. A name without one is
            // treated as a page route and gets index.html.
            if (file.contains(".")) { json(ex, 404, Map.of("error", "Not found")); return; }
            file = "index.html"; // SPA fallback
            in = Http.class.getResourceAsStream("/web/index.html");
        }
        try (InputStream stream = in) {
            byte[] bytes = stream.readAllBytes();
            // A name with no dot yields the whole name as ext, which maps to
            // application/octet-stream.
            String ext = file.substring(file.lastIndexOf('.') + 1);
            if (ext.equals("html")) {
                // Embed the network name so the page needs no extra request to show it; HTML-escape
                // it since this is server-side substitution into the page.
                String name = network.get().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{network}}", name).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
            // HTML is revalidated on every load because it carries the substituted name; other
            // assets may be cached for 300 seconds.
            ex.getResponseHeaders().set("Cache-Control", ext.equals("html") ? "no-cache" : "public, max-age=300");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } finally {
            ex.close();
        }
    }

    // ---- helpers ---------------------------------------------------------------

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        // A null or empty query gives an empty map.
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            // A key without '=' maps to "", and a later duplicate overwrites an earlier one.
            String[] kv = pair.split("=", 2);
            try {
                // A pair with malformed percent-escapes is skipped, not fatal.
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }
}
