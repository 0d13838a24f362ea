package tech.quavonex.core.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.quavonex.core.QuavonexCore;

/**
 * A server's map, reachable through the panel: /map/&lt;server&gt;/&lt;path&gt;
 * is passed on to the address set for that server in config.yml.
 *
 * The map is its own page and runs unchanged, with a Content-Security-Policy
 * that keeps its scripts, styles and connections to this origin.
 */
final class MapPassage
{
    static final String PERMISSION = "shottycore.map";
    static final String PREFIX = "/map";

    /**
     * An empty path is allowed, so "/map/world/" asks for the map's root.
     */
    private static final Pattern SAFE_PATH = Pattern.compile("[A-Za-z0-9._~+/-]{0,300}");
    /**
     * A query that does not match is dropped, not rejected, and the request still goes through
     * without it.
     */
    private static final Pattern SAFE_QUERY = Pattern.compile("[A-Za-z0-9=&._~+%,-]{1,300}");
    /** Lowercase, because the address is "map/world" and not "map/World". */
    private static final Pattern SERVER_NAME = Pattern.compile("[a-z0-9_-]{1,32}");
    /** An http(s) address split into scheme, host, port and the rest. */
    private static final Pattern ADDRESS = Pattern.compile("(https?)://([A-Za-z0-9.-]+)(:\\d{1,5})?(/.*)?");

    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8", "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8", "json", "application/json", "png", "image/png",
            "ico", "image/x-icon", "svg", "image/svg+xml", "map", "application/json");

    private final QuavonexCore core;
    /**
     * Redirects are not followed. A 3xx from a map therefore ends in the panel's error page,
     * because serve passes on no 3xx status.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    MapPassage(QuavonexCore core)
    {
        this.core = core;
    }

    /** Server name to map address, from map.servers in config.yml. */
    Map<String, String> servers()
    {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : core.config().keys("map.servers"))
        {
            // Keys are lowercased before the check. Two keys that differ only in case end as one
            // entry, holding the later value.
            String name = key.toLowerCase(Locale.ROOT);
            String base = base(core.config().string("map.servers." + key, ""));
            if (SERVER_NAME.matcher(name).matches() && base != null)
                out.put(name, base);
        }
        return out;
    }

    /**
     * The address as written, without trailing slashes, or null when it is not
     * a plain http(s) address with an optional path.
     */
    static String base(String written)
    {
        String base = written == null ? "" : written.strip();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The substring runs only after the pattern has matched, so the text is at least 8
        // characters long. It skips the scheme's own "//".
        if (!base.matches("https?://[A-Za-z0-9.-]+(:\\d{1,5})?(/[A-Za-z0-9._~/-]*)?")
                || base.contains("..") || base.substring(8).contains("//"))
            return null;
        return base;
    }

    /**
     * The address on the map's side, or null when the path has unsafe
     * characters, dot-dot or double slashes. A query is kept only when it is safe.
     */
    static String target(String base, String rest, String rawQuery)
    {
        // Rest must not start with "/", because a slash is added after base.
        if (rest.contains("..") || rest.contains("//") || rest.startsWith("/")
                || !SAFE_PATH.matcher(rest).matches())
            return null;
        return base + "/" + rest
                + (rawQuery != null && SAFE_QUERY.matcher(rawQuery).matches() ? "?" + rawQuery : "");
    }

    /** Host name to number, so {@link #address} can be used without DNS. */
    @FunctionalInterface
    interface Lookup { String numberOf(String host) throws IOException; }

    private static final Lookup DNS = host -> InetAddress.getByName(host).getHostAddress();

    /**
     * The URI for an address. When java.net.URI reads no host from it, the
     * host is looked up and written in as its number.
     */
    static URI address(String url, Lookup lookup) throws IOException
    {
        URI uri;
        try { uri = URI.create(url); }
        catch (IllegalArgumentException badShape) { throw new IOException("not a usable address"); }
        if (uri.getHost() != null) return uri;                 // the host was readable

        // No host was read, so the address is split by hand.
        Matcher shape = ADDRESS.matcher(url);
        if (!shape.matches()) throw new IOException("not a usable address");

        String host = shape.group(2);
        // The name is looked up once here, and the request then carries the number, not the name,
        // as its host.
        String number = lookup.numberOf(host);                 // localhost to 127.0.0.1
        // For example, "::1" becomes "[::1]".
        if (number.contains(":")) number = "[" + number + "]"; // a v6 literal in an address

        return URI.create(shape.group(1) + "://" + number
                + (shape.group(3) == null ? "" : shape.group(3))
                + (shape.group(4) == null ? "" : shape.group(4)));
    }

    /**
     * Asks each configured server for its root page and reports what came
     * back: whether anything at the address in config.yml is listening at all.
     */
    Map<String, String> check()
    {
        Map<String, String> out = new LinkedHashMap<>();
        servers().forEach((name, base) -> {
            long started = System.nanoTime();
            try
            {
                HttpResponse<Void> answer =
                        client.send(HttpRequest.newBuilder(address(base + "/", DNS))
                                        .timeout(Duration.ofSeconds(5))
                                        .GET().build(),
                                HttpResponse.BodyHandlers.discarding());
                long ms = (System.nanoTime() - started) / 1_000_000;
                // Any other status still means something is listening at that address.
                out.put(name, answer.statusCode() == 200
                        ? "answering at " + base + " (" + ms + " ms)"
                        : "reached at " + base + ", but it answered " + answer.statusCode());
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                out.put(name, "NOT answering at " + base + " (interrupted)");
            }
            catch (IOException | RuntimeException e)
            {
                // An address java.net.URI cannot take throws IllegalArgument, not
                // an I/O error; both count as a miss.
                String why = e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage());
                out.put(name, "NOT answering at " + base + " ("
                        + (why.length() > 120 ? why.substring(0, 120) : why) + ")");
            }
        });
        return out;
    }

    /** Answers 502 with a short page saying what went wrong, then closes the exchange. */
    private static void say(HttpExchange ex, String text) throws IOException
    {
        byte[] page = ("<!doctype html><html lang=\"en\"><head><meta charset=\"UTF-8\">"
                + "<title>Map</title></head>"
                + "<body style=\"margin:0;padding:24px;font:15px system-ui,sans-serif;"
                + "background:#16181d;color:#c9ced8\">" + text + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);

        Headers h = ex.getResponseHeaders();
        h.set("X-Frame-Options", "SAMEORIGIN");
        // The error page allows no scripts at all, only its own inline styles.
        h.set("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; "
                + "frame-ancestors 'self'");
        h.set("Content-Type", "text/html; charset=utf-8");
        h.set("Cache-Control", "no-store");
        try
        {
            ex.sendResponseHeaders(502, page.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(page); }
        }
        finally
        {
            ex.close();
        }
    }

    /** Passes a /map/&lt;server&gt;/&lt;path&gt; request on to that server's map and sends back its answer. */
    void serve(Http.Request r) throws IOException
    {
        HttpExchange ex = r.exchange;

        // With a limit of 4, "/map/world/a/b.png" gives ["", "map", "world", "a/b.png"], and rest
        // keeps its slashes. "/map/world" gives 3 parts.
        String[] parts = r.path.split("/", 4);
        String name = parts.length > 2 ? parts[2].toLowerCase(Locale.ROOT) : "";
        String base = servers().get(name);
        // An unknown name gets a 404 before any redirect is considered.
        if (base == null) throw new Http.ApiError(404, "No map is set up for that server");

        // /map/<server> without a path is sent on to /map/<server>/.
        if (parts.length < 4)
        {
            ex.getResponseHeaders().set("Location", PREFIX + "/" + name + "/");
            // A length of -1 means the reply has no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }

        String rest = parts[3];
        // The raw query is used, so percent escapes go on exactly as they were sent.
        String query = ex.getRequestURI().getRawQuery();
        String target = target(base, rest, query);
        if (target == null) throw new Http.ApiError(400, "Bad address");

        HttpRequest.Builder ask;

        try
        {
            ask = HttpRequest.newBuilder(address(target, DNS))
                    .timeout(Duration.ofSeconds(15))
                    .GET();
        }
        catch (IOException | RuntimeException e)
        {
            // The name is one of the configured servers, not free panel input: safe to show.
            say(ex, "The map on " + name + " is not answering. Its address in "
                    + "config.yml could not be looked up.");
            return;
        }

        // Pass on the browser's cache validators, when they are short plain text.
        for (String header : List.of("If-None-Match", "If-Modified-Since"))
        {
            String value = r.header(header);
            // The value is kept short and limited to printable ASCII, so no line break can reach
            // the outgoing header.
            if (value != null && value.length() <= 200
                    && value.chars().allMatch(c -> c >= 32 && c < 127))
                ask.header(header, value);
        }
        // Ask for gzip only when the browser takes it; the body is passed on still packed.
        String accepts = r.header("Accept-Encoding");
        // Only gzip is asked for, so the map answers plain or gzip, the two forms passed on below.
        if (accepts != null && accepts.toLowerCase(Locale.ROOT).contains("gzip"))
            ask.header("Accept-Encoding", "gzip");

        HttpResponse<InputStream> answer;
        try
        {
            answer = client.send(ask.build(), HttpResponse.BodyHandlers.ofInputStream());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            say(ex, "The map on " + name + " is not answering.");
            return;
        }
        catch (IOException | RuntimeException e)
        {
            say(ex, "The map on " + name + " is not answering. The server may be "
                    + "stopped or still starting.");
            return;
        }

        // The map's body is closed on every return, and the finally closes the exchange.
        try (InputStream body = answer.body())
        {
        // Only these are passed on; anything else is reported as an error.
        int status = answer.statusCode();
        // Only these statuses are passed on; any other is answered with the error page.
        if (status != 200 && status != 204 && status != 304 && status != 404)
        {
            say(ex, "The map on " + name + " answered with an error (" + status + ").");
            return;
        }

        // Only plain and gzip bodies are passed on.
        String encoding = answer.headers().firstValue("Content-Encoding")
                .map(v -> v.trim().toLowerCase(Locale.ROOT)).orElse("identity");
        if (!encoding.equals("identity") && !encoding.equals("gzip"))
        {
            say(ex, "The map on " + name + " answered in a form the panel does not pass on ("
                    + (encoding.length() > 20 ? "unknown" : encoding) + ").");
            return;
        }

        Headers h = ex.getResponseHeaders();

        // Framed only by the panel itself; scripts, styles and connections only from here.
        h.set("X-Frame-Options", "SAMEORIGIN");
        // 'unsafe-eval' is added to script-src only when map.allow-eval is true in config.yml.
        h.set("Content-Security-Policy",
                String.format("default-src 'self'; script-src 'self'%s; "
                        + "style-src 'self' 'unsafe-inline'; "
                        + "img-src 'self' data: blob: https://mc-heads.net https://crafatar.com https://minotar.net; "
                        + "connect-src 'self'; frame-src 'none'; object-src 'none'; "
                        + "frame-ancestors 'self'; base-uri 'none'; form-action 'none'",
                    core.config().bool("map.allow-eval", false) ? " 'unsafe-eval'" : ""));

        // The map's own type when it gives a short one, else one from the extension.
        String ext = rest.contains(".") ? rest.substring(rest.lastIndexOf('.') + 1)
                .toLowerCase(Locale.ROOT) : "html";
        String type = answer.headers().firstValue("Content-Type")
                .filter(t -> t.length() <= 100)
                .orElse(TYPES.getOrDefault(ext, "application/octet-stream"));
        h.set("Content-Type", type);

        // A gzip body stays gzip; the browser unpacks it.
        if (encoding.equals("gzip")) h.set("Content-Encoding", "gzip");
        // The body's packing depends on Accept-Encoding, so caches must keep the two forms apart.
        h.set("Vary", "Accept-Encoding");

        // An event stream has no end: it is passed on piece by piece, as it comes.
        if (status == 200 && type.toLowerCase(Locale.ROOT).startsWith("text/event-stream"))
        {
            h.set("Cache-Control", "no-store");
            h.set("X-Accel-Buffering", "no");   // tells a proxy in front not to buffer
            // Length 0: sent chunked, as the length is not known.
            ex.sendResponseHeaders(200, 0);

            try (OutputStream out = ex.getResponseBody())
            {
                out.flush();   // send the headers before the first event
                byte[] piece = new byte[8192];

                int n;

                while ((n = body.read(piece)) != -1)
                {
                    out.write(piece, 0, n);
                    out.flush();   // pass each piece on at once
                }
            }
            catch (IOException e)
            {
                // The visitor or the map went away; nothing more to do.
            }
            return;
        }

        // Say what the page is, so the browser can ask "still current?" instead of
        // fetching anew.
        answer.headers().firstValue("ETag").filter(v -> v.length() <= 200).ifPresent(v -> h.set("ETag", v));
        answer.headers().firstValue("Last-Modified").filter(v -> v.length() <= 100)
                .ifPresent(v -> h.set("Last-Modified", v));
        h.set("Cache-Control", "private, no-cache");

        // A 304 or 204 has no body, so none is sent.
        if (status == 304 || status == 204)
        {
            ex.sendResponseHeaders(status, -1);
            return;
        }

        // An unknown or zero length becomes 0, which sends the body chunked. For gzip, the length
        // is that of the packed body, which is what is sent.
        long length = answer.headers().firstValueAsLong("Content-Length").orElse(0);

        ex.sendResponseHeaders(status, length > 0 ? length : 0);

        try (OutputStream out = ex.getResponseBody())
        {
            body.transferTo(out);
        }
        }
        finally
        {
            ex.close();
        }
    }
}
