/*
 * Exercises the statistics module and the per-server feature switches on one shared TestNetwork
 * started with country lookup on. Statistics steps that normally run on the module's timer are
 * driven directly through reflection by stats(). The module's GeoIp instance is read out of its
 * field, so the test refreshes the very object the module queries. Switch tests go through the web
 * panel, the proxy's plugin channel to backends, and the companion HTTP sync endpoint, whose
 * per-server key key() derives from the proxy's secret file. The tests share the database, so
 * names carry a per-run suffix and switches that were set are put back at the end.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.geo.GeoIp;
import tech.quavonex.core.module.stats.StatsModule;
import tech.quavonex.core.web.PanelClient;

/** Statistics (samples, countries, open sessions, purge, report) and the per-server switches. */
class StatsSwitchesTest {
    /**
     * Shared by every test in the class; set once in start() and closed in stop().
     */
    static TestNetwork net;
    /**
     * Per-run suffix in base 36, so player names differ between runs on the same database; a
     * non-negative remainder below 100000 gives at most four characters, e.g. 99999 gives "255r".
     */
    static final String RUN = Long.toString(System.nanoTime() % 100000, 36);
    /**
     * Per-run third octet for the joining player's address and a seed for the stray session's
     * UUID; with a non-negative remainder it lies in 1 to 250.
     */
    static final int IP = (int) (System.nanoTime() % 250) + 1;

    @BeforeAll
    static void start() throws Exception {
        // The fixture writes statistics.geoip as false, but these overrides are applied after its
        // defaults, so country lookup is on here and the VPN check is off.
        net = TestNetwork.start(Map.of("statistics.geoip", true, "modules.vpn-check", false));
    }

    @AfterAll
    static void stop() throws Exception {
        // net stays null when start() threw, and there is then nothing to close.
        if (net != null) net.close();
    }

    static String name(String base) {
        return base + RUN;
    }

    /** Runs a private method of the statistics module, as its timer (or its enable) does. */
    static Object stats(String method, Object... args) throws Exception {
        // Looks up the running module instance, so the private method acts on the live state the
        // proxy uses.
        StatsModule m = net.core.modules().get("statistics", StatsModule.class).orElseThrow();
        // Picks the first declared method with that name, whatever its parameters, so the caller
        // must pass arguments that fit it; exceptions thrown inside it arrive wrapped in
        // InvocationTargetException.
        for (var x : StatsModule.class.getDeclaredMethods()) {
            if (x.getName().equals(method)) {
                // Needed because the methods are private; without it invoke throws
                // IllegalAccessException.
                x.setAccessible(true);
                return x.invoke(m, args);
            }
        }
        // An unknown name fails the test with the method name as the message.
        throw new AssertionError(method);
    }

    /** An IP-to-country file as the download leaves it: 10.0.0.0/8 is NL. */
    static void countryFile(Path file) throws Exception {
        // The GeoIp folder may not exist yet, and newOutputStream does not create parent folders.
        Files.createDirectories(file.getParent());
        // Closing the writer finishes the gzip trailer, without which the file cannot be read
        // back.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.US_ASCII)) {
            for (int b = 0; b < 256; b++) for (int c = 0; c < 256; c++) w.write("10." + b + "." + c + ".0,10." + b + "." + c + ".255,NL\n");
        }
    }

    @Test
    void aDownloadTooShortToLoadKeepsLastMonthsFile(@TempDir Path dir) throws Exception {
        // Last month's file is on disk; this month's downloads, but holds one range, too few to load.
        YearMonth last = YearMonth.now(ZoneOffset.UTC).minusMonths(1);
        // Named after last month in UTC, the same zone used for now(), so refresh finds an older
        // edition already on disk.
        Path kept = dir.resolve("dbip-country-lite-" + last + ".csv.gz");
        countryFile(kept);
        // The download body: a gzip holding a single range, which the refresh is expected to
        // reject as too short.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("10.0.0.0,10.0.0.255,NL\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Port 0 lets the system choose a free loopback port, which the URL below reads back from
        // getAddress().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            // Fixed-length response of exactly the gzip bytes.
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
            ex.close();
        });
        site.start();
        try {
            // The handler answers every path, so whatever {year}-{month} expands to, the request
            // gets the short file.
            GeoIp geo = new GeoIp(dir, net.core.logger(), "http://127.0.0.1:" + site.getAddress().getPort() + "/{year}-{month}.csv.gz");
            geo.refresh();
            // The edition stays last month's, because the short download did not replace the
            // loaded data.
            assertEquals(last.toString(), geo.edition());
            // The older file is also not deleted after the failed load.
            assertTrue(Files.exists(kept));
        } finally {
            // In finally, so the server stops even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    void samplesCountriesOpenSessionsAndPurge() throws Exception {
        // This month's IP-to-country file on disk, as the download leaves it: 10.0.0.0/8 is NL.
        countryFile(net.dataDir.resolve("geoip/dbip-country-lite-" + YearMonth.now(ZoneOffset.UTC) + ".csv.gz"));
        StatsModule m = net.core.modules().get("statistics", StatsModule.class).orElseThrow();
        // Reads the module's own GeoIp from its private field, so the refresh below loads data
        // into the instance the sample step uses.
        var geoField = StatsModule.class.getDeclaredField("geo");
        geoField.setAccessible(true);
        GeoIp geo = (GeoIp) geoField.get(m);
        // The configured download URL points at a port with nothing listening, so readiness here
        // rests on the file just written.
        geo.refresh();
        assertTrue(geo.ready());

        StandInPlayer p = net.joinFrom(name("Geo"), "10.60." + IP + ".5", "shottycore.profile", "shottycore.sessions.ip");
        String id = p.getUniqueId().toString();
        // Waits until the join has written exactly one session row for this player before
        // sampling.
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM sessions WHERE uuid = ?", id) == 1);
        // Start of the current hour in epoch milliseconds, e.g. 7_250_000 becomes 7_200_000;
        // stats_server_hours rows are keyed by it.
        long hour = System.currentTimeMillis() / 3_600_000 * 3_600_000;
        // Taken before sampling, so the check below sees growth even if earlier samples already
        // filled this hour's row.
        long before = Rows.count(net, "SELECT COALESCE(SUM(player_seconds), 0) FROM stats_server_hours WHERE server = 'lobby' AND hour_start = ?", hour);
        // One run of the timer step: it fills in the country for the player and the open session,
        // adds player time to the lobby's hour and writes the heartbeat.
        stats("sample");
        // Polled, since the player row may be written after sample() returns.
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM players WHERE uuid = ? AND country = 'NL'", id) == 1);
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM sessions WHERE uuid = ? AND country = 'NL'", id));
        assertTrue(Rows.count(net, "SELECT player_seconds FROM stats_server_hours WHERE server = 'lobby' AND hour_start = ?", hour) > before);
        // The heartbeat is stored as epoch milliseconds and must come from the sample just run,
        // within ten seconds.
        long beat = Rows.count(net, "SELECT value FROM core_state WHERE name = 'stats.heartbeat'");
        assertTrue(System.currentTimeMillis() - beat < 10_000);
        // The profile command must show the looked-up country.
        net.run(p, "profile " + p.getUsername());
        net.await(p, "(NL)");

        // A session a stopped proxy left open is closed at the heartbeat; an online player's stays open.
        String gone = "00000000-0000-0000-0001-0000000" + String.format("%05d", IP * 100 + (int) (System.nanoTime() % 100));
        // Joined two hours ago with no left_at, as if the proxy had stopped without closing it.
        long old = System.currentTimeMillis() - 7_200_000;
        try (Connection c = net.core.database().connection()) {
            Sql.update(c, "INSERT INTO sessions (uuid, ip, joined_at) VALUES (?, '10.0.0.1', ?)", gone, old);
            // An hour row 91 days older than the current hour for a server named gone, old enough
            // for purge to remove.
            Sql.update(c, "INSERT INTO stats_server_hours (hour_start, server, player_seconds, peak) VALUES (?, 'gone', 60, 1)",
                    hour - TimeUnit.DAYS.toMillis(91));
            // Runs on the same connection, so it sees the rows just inserted.
            stats("closeStaleSessions", c);
        }
        // The stale session is closed at the last heartbeat time, not at the current time.
        assertEquals(beat, Rows.count(net, "SELECT left_at FROM sessions WHERE uuid = ?", gone));
        // The online player's session is left open.
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM sessions WHERE uuid = ? AND left_at IS NULL", id));
        // Its deletion is polled below, not assumed done on return.
        stats("purge");
        // Only the old row for gone is checked, so rows other tests wrote for lobby do not matter.
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM stats_server_hours WHERE server = 'gone' AND hour_start < ?", hour) == 0);

        // The statistics page.
        StandInPlayer admin = net.join(name("Sta"), "shottycore.panel", "shottycore.stats", "shottycore.features");
        PanelClient panel = PanelClient.signIn(net, admin);
        JsonObject report = panel.get("/api/stats?range=24h&tz=UTC").getAsJsonObject();
        // Two players online: p and the admin.
        assertEquals(2, report.getAsJsonObject("summary").get("online_now").getAsInt());
        assertTrue(report.getAsJsonObject("servers").getAsJsonArray("rows").toString().contains("\"server\":\"lobby\""));
        assertTrue(report.getAsJsonObject("countries").get("ready").getAsBoolean());
        assertTrue(report.getAsJsonObject("countries").getAsJsonArray("rows").toString().contains("\"code\":\"NL\""));
        // A 1y range is refused, which the panel client surfaces as an AssertionError.
        assertThrows(AssertionError.class, () -> panel.get("/api/stats?range=1y&tz=UTC"));
        // Quits wait for completion, so the next test starts with these players gone.
        p.quit().get();
        admin.quit().get();
    }

    @Test
    void switchesAreSetDeliveredReportedSyncedAndEnforced() throws Exception {
        StandInPlayer admin = net.join(name("Swa"), "shottycore.panel", "shottycore.features", "shottycore.list");
        PanelClient panel = PanelClient.signIn(net, admin);
        // The switches view lists a catalog of feature keys, and homes must be one of them.
        JsonObject view = panel.get("/api/switches").getAsJsonObject();
        assertTrue(view.getAsJsonArray("catalog").toString().contains("\"key\":\"homes\""));

        // Set from the panel: stored, and pushed to the backend at once.
        panel.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"homes\",\"enabled\":false}");
        // No enabled row remains for lobby and homes.
        assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM server_switches WHERE server = 'lobby' AND feature = 'homes' AND enabled"));
        // Checks the plugin message payload itself, not just that something was sent.
        assertTrue(switched("lobby", "homes", false));
        // flying is not a switchable feature, so the panel refuses it.
        assertThrows(AssertionError.class, () -> panel.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"flying\",\"enabled\":false}"));

        // Delivered to the backend a player connects to.
        StandInPlayer p = net.join(name("Swp"), "shottycore.list");
        // Moving to survival first makes the move to lobby below a fresh connection.
        p.createConnectionRequest(net.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        // Counted after leaving lobby, so the wait below sees exactly the one message sent on
        // reconnect.
        int was = Backends.sent(net, "lobby", ChatGuard.SWITCHES).size();
        p.createConnectionRequest(net.proxy.getServer("lobby").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        Rows.waitFor(() -> Backends.sent(net, "lobby", ChatGuard.SWITCHES).size() == was + 1);

        // The backend reports what it wants and runs.
        net.proxy.fromBackend(p, ChatGuard.CHANNEL, ChatGuard.message(ChatGuard.STATE, out -> {
            // STATE payload: an entry count as one byte, then for each entry the feature key and
            // two flags; after it the panel shows homes available but neither on nor running.
            out.writeByte(1);
            out.writeUTF("homes");
            out.writeBoolean(true);
            out.writeBoolean(false);
        })).get(10, TimeUnit.SECONDS);
        JsonObject homes = feature(panel, "lobby", "homes");
        assertTrue(homes.get("available").getAsBoolean());
        assertFalse(homes.get("on").getAsBoolean());
        assertFalse(homes.get("running").getAsBoolean());

        // A companion syncing over HTTP gets the wanted set, and reports its state.
        JsonObject sync = sync("{\"server\":\"survival\",\"key\":\"" + key("survival") + "\",\"platform\":\"Fabric\",\"version\":\"1\","
                + "\"state\":[{\"key\":\"kits\",\"wanted\":true,\"running\":true}],\"switches\":\"\",\"runs\":false}");
        // A companion reporting its state gets back a seconds value, and survival, with no
        // switches set, gets no switch set.
        assertTrue(sync.has("seconds"));
        assertFalse(sync.has("switches"));
        // The reported running flag for kits shows in the panel.
        assertTrue(feature(panel, "survival", "kits").get("running").getAsBoolean());
        // An empty revision asks for the full set: lobby gets its set with homes off, plus a rev.
        JsonObject lobby = sync("{\"server\":\"lobby\",\"key\":\"" + key("lobby") + "\",\"switches\":\"\",\"runs\":false}");
        assertEquals(false, lobby.getAsJsonObject("switches").getAsJsonObject("set").get("homes").getAsBoolean());
        String rev = lobby.getAsJsonObject("switches").get("rev").getAsString();
        // Sending back the rev it was given yields no switches member, since nothing changed.
        assertFalse(sync("{\"server\":\"lobby\",\"key\":\"" + key("lobby") + "\",\"switches\":\"" + rev + "\"}").has("switches"));
        // Each key is an HMAC of the server's own name, so survival's key is refused for lobby
        // with 403.
        assertEquals(403, post("/api/companion/sync", "{\"server\":\"lobby\",\"key\":\"" + key("survival") + "\"}").statusCode());

        // A network command switched off here goes on to the backend instead.
        panel.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"cmd:lookups\",\"enabled\":false}");
        assertFalse(net.proxy.commands().executeAsync(p, "list").get(10, TimeUnit.SECONDS));
        // On survival the switch does not apply, so the proxy runs list itself.
        p.createConnectionRequest(net.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        assertTrue(net.proxy.commands().executeAsync(p, "list").get(10, TimeUnit.SECONDS));
        // Both switches are put back on, so lobby's stored state does not carry into other tests
        // sharing the database.
        panel.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"cmd:lookups\",\"enabled\":true}");
        panel.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"homes\",\"enabled\":true}");
        p.quit().get();
        admin.quit().get();
    }

    static boolean switched(String server, String key, boolean on) throws Exception {
        // Each sent SWITCHES message is read from its start: a one-byte entry count, then key and
        // flag pairs.
        for (DataInputStream in : Backends.sent(net, server, ChatGuard.SWITCHES)) {
            int n = in.readUnsignedByte();
            // & rather than && makes readBoolean run even when the key differs, which keeps the
            // stream in step with the next pair.
            for (int i = 0; i < n; i++) if (in.readUTF().equals(key) & in.readBoolean() == on) return true;
        }
        // False when no message carried that key with that value.
        return false;
    }

    static JsonObject feature(PanelClient panel, String server, String key) throws Exception {
        // Re-reads the switches view on each call, so it reflects the latest reports.
        for (var s : panel.get("/api/switches").getAsJsonObject().getAsJsonArray("servers")) {
            if (s.getAsJsonObject().get("name").getAsString().equals(server)) {
                // Gson returns null when the server has no entry for that key.
                return s.getAsJsonObject().getAsJsonObject("features").getAsJsonObject(key);
            }
        }
        // A server missing from the view fails the test with its name.
        throw new AssertionError(server);
    }

    /** A server's companion key, from the proxy's secret file (written here first if the proxy has none yet). */
    static String key(String server) throws Exception {
        Path file = net.dataDir.resolve("companion-link.secret");
        if (!Files.exists(file)) {
            // When the file is absent, 32 random bytes are stored as 64 hex characters.
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            Files.writeString(file, HexFormat.of().formatHex(b));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // strip() drops a trailing newline or spaces before the hex is decoded.
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(Files.readString(file).strip()), "HmacSHA256"));
        // HMAC-SHA256 of "companion:" plus the server name, as 64 hex characters; sync requests
        // send this as key.
        return HexFormat.of().formatHex(mac.doFinal(("companion:" + server).getBytes(StandardCharsets.UTF_8)));
    }

    static HttpResponse<String> post(String path, String json) throws Exception {
        // A new client per call; every request carries the X-QuavonexCore header and a JSON body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + net.webPort + path))
                .header("X-QuavonexCore", "1").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonObject sync(String json) throws Exception {
        HttpResponse<String> r = post("/api/companion/sync", json);
        // A status other than 200 fails the test with the response body as the message.
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
