/*
 * Runs an asynchronous pass every 15 seconds that, while ProxyLink.needsLink() is true and the
 * config allows it, walks a list of likely proxy addresses and runs a two-step exchange at each. A
 * start request returns a ticket and a code, onPing appends the code to the server-list MOTD, and
 * finish requests repeat until the proxy hands back name, key and addresses. Those go to
 * ProxyLink.enrol, which makes needsLink false and stops further passes. The code field is shared
 * between the timer thread and the ping handler, and is cleared after each address whatever the
 * outcome; when every address fails, passes are put off for five minutes.
 */
package tech.quavonex.core.companion.paper;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Links this server to its proxy on its own.
 *
 * <p>While the link has no usable key, this asks the proxy at each likely address
 * for a code, shows the code in the server list MOTD so the proxy can tell which
 * server asked, and then collects the link details. It can be turned off with
 * {@code proxy-link.self}.</p>
 */
final class SelfLink implements Listener {

    /**
     * The plugin.
     */
    private final JavaPlugin plugin;
    /**
     * The link to hand the details to.
     */
    private final ProxyLink link;
    /**
     * The HTTP client, with a short connect timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3))
            .version(HttpClient.Version.HTTP_1_1).build();

    /**
     * The code currently shown in the MOTD, if any.
     */
    private volatile String code;
    /**
     * When the next try is allowed.
     */
    private volatile long nextTry;
    /**
     * True while a try is being made.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    /**
     * @param plugin the plugin.
     * @param link the link to hand the details to.
     */
    SelfLink(final JavaPlugin plugin, final ProxyLink link) {
        this.plugin = plugin;
        this.link = link;
    }

    /**
     * Begin.
     */
    void start() {
        // Registering is what makes onPing receive Paper's server list pings.
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
        // First pass 200 ticks after start, then every 300 ticks, which is 10 s and 15 s at the
        // normal 20 ticks per second, on a scheduler thread rather than the main one.
        this.plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                this.plugin, this::tick, 200L, 300L);
    }

    /**
     * @param event the ping.
     */
    @EventHandler
    public void onPing(final PaperServerListPingEvent event) {
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // append.
        final String shown = this.code;
        if (shown != null) {
            // The code goes after the existing MOTD with a leading space: a MOTD Lobby and code 42
            // shows Lobby quavonex-link-42.
            event.motd(event.motd().append(
                    Component.text(" " + shown)));
        }
    }

    /**
     * One pass, off the main thread.
     */
    private void tick() {
        // One attempt can sleep 10 s and wait on 30 s requests, longer than the 15 s period, so a
        // pass that finds another still busy returns at once.
        if (!this.busy.compareAndSet(false, true)) {
            return;
        }
        try {
            this.tryOnce();
        } finally {
            this.busy.set(false);
        }
    }

    /**
     * Try to link, if a link is needed and a try is due.
     */
    private void tryOnce() {
        // Nothing is sent when a key is held, during the five-minute wait after a wholly failed
        // round, or once the plugin is disabled.
        if (!this.link.needsLink() || System.currentTimeMillis() < this.nextTry
                || !this.plugin.isEnabled()) {
            return;
        }
        // proxy-link.self defaults to true when absent.
        if (!this.plugin.getConfig().getBoolean("proxy-link.self", true)) {
            return;
        }
        String tried = null;
        for (final String base : this.candidates()) {
            try {
                // attempt returns false when the code was never found in its four finish tries;
                // that address is noted and the next one tried.
                if (this.attempt(base)) {
                    return;
                }
                tried = base + " (no server showed the code)";
            } catch (final IOException | RuntimeException error) {
                // NotYet from the start step also lands here, as an IOException with the message
                // not yet.
                tried = base + " (" + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()) + ")";
            } catch (final InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                // Cleared after every address, success or not, so the MOTD never keeps a code from
                // a finished or abandoned attempt.
                this.code = null;
            }
        }
        this.plugin.getLogger().info("Could not link to the proxy by itself yet (last tried " + tried
                + "); trying again in 5 minutes, or when a player joins.");
        // Set only when every address failed; a success returns earlier, and needsLink then keeps
        // later passes from calling.
        this.nextTry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * One whole attempt at one address.
     *
     * @param base the address.
     * @return true when linked.
     * @throws IOException when the back and forth fails.
     * @throws InterruptedException when sleeping is cut short.
     */
    private boolean attempt(final String base) throws IOException, InterruptedException {
        final JsonObject first = new JsonObject();
        first.addProperty("step", "start");
        final JsonObject started = this.post(base, first);
        // A reply without ticket or code makes get return null and the call throw
        // NullPointerException, which tryOnce records for this address.
        final String ticket = started.get("ticket").getAsString();
        this.code = "quavonex-link-" + started.get("code").getAsString();
        final JsonObject ask = new JsonObject();
        ask.addProperty("step", "finish");
        ask.addProperty("ticket", ticket);

        // Give the proxy time to see the code before asking for the result.
        for (int i = 0; i < 4; i++) {
            // Finish is asked 1, 4, 7 and 10 seconds after the code is set, so pings in that time
            // already carry it.
            Thread.sleep(i == 0 ? 1000L : 3000L);
            final JsonObject answer;
            try {
                answer = this.post(base, ask);
            } catch (final NotYet pending) {
                // A 404 means not yet; any other error leaves the loop and ends this address's
                // attempt.
                continue;
            }
            final List<String> urls = new ArrayList<>();
            // urls must be an array of strings; without it getAsJsonArray returns null and the
            // loop throws.
            for (final JsonElement value : answer.getAsJsonArray("urls")) {
                urls.add(value.getAsString());
            }
            this.link.enrol(answer.get("server").getAsString(), answer.get("key").getAsString(), urls);
            return true;
        }
        return false;
    }

    /**
     * The proxy has not found the code yet.
     */
    private static final class NotYet extends IOException {
        /**
         * Thrown on a 404 answer.
         */
        NotYet() {
            super("not yet");
        }
    }

    /**
     * Send a question and return the proxy's answer.
     *
     * @param base the address.
     * @param ask the question.
     * @return the answer.
     * @throws IOException when it fails, or is not an answer.
     * @throws InterruptedException when the wait is interrupted.
     */
    private JsonObject post(final String base, final JsonObject ask) throws IOException, InterruptedException {
        // Both steps use the same path; the 30 second timeout is far longer than the 5 seconds
        // ProxyLink allows.
        final HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/companion/enrol"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("X-QuavonexCore", "1")
                .POST(HttpRequest.BodyPublishers.ofString(ask.toString(), StandardCharsets.UTF_8))
                .build();
        final HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // 404 becomes NotYet so attempt can tell a pending code from a real failure; to every
        // other caller it is still an IOException.
        if (response.statusCode() == 404) {
            throw new NotYet();
        }
        if (response.statusCode() != 200) {
            throw new IOException("answer " + response.statusCode());
        }
        // A body that is not JSON throws Gson's JsonSyntaxException, a RuntimeException that
        // tryOnce catches.
        final JsonElement parsed = JsonParser.parseString(response.body());
        if (!parsed.isJsonObject()) {
            throw new IOException("not the proxy's answer");
        }
        return parsed.getAsJsonObject();
    }

    /**
     * Where the proxy is expected to be found: the configured address first, then
     * the default route's gateway, Docker's usual bridge gateways, Docker's host
     * alias and the loopback, each on the configured port.
     *
     * @return the addresses, in order.
     */
    private List<String> candidates() {
        // The port applies only to the generated addresses; the configured URL keeps whatever port
        // it carries.
        final int port = this.plugin.getConfig().getInt("proxy-link.port", 8085);
        // LinkedHashSet keeps first-insertion order and drops repeats, so a gateway equal to a
        // fixed address appears once, in gateway position.
        final Set<String> urls = new LinkedHashSet<>();
        final String stated = this.plugin.getConfig().getString("proxy-link.url", "").strip();
        if (!stated.isEmpty()) {
            // Trailing slashes are stripped, so a base ending in :8085// becomes :8085 and the
            // appended path gets a single slash.
            urls.add(stated.replaceAll("/+$", ""));
        }
        // Null where /proc/net/route cannot be read, and then only the fixed addresses follow the
        // configured one.
        final String gateway = gateway();
        if (gateway != null) {
            urls.add("http://" + gateway + ":" + port);
        }
        // Docker's usual bridge gateways, for when the route table gave nothing.
        urls.add("http://172.18.0.1:" + port);
        urls.add("http://172.17.0.1:" + port);
        urls.add("http://host.docker.internal:" + port);
        urls.add("http://127.0.0.1:" + port);
        return new ArrayList<>(urls);
    }

    /**
     * The default gateway, read from the route table in {@code /proc}.
     *
     * @return the address, or null.
     */
    static String gateway() {
        try {
            for (final String line : Files.readAllLines(Path.of("/proc/net/route"))) {
                // Columns are interface, destination, gateway; the header line has Destination in
                // the second column, so it never matches.
                final String[] parts = line.trim().split("\\s+");
                // The destination zero is the default route; the gateway is written
                // least significant byte first, in hex.
                if (parts.length >= 3 && parts[1].equals("00000000") && !parts[2].equals("00000000")) {
                    // The first default route with a non-zero gateway is taken; a zero gateway
                    // means the route has none.
                    return gatewayFromHex(parts[2]);
                }
            }
        } catch (final IOException | RuntimeException ignored) {
            // No route table to read; the other addresses are still worth trying.
        }
        return null;
    }

    /**
     * A gateway address from its hex in the route table.
     *
     * @param hex the hex, least significant byte first.
     * @return the address.
     */
    static String gatewayFromHex(final String hex) {
        final long value = Long.parseLong(hex, 16);
        return (value & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 24) & 0xFF);
    }
}
