package tech.quavonex.core;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.velocitypowered.proxy.standin.StandInLauncher;
import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInProxy;

import org.yaml.snakeyaml.Yaml;

/**
 * Test fixture, not a test: QuavonexCore started on the stand-in Velocity proxy the way its launcher starts it
 * (velocity-plugin.json, Guice, ProxyInitializeEvent), against the test database, with a config in a temporary
 * data folder whose outside services all point at 127.0.0.1. A test joins players, has them run commands or chat,
 * and reads what they and the console were sent. Backends "lobby" and "survival" are registered (nothing listens).
 */
public final class TestNetwork implements AutoCloseable {
    public final StandInProxy proxy;
    public final QuavonexCore core;
    public final Path dataDir;
    /** Port of the web panel, on 127.0.0.1. */
    public final int webPort;
    /**
     * Temporary folder holding the data folder; close() removes all of it.
     */
    private final Path root;
    /**
     * Every line the proxy prints, appended by whatever thread prints it while tests read it,
     * hence copy-on-write.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();
    /**
     * Permissions each test gave a player, by username; a rejoin under the same name replaces the
     * set.
     */
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();

    public static TestNetwork start() throws Exception {
        return start(Map.of());
    }

    /** @param config dotted config keys set over the bundled config.yml, e.g. {@code "modules.vpn-check", false} */
    public static TestNetwork start(Map<String, Object> config) throws Exception {
        return new TestNetwork(config);
    }

    private TestNetwork(Map<String, Object> overrides) throws Exception {
        // A fresh temporary root per network, so runs never share files.
        root = Files.createTempDirectory("quavonex-test");
        dataDir = root.resolve("shottycore");
        // Picked before the config is written, since the panel's port and URLs are set from it.
        webPort = freePort();
        // A base URL on a port that was found free and then closed again, so outside calls to it
        // fail at once.
        String nowhere = "http://127.0.0.1:" + freePort();
        Map<String, Object> settings = new LinkedHashMap<>();
        // Database settings come from the QUAVONEX_DB_ variables when set and not blank, otherwise
        // from these local defaults.
        settings.put("database.host", env("QUAVONEX_DB_HOST", "127.0.0.1"));
        settings.put("database.port", Integer.parseInt(env("QUAVONEX_DB_PORT", "3306")));
        settings.put("database.name", env("QUAVONEX_DB_NAME", "quavonex_test"));
        settings.put("database.user", env("QUAVONEX_DB_USER", "quavonex"));
        settings.put("database.password", env("QUAVONEX_DB_PASSWORD", "quavonex"));
        settings.put("web-panel.bind", "127.0.0.1");
        settings.put("web-panel.port", webPort);
        settings.put("web-panel.public-url", "http://127.0.0.1:" + webPort);
        settings.put("public-api.site-url", "http://127.0.0.1:" + webPort);
        settings.put("vpn-check.api-url", nowhere + "/");
        // Country lookup stays off unless a test turns it on.
        settings.put("statistics.geoip", false);
        settings.put("statistics.geoip-url", nowhere + "/geo.csv.gz");
        settings.put("store.stripe-api", nowhere);
        settings.put("email.enabled", false);
        settings.put("email.host", "127.0.0.1");
        // Overrides go in last, so a test's value replaces any default above.
        settings.putAll(overrides);
        writeConfig(settings);

        // Every printed line is kept for consoleLines() and for join failure messages.
        proxy = new StandInProxy(console::add);
        proxy.addServer("lobby", new InetSocketAddress("127.0.0.1", freePort()));
        proxy.addServer("survival", new InetSocketAddress("127.0.0.1", freePort()));
        var luckPerms = StandInLauncher.luckPerms(proxy);
        // && binds tighter than ||, so a player passes with a direct grant or "*", or else when
        // LuckPerms grants the permission.
        proxy.permissions = (p, perm) -> {
            Set<String> g = grants.get(p.getUsername());
            return g != null && (g.contains(perm) || g.contains("*")) || luckPerms != null && luckPerms.test(p, perm);
        };
        // Plugins load with root as their folder, and QuavonexCore is picked out by type.
        List<Object> plugins = StandInLauncher.loadPlugins(proxy, TestNetwork.class.getClassLoader(), root);
        core = (QuavonexCore) plugins.stream().filter(QuavonexCore.class::isInstance).findFirst().orElseThrow();
        // Initialized last, after the config file and both backends exist.
        StandInLauncher.initialize(proxy);
    }

    private void writeConfig(Map<String, Object> settings) throws Exception {
        Map<String, Object> yaml;
        // The bundled config.yml from the classpath, or an empty map when it is missing.
        try (InputStream in = TestNetwork.class.getResourceAsStream("/config.yml")) {
            yaml = in == null ? new LinkedHashMap<>() : new Yaml().load(in);
        }
        // Each dotted key walks nested maps, creating missing ones, then sets the leaf, e.g.
        // "web-panel.port" puts the port under web-panel.
        settings.forEach((key, value) -> {
            Map<String, Object> at = yaml;
            String[] parts = key.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                // Assumes every level on the path is a map; a scalar there fails with
                // ClassCastException.
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) at.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
                at = next;
            }
            at.put(parts[parts.length - 1], value);
        });
        // The data folder is created here, before the proxy exists.
        Files.createDirectories(dataDir);
        Files.writeString(dataDir.resolve("config.yml"), new Yaml().dump(yaml));
    }

    /** Logs a player in (from 127.0.0.1) with these permissions ("*" is all); fails when the login is refused. */
    public StandInPlayer join(String name, String... permissions) throws Exception {
        return joinFrom(name, "127.0.0.1", permissions);
    }

    public StandInPlayer joinFrom(String name, String ip, String... permissions) throws Exception {
        // Grants are in place before the join, so checks made during login already see them.
        grants.put(name, ConcurrentHashMap.newKeySet());
        grants.get(name).addAll(List.of(permissions));
        // Protocol 772 with the vanilla brand, waiting up to 30 s; an empty result means the login
        // was refused.
        return proxy.join(name, ip, 772, "vanilla").get(30, TimeUnit.SECONDS)
                .orElseThrow(() -> new AssertionError(name + " could not join: " + console));
    }

    /** The player types a command line (without the slash); returns when the proxy has handled it. */
    public void run(StandInPlayer player, String line) throws Exception {
        // Waits up to 30 s.
        proxy.commands().executeAsync(player, line).get(30, TimeUnit.SECONDS);
    }

    public void chat(StandInPlayer player, String text) throws Exception {
        proxy.chat(player, text).get(30, TimeUnit.SECONDS);
    }

    /** A command typed on the proxy console. */
    public void console(String line) throws Exception {
        proxy.commands().executeAsync(proxy.getConsoleCommandSource(), line).get(30, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s for a message to the player that contains the text, and returns it. */
    public String await(StandInPlayer player, String text) throws InterruptedException {
        return await(player::received, text, player.getUsername());
    }

    /** Waits up to 10 s for a line to the console that contains the text, and returns it. */
    public String awaitConsole(String text) throws InterruptedException {
        return await(this::consoleLines, text, "the console");
    }

    /** What the console was sent, oldest first. */
    public List<String> consoleLines() {
        List<String> out = new ArrayList<>();
        // Only lines tagged "[console] " count, with the ten-character tag removed.
        for (String l : console) if (l.startsWith("[console] ")) out.add(l.substring(10));
        return out;
    }

    private static String await(java.util.function.Supplier<List<String>> lines, String text, String who)
            throws InterruptedException {
        // Deadline on nanoTime, which does not jump when the wall clock changes.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            // Checks before the deadline test, so lines already present are returned even after
            // the time is up.
            for (String l : lines.get()) if (l.contains(text)) return l;
            if (System.nanoTime() > end) throw new AssertionError(who + " was not sent \"" + text + "\" but: " + lines.get());
            // Polls every 50 ms.
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception {
        // The proxy is shut down before its files are removed.
        StandInLauncher.shutdown(proxy);
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order deletes children before the folders that hold them.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        // Blank values count as unset.
        return v == null || v.isBlank() ? def : v;
    }

    private static int freePort() throws Exception {
        // Binds port 0 on loopback to learn a free port, then closes it, so the port is known free
        // only at that moment.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
