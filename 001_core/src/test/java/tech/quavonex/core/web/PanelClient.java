/*
 * Drives the web panel over HTTP for the tests, the way a browser would. signIn runs the
 * first-time flow in a fixed order (game code, password, authenticator setup, confirm) and leaves
 * the client with a signed-in cookie, the authenticator secret and the recovery codes. Every
 * request goes through answer, which attaches the stored cookie and keeps any new sc_session
 * cookie, so later calls share one session. get and post fail on any status but 200, while call
 * and delete hand back the status for tests that expect errors.
 */
package tech.quavonex.core.web;

import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.TestNetwork;

/**
 * Test support, not a test: a browser signed in to the web panel as an online staff player, the way a new staff
 * member does it (/panel login in game, the name and code on the sign-in page, a password, an authenticator code,
 * confirm). It keeps the session cookie and sends the panel's request header on every non-GET request.
 */
public final class PanelClient {
    /**
     * Every set-up account uses this password; the sign-in test shows the panel rejects a weak one
     * such as password123 with 400, so this one must keep passing its rule.
     */
    public static final String PASSWORD = "Blue-Kettle-Sings-42";
    private final HttpClient http = HttpClient.newHttpClient();
    private final String base;
    /**
     * Holds only the name=value part of the sc_session cookie; while it is empty, answer sends no
     * Cookie header, as for a visitor who has not signed in.
     */
    String cookie = "";
    /** The authenticator secret the panel showed at setup, and the recovery codes it gave. */
    String secret;
    JsonElement recovery;

    PanelClient(TestNetwork n) {
        base = "http://127.0.0.1:" + n.webPort;
    }

    /** Signs the player (who needs shottycore.panel) in, setting up their new panel account. */
    public static PanelClient signIn(TestNetwork n, StandInPlayer staff) throws Exception {
        PanelClient c = new PanelClient(n);
        staff.clearReceived();
        n.run(staff, "panel login");
        // Clearing the received messages first makes await match this sign-in's code and not an
        // older one; the pattern captures the six digits after "(code ".
        Matcher code = Pattern.compile("\\(code (\\d{6})").matcher(n.await(staff, "(code "));
        if (!code.find()) throw new AssertionError("no code in the panel link");
        c.post("/api/login/game", "{\"name\":\"" + staff.getUsername() + "\",\"code\":\"" + code.group(1) + "\"}");
        c.post("/api/account/setup/password", "{\"password\":\"" + PASSWORD + "\"}");
        // The steps must run in this order: the sign-in test shows that asking for the
        // authenticator secret before a password is set fails.
        String secret = c.secret = c.post("/api/account/setup/totp", "{}").getAsJsonObject().get("secret").getAsString();
        // Steps are 30 s long, so at 95,000 ms since the epoch the step is 3, and the code for
        // that step confirms the setup.
        String now = Totp.code(Totp.decode(secret), System.currentTimeMillis() / 30_000);
        c.recovery = c.post("/api/account/setup/confirm", "{\"code\":\"" + now + "\"}").getAsJsonObject().get("recovery");
        return c;
    }

    public JsonElement get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    public JsonElement post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("X-QuavonexCore", "1")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** A DELETE as the panel's page sends it; answers the status. */
    public int delete(String path) throws Exception {
        return call("DELETE", path, null, true).status();
    }

    /** Opens the panel's live event feed as the page does, and waits up to 10 s for its first line. */
    public Feed events() throws Exception {
        Feed feed = new Feed(new CopyOnWriteArrayList<>());
        // This request bypasses answer, so the cookie is set by hand and no timeout applies; the
        // stream stays open and a virtual thread copies its lines into a copy-on-write list that
        // the test thread can read while it grows.
        http.sendAsync(HttpRequest.newBuilder(URI.create(base + "/api/events")).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> Thread.startVirtualThread(() -> {
                    try {
                        r.body().forEach(feed.lines::add);
                    } catch (UncheckedIOException closed) {
                        // the network stopped
                    }
                }));
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Waiting for the first line shows the feed is live before a test triggers the events it
        // expects to see.
        while (feed.lines.isEmpty()) {
            if (System.nanoTime() > end) throw new AssertionError("the event feed did not open");
            Thread.sleep(50);
        }
        return feed;
    }

    /** The lines of an open event feed, kept as they come. */
    public record Feed(List<String> lines) {
        /** Waits up to 10 s for an event of the type (and its data); answers its data line. */
        public String await(String type) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (true) {
                // indexOf finds the first matching event line, so a type sent twice always answers
                // the first one's data; if the data line has not arrived yet, it keeps waiting.
                int at = lines.indexOf("event: " + type);
                if (at >= 0 && lines.size() > at + 1) return lines.get(at + 1);
                if (System.nanoTime() > end) throw new AssertionError("no " + type + " event but: " + lines);
                Thread.sleep(50);
            }
        }
    }

    /** The authenticator's code for now, plus {@code ahead} steps (a step is taken once). */
    String totp(int ahead) {
        // The panel takes each code once, so a second sign-in within the same 30 s step needs
        // totp(1).
        return Totp.code(Totp.decode(secret), System.currentTimeMillis() / 30_000 + ahead);
    }

    /** Any request, answered with its status and body; {@code header} false leaves out the panel's request header. */
    Answer call(String method, String path, String json, boolean header) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Leaving the header out lets tests check that the panel refuses such requests; the shown
        // tests expect 403.
        if (header) b.header("X-QuavonexCore", "1");
        return answer(b);
    }

    record Answer(int status, String body, HttpResponse<String> response) {
        JsonObject json() { return JsonParser.parseString(body).getAsJsonObject(); }
        String error() { return json().get("error").getAsString(); }
    }

    private Answer answer(HttpRequest.Builder b) throws Exception {
        if (!cookie.isEmpty()) b.header("Cookie", cookie);
        b.timeout(Duration.ofSeconds(30));
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // A new session cookie replaces the stored one, keeping only what comes before the first
        // semicolon; a response without sc_session leaves it unchanged.
        r.headers().allValues("Set-Cookie").stream().filter(v -> v.startsWith("sc_session="))
                .findFirst().ifPresent(v -> cookie = v.split(";", 2)[0]);
        return new Answer(r.statusCode(), r.body(), r);
    }

    /** The answer's JSON; a status other than 200 fails with the panel's error. */
    private JsonElement send(HttpRequest.Builder b) throws Exception {
        Answer r = answer(b);
        // The failure names the path, status and body, so a broken step shows the panel's own
        // error text.
        if (r.status() != 200) throw new AssertionError(r.response().request().uri().getPath() + " answered " + r.status() + ": " + r.body());
        return JsonParser.parseString(r.body());
    }
}
