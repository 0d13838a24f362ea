package standin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.velocitypowered.proxy.standin.StandInLauncher;
import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInProxy;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;

/** The proxy with the plugin and both backends with their companions, joined as bin/run joins them. */
class NetworkBackendsTest {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static StandInProxy proxy;
    private static QuavonexCore core;
    private static Backends backends;
    /**
     * Temporary folder passed to loadPlugins; the plugin's config is written to its shottycore
     * subfolder.
     */
    private static Path root;

    @BeforeAll
    static void start() throws Exception {
        root = Files.createTempDirectory("quavonex-network");
        int web = freePort();
        Map<String, Object> yaml;
        // Starts from the plugin's own bundled config.yml, so sections not set below keep their
        // shipped values; set merges keys into a section rather than replacing it.
        try (InputStream in = QuavonexCore.class.getResourceAsStream("/config.yml")) {
            yaml = new Yaml().load(in);
        }
        set(yaml, "database", Map.of("host", env("QUAVONEX_DB_HOST", "127.0.0.1"), "port", Integer.parseInt(env("QUAVONEX_DB_PORT", "3306")),
                "name", env("QUAVONEX_DB_NAME", "quavonex_test"), "user", env("QUAVONEX_DB_USER", "quavonex"),
                "password", env("QUAVONEX_DB_PASSWORD", "quavonex")));
        set(yaml, "web-panel", Map.of("bind", "127.0.0.1", "port", web, "public-url", "http://127.0.0.1:" + web));
        set(yaml, "vpn-check", Map.of("api-url", "http://127.0.0.1:" + freePort() + "/"));
        set(yaml, "statistics", Map.of("geoip", false));
        set(yaml, "rewards", Map.of("money-server", "survival"));
        Files.createDirectories(root.resolve("shottycore"));
        Files.writeString(root.resolve("shottycore/config.yml"), new Yaml().dump(yaml));

        // Both backends get loopback addresses and are started before the proxy exists, and the
        // proxy is then told those same addresses.
        InetSocketAddress lobby = new InetSocketAddress("127.0.0.1", freePort());
        InetSocketAddress survival = new InetSocketAddress("127.0.0.1", freePort());
        backends = new Backends(LINES::add);
        backends.fabric("lobby", lobby, root.resolve("lobby/config"));
        // Needs the paper.jar system property; without it new File(null) throws a
        // NullPointerException and setup fails.
        backends.paper("survival", survival, root.resolve("survival").toFile(), new File(System.getProperty("paper.jar")));
        proxy = new StandInProxy(LINES::add);
        proxy.addServer("lobby", lobby);
        proxy.addServer("survival", survival);
        proxy.permissions = StandInLauncher.luckPerms(proxy);
        // Keeps the QuavonexCore instance among the loaded plugins; orElseThrow fails setup if it
        // did not load.
        core = (QuavonexCore) StandInLauncher.loadPlugins(proxy, NetworkBackendsTest.class.getClassLoader(), root).stream()
                .filter(QuavonexCore.class::isInstance).findFirst().orElseThrow();
        // Runs only after loadPlugins has returned the plugin.
        StandInLauncher.initialize(proxy);
    }

    @AfterAll
    static void stop() {
        // The null checks cover a start() that failed partway.
        if (proxy != null) StandInLauncher.shutdown(proxy);
        if (backends != null) backends.close();
    }

    @Test
    void playersLandOnTheBackendsWhoseCompanionsHearTheProxyAndItsChat() throws Exception {
        // A name such as "Nb42817": the nanoTime remainder keeps names from clashing across tests
        // and earlier runs that share the database.
        StandInPlayer alice = join("Nb" + System.nanoTime() % 100000);
        StandInPlayer staff = join("Ns" + System.nanoTime() % 100000);
        // The wildcard permission lets staff run freeze later in this test.
        staff.permit("*");
        // the try list puts them on the Fabric lobby, whose companion says hello
        await(() -> backends.fabric.player(alice.getUsername()) != null, "on the lobby");
        await(() -> core.chatGuard().companion("lobby").isPresent(), "the Fabric hello");
        assertEquals("Fabric", core.chatGuard().companion("lobby").orElseThrow().platform());
        // drop returns a future that completes with the companion's acknowledgement; a missing ACK
        // fails at the five-second get.
        assertTrue(core.chatGuard().drop(alice, "a blocked line").get(5, TimeUnit.SECONDS), "the Fabric companion's drop ACK");

        // a switch: off the lobby, onto survival, where the Paper companion says hello and status shows both
        connect(alice, "survival");
        connect(staff, "survival");
        // After the switch the Fabric backend must no longer hold alice, and Paper must.
        assertNull(backends.fabric.player(alice.getUsername()));
        assertNotNull(backends.paper.player(alice.getUsername()));
        await(() -> core.chatGuard().companion("survival").isPresent(), "the Paper hello");
        // The console's reply goes to LINES, so awaitLine checks it by prefix instead of a return
        // value.
        proxy.commands().executeAsync(proxy.getConsoleCommandSource(), "shottycore status").get(10, TimeUnit.SECONDS);
        awaitLine("[console] Server survival: companion Paper");
        awaitLine("[console] Server lobby: companion Fabric");

        // chat the proxy lets through reaches the players there; a drop asked of the companion is acknowledged
        proxy.chat(alice, "hello survival").get(10, TimeUnit.SECONDS);
        awaitReceived(staff, "<" + alice.getUsername() + "> hello survival");
        assertTrue(core.chatGuard().drop(alice, "some line").get(5, TimeUnit.SECONDS));

        // a command the proxy does not run runs there; /freeze on the proxy holds the player on Paper
        proxy.commands().executeAsync(alice, "balance").get(10, TimeUnit.SECONDS);
        awaitReceived(alice, "Balance: $");
        proxy.commands().executeAsync(staff, "freeze " + alice.getUsername()).get(10, TimeUnit.SECONDS);
        var bp = backends.paper.player(alice.getUsername());
        Location at = bp.getLocation();
        // move returns where the player ended up; while frozen, an attempt from x 100 to 120 still
        // gives 100. await retries because the freeze reaches Paper asynchronously.
        await(() -> backends.paper.move(bp, new Location(at.getWorld(), at.getX() + 20, at.getY(), at.getZ() + 20)).getX() == at.getX(),
                "frozen on survival");
        proxy.commands().executeAsync(staff, "freeze " + alice.getUsername()).get(10, TimeUnit.SECONDS);
        // The second freeze toggles it off, so the same kind of move must now change x.
        await(() -> backends.paper.move(bp, new Location(at.getWorld(), at.getX() + 20, at.getY(), at.getZ())).getX() != at.getX(),
                "released on survival");
    }

    @Test
    void votesAndGameWinsReachTheProxyOverTheLinkAndTheWinIsPaidOnTheMoneyServer() throws Exception {
        StandInPlayer bob = join("Nv" + System.nanoTime() % 100000);
        connect(bob, "survival");
        String site = "Site" + System.nanoTime() % 100000;
        backends.paper.vote(bob.getUsername(), site);
        // The vote travels from Paper to the proxy's database; exactly one row proves it was
        // stored once.
        await(() -> count("SELECT COUNT(*) FROM votes WHERE name = ? AND site = ?", bob.getUsername(), site) == 1,
                "the vote in the proxy's votes");

        // A win worth 40 is expected as one game_wins row with money 40 for survival.
        backends.console("survival", "gamewin spleef " + bob.getUsername() + " 40");
        awaitReceived(bob, bob.getUsername() + " won spleef!");
        assertEquals(1L, count("SELECT COUNT(*) FROM game_wins WHERE name = ? AND server = 'survival' AND money = 40", bob.getUsername()));
        // the reward runs on the survival console by a signed command handed over on sync
        await(() -> {
            backends.paper.runCommand(backends.paper.player(bob.getUsername()), "balance");
            return backends.paper.player(bob.getUsername()).messages().stream().anyMatch(m -> m.contains("$290.00"));
        }, "the prize paid on survival");
        // An "Unknown command" on the survival console would mean the handed-over reward command
        // was not recognised there.
        assertFalse(backends.paper.console().messages().stream().anyMatch(m -> m.contains("Unknown command")));
    }

    @Test
    void eachBackendsAnticheatFlagsReachTheProxyOnceAndTheLobbySendsAPlayerToSurvival() throws Exception {
        StandInPlayer cal = join("Nc" + System.nanoTime() % 100000), dan = join("Nd" + System.nanoTime() % 100000);
        await(() -> backends.fabric.player(dan.getUsername()) != null, "on the lobby");
        connect(cal, "survival");
        // Lobby flags dan for Reach with 3 violations and survival flags cal for Fly with 2.
        backends.flag("lobby", dan.getUsername(), "Reach", 3, "hit from 4.2 blocks");
        backends.flag("survival", cal.getUsername(), "Fly", 2, "hovering");
        await(() -> count("SELECT COUNT(*) FROM anticheat_flags WHERE uuid = ? AND server = 'lobby' AND check_name = 'Reach'"
                + " AND violations = 3", dan.getUniqueId().toString()) == 1, "the lobby's flag");
        await(() -> count("SELECT COUNT(*) FROM anticheat_flags WHERE uuid = ? AND server = 'survival' AND check_name = 'Fly'",
                cal.getUniqueId().toString()) == 1, "the survival flag");
        // no other backend's companion heard the flag too
        assertEquals(2L, count("SELECT SUM(alerts) FROM anticheat_flags WHERE uuid IN (?, ?)",
                dan.getUniqueId().toString(), cal.getUniqueId().toString()));

        // dan is made an operator on the lobby, where he stands, before he issues sendserver.
        backends.op("lobby", dan.getUsername());
        connect(cal, "lobby");
        proxy.commands().executeAsync(dan, "sendserver " + cal.getUsername() + " survival").get(10, TimeUnit.SECONDS);
        await(() -> backends.paper.player(cal.getUsername()) != null, "sent to survival");
        assertEquals("survival", cal.getCurrentServer().orElseThrow().getServerInfo().getName());
    }

    private static StandInPlayer join(String name) throws Exception {
        // An empty Optional from join fails the test through orElseThrow.
        return proxy.join(name, "127.0.0.1", 772, "vanilla").get(30, TimeUnit.SECONDS).orElseThrow();
    }

    private static void connect(StandInPlayer p, String server) throws Exception {
        // Fails unless the connection result reports success within ten seconds.
        assertTrue(p.createConnectionRequest(proxy.getServer(server).orElseThrow()).connect().get(10, TimeUnit.SECONDS).isSuccessful());
    }

    private static long count(String sql, Object... params) {
        try {
            // Runs the query on the plugin's database executor and waits up to ten seconds; any
            // failure becomes an AssertionError so the test fails instead of erroring.
            return core.database().async(c -> Sql.count(c, sql, params)).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void awaitReceived(StandInPlayer p, String text) throws InterruptedException {
        // Matches by substring, so colour codes or prefixes around the text still count.
        await(() -> p.received().stream().anyMatch(l -> l.contains(text)), p.getUsername() + " to be sent \"" + text + "\"");
    }

    private static void awaitLine(String text) throws InterruptedException {
        // Matches by prefix against every line collected so far, including ones from earlier
        // tests.
        await(() -> LINES.stream().anyMatch(l -> l.startsWith(text)), "the line \"" + text + "\"");
    }

    private static void await(BooleanSupplier what, String waitingFor) throws InterruptedException {
        // A twenty-second deadline polled every 100 ms, so about 200 checks before giving up.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!what.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("waited in vain for " + waitingFor + "; last lines: "
                    + new ArrayList<>(LINES).subList(Math.max(0, LINES.size() - 30), LINES.size()));
            Thread.sleep(100);
        }
    }

    /**
     * The unchecked cast assumes an existing section in the YAML is a map.
     */
    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> yaml, String section, Map<String, Object> values) {
        ((Map<String, Object>) yaml.computeIfAbsent(section, k -> new LinkedHashMap<>())).putAll(values);
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        // A set but blank variable falls back to the default too.
        return v == null || v.isBlank() ? def : v;
    }

    private static int freePort() throws Exception {
        // Binds port 0 on loopback so the system picks a free port, then closes the socket and
        // returns its number.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
