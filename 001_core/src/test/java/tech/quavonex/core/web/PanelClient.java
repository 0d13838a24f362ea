package tech.quavonex.core.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
    public static final String PASSWORD = "Blue-Kettle-Sings-42";
    private final HttpClient http = HttpClient.newHttpClient();
    private final String base;
    private String cookie = "";

    private PanelClient(TestNetwork n) {
        base = "http://127.0.0.1:" + n.webPort;
    }

    /** Signs the player (who needs shottycore.panel) in, setting up their new panel account. */
    public static PanelClient signIn(TestNetwork n, StandInPlayer staff) throws Exception {
        PanelClient c = new PanelClient(n);
        n.run(staff, "panel login");
        Matcher code = Pattern.compile("\\(code (\\d{6})").matcher(n.await(staff, "(code "));
        if (!code.find()) throw new AssertionError("no code in the panel link");
        c.post("/api/login/game", "{\"name\":\"" + staff.getUsername() + "\",\"code\":\"" + code.group(1) + "\"}");
        c.post("/api/account/setup/password", "{\"password\":\"" + PASSWORD + "\"}");
        String secret = c.post("/api/account/setup/totp", "{}").getAsJsonObject().get("secret").getAsString();
        String now = Totp.code(Totp.decode(secret), System.currentTimeMillis() / 30_000);
        c.post("/api/account/setup/confirm", "{\"code\":\"" + now + "\"}");
        return c;
    }

    public JsonElement get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    public JsonElement post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("X-QuavonexCore", "1")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** The answer's JSON; a status other than 200 fails with the panel's error. */
    private JsonElement send(HttpRequest.Builder b) throws Exception {
        if (!cookie.isEmpty()) b.header("Cookie", cookie);
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        r.headers().allValues("Set-Cookie").stream().filter(v -> v.startsWith("sc_session="))
                .findFirst().ifPresent(v -> cookie = v.split(";", 2)[0]);
        if (r.statusCode() != 200) throw new AssertionError(r.request().uri().getPath() + " answered " + r.statusCode() + ": " + r.body());
        return JsonParser.parseString(r.body());
    }
}
