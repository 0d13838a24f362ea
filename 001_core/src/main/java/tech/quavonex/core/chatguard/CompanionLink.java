package tech.quavonex.core.chatguard;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.module.ModuleManager;

/**
 * Direct link between companion servers and this proxy.  Each server gets its
 * own key, derived from one secret file in the proxy's data directory, so one
 * server's key is never valid for another.
 */
public final class CompanionLink {

    /** A server counts as linked for this long after its last visit. */
    private static final long FRESH_MILLIS = 20_000L;
    /** At most one offering of the key per server this often. */
    private static final long OFFER_EVERY_MILLIS = 30_000L;
    private static final String SECRET_FILE = "companion-link.secret";

    private final QuavonexCore core;
    private final ChatGuard guard;
    /** Per-server feature switches: the wanted set, its revision, and what the server reports. */
    public interface Switches {
        String rev(String server);
        Map<String, Boolean> wanted(String server);
        void reported(String server, Map<String, boolean[]> says);
    }
    /** Command deliveries, handed out and answered through the link. */
    public interface Deliveries {
        List<Run> due(String server);
        void ran(String server, long id, String how, String said);
        record Run(long id, String player, String command) {}
    }
    private final Map<String, Long> seen = new ConcurrentHashMap<>();
    private final Map<String, Long> offered = new ConcurrentHashMap<>();
    private volatile Switches switches;
    private volatile Deliveries deliveries;
    /** Receives the votes that servers heard. */
    public interface Votes {
        /** {name, site, at-epoch-millis} in the order the server sent them. */
        void voted(String server, List<Vote> heard);
        record Vote(String name, String site, long at) {}
    }
    /** Receives the game wins that servers reported. */
    public interface Wins {
        /** Game wins heard from a server. */
        void won(String server, List<Win> heard);
        record Win(String game, String label, String uuid, String name, int money) {}
    }
    private volatile Wins wins;
    private volatile Votes votes;
    /** Staged reward deliveries; their ids travel negated on the link. */
    private volatile Deliveries rewards;
    /** Which linked servers said they run store purchases. */
    private final java.util.Map<String, Boolean> runs =
            new java.util.concurrent.ConcurrentHashMap<>();
    private byte[] secret;

    CompanionLink(final QuavonexCore core, final ChatGuard guard) {
        this.core = core;
        this.guard = guard;
    }

    public boolean enabled() {
        return this.core.config().bool("companion-link.enabled", true);
    }

    public void switches(final Switches switches) {
        this.switches = switches;
    }

    public void deliveries(final Deliveries deliveries) {
        this.deliveries = deliveries;
    }

    public void votes(final Votes votes) {
        this.votes = votes;
    }

    public void wins(final Wins wins) {
        this.wins = wins;
    }

    /** Like deliveries, but for staged rewards; their ids travel negated on the link. */
    public void rewards(final Deliveries rewards) {
        this.rewards = rewards;
    }

    /** True when the server is linked and said it runs store purchases. */
    public boolean canRun(final String server) {
        return this.linked(server) && this.runs.getOrDefault(server, false);
    }

    /** What the server's last visit said, or null when it has never visited. */
    public Boolean saidRuns(final String server) {
        return this.runs.get(server);
    }

    /** True while this server visited recently enough to count. */
    public boolean linked(final String server) {
        final Long at = this.seen.get(server);
        // Linked means visited less than 20 seconds ago; a server that never visited is not
        // linked.
        return at != null && System.currentTimeMillis() - at < FRESH_MILLIS;
    }

    public long lastSeen(final String server) {
        // 0 when the server has never visited.
        return this.seen.getOrDefault(server, 0L);
    }

    /** The interval the proxy asks of servers, clamped sensibly. */
    private int seconds() {
        // The default is 3. Values below 1 become 1, and values above 60 become 60.
        return Math.max(1, Math.min(60, this.core.config().integer("companion-link.seconds", 3)));
    }

    /**
     * Synchronized so concurrent first callers cannot each create and write a different secret.
     */
    private synchronized byte[] secret() throws IOException {
        if (this.secret == null) {
            final Path file = this.core.dataDir().resolve(SECRET_FILE);
            if (Files.isRegularFile(file)) {
                final String text = Files.readString(file, StandardCharsets.UTF_8).strip();
                if (text.matches("[0-9a-fA-F]{64}")) {
                    this.secret = HexFormat.of().parseHex(text);
                }
            }
            // A missing file, or one not holding exactly 64 hex digits, gets a fresh random secret
            // written over it. That changes every server's key, so every linked companion must be
            // enrolled again.
            if (this.secret == null) {
                this.secret = new byte[32];
                new SecureRandom().nextBytes(this.secret);
                Files.writeString(file, HexFormat.of().formatHex(this.secret)
                        + System.lineSeparator(), StandardCharsets.UTF_8);
                try {
                    Files.setPosixFilePermissions(file,
                            PosixFilePermissions.fromString("rw-------"));
                } catch (final UnsupportedOperationException | IOException ignored) {
                    // Not every file system supports POSIX permissions.
                }
            }
        }
        return this.secret;
    }

    /** The per-server key: an HMAC of the server name under the proxy's secret. */
    private String keyFor(final String server) throws IOException {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(this.secret(), "HmacSHA256"));
            // The key is 64 hex characters: 32 HMAC bytes under "companion:" plus the server name.
            return HexFormat.of().formatHex(
                    mac.doFinal(("companion:" + server).getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The addresses offered to a server: the configured URL, the server's host
     * with the web panel port, and the panel's public URL, without duplicates.
     */
    List<String> addresses(final RegisteredServer server) {
        final Set<String> out = new LinkedHashSet<>();
        final String set = this.core.config().string("companion-link.url", "").strip();
        if (!set.isEmpty()) {
            out.add(trim(set));
        }
        final String host = server.getServerInfo().getAddress().getHostString();
        if (host != null && !host.isBlank()) {
            out.add("http://" + (host.contains(":") ? "[" + host + "]" : host)
                    + ":" + this.core.config().integer("web-panel.port", 8085));
        }
        final String pub = this.core.config().string("web-panel.public-url", "").strip();
        if (pub.startsWith("http://") || pub.startsWith("https://")) {
            out.add(trim(pub));
        }
        // The order is kept as inserted: configured URL, host address, then public URL. A URL
        // already present is added only once.
        return new ArrayList<>(out);
    }

    private static String trim(final String url) {
        // Only one trailing slash is removed.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Offer the per-server key and the addresses by plugin message to a server
     * that is not linked yet, while the web panel is on; at most once per
     * {@link #OFFER_EVERY_MILLIS} for each server.
     */
    void offer(final ServerConnection through) {
        if (!this.enabled()
                || this.core.modules().states().get("web-panel")
                        != ModuleManager.State.ON) {
            return;
        }
        final String server = through.getServerInfo().getName();
        final long now = System.currentTimeMillis();
        if (this.linked(server)) {
            return;
        }
        final Long last = this.offered.get(server);
        if (last != null && now - last < OFFER_EVERY_MILLIS) {
            return;
        }
        // The time is stored before the key is made or sent, so a failed attempt also waits the
        // full 30 seconds before the next try.
        this.offered.put(server, now);
        try {
            final String key = this.keyFor(server);
            final List<String> urls = this.addresses(through.getServer());
            through.sendPluginMessage(ChatGuard.CHANNEL,
                    ChatGuard.message(ChatGuard.LINK, out -> {
                out.writeUTF(server);
                out.writeUTF(key);
                // The count is written as a single byte; addresses() yields at most three entries.
                out.writeByte(urls.size());
                for (final String url : urls) {
                    out.writeUTF(url);
                }
            }));
        } catch (final IOException e) {
            this.core.logger().warn("Could not prepare the companion link for {}: {}",
                    server, e.toString());
        }
    }

    /** An enrolment in progress: the code a server must show, and when it was asked. */
    private record Asking(String code, long since) {}

    private final java.util.Map<String, Asking> asking =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** How long an enrolment ticket stays valid. */
    private static final long ASKING_MILLIS = 90_000L;
    private final SecureRandom random = new SecureRandom();

    private String randomHex(final int bytes) {
        final byte[] b = new byte[bytes];
        this.random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /**
     * Start enrolling a server that is to show the returned code in its
     * server list ping.
     * @return the {@code code} to show and the {@code ticket} that picks up from it
     * @throws Refused   when the link is switched off or too many are asking
     */
    public java.util.Map<String, Object> enrolStart() throws Refused {
        if (!this.enabled()) {
            throw new Refused("The companion link is switched off");
        }
        final long now = System.currentTimeMillis();
        this.asking.values().removeIf(a -> now - a.since() > ASKING_MILLIS);
        // Expired entries are pruned first, so only live enrolments count towards the limit of 32.
        if (this.asking.size() >= 32) {
            throw new Refused("Too many companions asking at once");
        }
        // The 24-byte ticket is 48 hex characters, and the 12-byte code is 24.
        final String ticket = this.randomHex(24);
        final String code = this.randomHex(12);
        this.asking.put(ticket, new Asking(code, now));
        final java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("code", code);
        out.put("ticket", ticket);
        out.put("seconds", ASKING_MILLIS / 1000);
        return out;
    }

    /**
     * Ping every registered server and look for the ticket's code in its
     * server list description.
     * @return empty while no server shows the code, otherwise its name, {@code key} and {@code urls}
     * @throws Refused   when the ticket is unknown or too old, or more than one server shows the code
     * @throws IOException when the key cannot be made
     */
    public java.util.Optional<java.util.Map<String, Object>> enrolFinish(final String ticket)
            throws Refused, IOException {
        final Asking a = ticket == null ? null : this.asking.get(ticket);
        if (a == null || System.currentTimeMillis() - a.since() > ASKING_MILLIS) {
            throw new Refused("Unknown or old ticket; start again");
        }
        // Every server is pinged, since which one shows the code is not known.
        final List<RegisteredServer> showing = new ArrayList<>();
        final List<java.util.concurrent.CompletableFuture<Void>> pings = new ArrayList<>();
        for (final RegisteredServer server : this.core.proxy().getAllServers()) {
            pings.add(server.ping()
                    .orTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .thenAccept(ping -> {
                        final String text = net.kyori.adventure.text.serializer.plain
                                .PlainTextComponentSerializer.plainText()
                                .serialize(ping.getDescriptionComponent());
                        if (text.contains(a.code())) {
                            // The ping callbacks may run on several threads at once, so the shared
                            // list is guarded.
                            synchronized (showing) {
                                showing.add(server);
                            }
                        }
                    }).exceptionally(e -> null));
        }
        java.util.concurrent.CompletableFuture.allOf(pings.toArray(
                java.util.concurrent.CompletableFuture[]::new)).join();
        if (showing.isEmpty()) {
            return java.util.Optional.empty();
        }
        // Single-use: the same ticket never hands two servers their keys.
        this.asking.remove(ticket);
        if (showing.size() > 1) {
            throw new Refused("More than one server shows the code");
        }
        final RegisteredServer server = showing.getFirst();
        final String name = server.getServerInfo().getName();
        final java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("server", name);
        out.put("key", this.keyFor(name));
        out.put("urls", this.addresses(server));
        this.core.logger().info(
                "Companion link: {} linked up by itself (it showed the code in its server list ping)",
                name);
        return java.util.Optional.of(out);
    }

    /** Thrown when a companion request is refused; the message says why. */
    public static final class Refused extends Exception {
        public Refused(final String message) {
            // No suppression and no stack trace, so refusing a request is cheap.
            super(message, null, false, false);
        }
    }

    /**
     * A server's visit: authenticate it, remember it as linked, take in what it
     * reports, and answer with the polling interval and anything due for it.
     *
     * @param body the keyed request: {@code server} and {@code key}, optionally
     *             {@code platform} and {@code version}, the switch revision it
     *             applies in {@code switches} and its switch {@code state}
     * @return the answer: the polling interval, the switch set when the server's
     *         revision differs, and any command deliveries
     * @throws Refused   when the link is off, the server is unknown or the key is wrong
     */
    public java.util.Map<String, Object> sync(final com.google.gson.JsonObject body)
            throws Refused, IOException {
        if (!this.enabled()) {
            throw new Refused("The companion link is switched off");
        }
        final String server = text(body, "server");
        final String key = text(body, "key");
        if (server.isEmpty() || server.length() > 64
                || this.core.proxy().getServer(server).isEmpty()) {
            throw new Refused("Unknown server");
        }
        // The key is compared with MessageDigest.isEqual, so the time taken does not depend on how
        // many leading characters match. The server name must be at most 64 characters and
        // registered with the proxy before its key is even made.
        if (!java.security.MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                this.keyFor(server).getBytes(StandardCharsets.UTF_8))) {
            throw new Refused("Wrong key");
        }
        // This is read before the visit is recorded, so the log line fires on the first visit and
        // after any gap of 20 seconds or more.
        final boolean first = !this.linked(server);
        this.seen.put(server, System.currentTimeMillis());
        // Note which companion platform and version the server runs.
        final String platform = text(body, "platform");
        final String version = text(body, "version");
        // The platform must be non-empty and at most 16 characters, and the version at most 32. An
        // empty version is allowed.
        if (!platform.isEmpty() && platform.length() <= 16
                && version.length() <= 32) {
            this.guard.heard(server,
                    new ChatGuard.Companion(platform, version));
        }
        if (first) {
            this.core.logger().info(
                    "Companion link: {} is talking to the proxy directly", server);
        }
        final java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("seconds", this.seconds());
        // Deliveries, votes and wins are handled before the switch check, so they still work when
        // no switch handler is set.
        this.storeRuns(server, key, body, out);
        this.heardVotes(server, body, out);
        this.heardWins(server, body, out);
        final Switches sw = this.switches;
        if (sw == null) {
            return out;
        }
        // The server's reported switch state is taken in before the wanted set is answered.
        final com.google.gson.JsonElement state = body.get("state");
        if (state != null && state.isJsonArray()) {
            final java.util.Map<String, boolean[]> says = new java.util.LinkedHashMap<>();
            for (final com.google.gson.JsonElement one : state.getAsJsonArray()) {
                // At most 64 features are taken. Features with an empty key, or one longer than 48
                // characters, are dropped.
                if (!one.isJsonObject() || says.size() >= 64) {
                    continue;
                }
                final com.google.gson.JsonObject o = one.getAsJsonObject();
                final String feature = text(o, "key");
                if (!feature.isEmpty() && feature.length() <= 48) {
                    says.put(feature, new boolean[] {flag(o, "wanted"), flag(o, "running")});
                }
            }
            sw.reported(server, says);
        }
        final String rev = sw.rev(server);
        // A missing revision reads as empty, so any non-empty revision sends the full set.
        if (!rev.equals(text(body, "switches"))) {
            final java.util.Map<String, Object> down = new java.util.LinkedHashMap<>();
            down.put("rev", rev);
            down.put("set", sw.wanted(server));
            out.put("switches", down);
        }
        return out;
    }

    /** Pass on the votes the server heard and echo back how many arrived. */
    private void heardVotes(final String server, final com.google.gson.JsonObject body,
            final java.util.Map<String, Object> out) {
        final com.google.gson.JsonElement list = body.get("votes");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            return;
        }
        final List<Votes.Vote> heard = new ArrayList<>();
        for (final com.google.gson.JsonElement one : list.getAsJsonArray()) {
            // At most 100 votes are kept per visit; the rest are skipped.
            if (!one.isJsonObject() || heard.size() >= 100) {
                continue;
            }
            final com.google.gson.JsonObject o = one.getAsJsonObject();
            final String name = text(o, "name");
            final String site = text(o, "site");
            long at;
            try {
                // A missing or non-numeric time falls back to the moment of arrival.
                at = o.get("at").getAsLong();
            } catch (final RuntimeException e) {
                at = System.currentTimeMillis();
            }
            if (!name.matches("[A-Za-z0-9_]{1,16}") || site.isBlank() || site.length() > 64) {
                continue;
            }
            heard.add(new Votes.Vote(name, site, at));
        }
        final Votes v = this.votes;
        if (v != null && !heard.isEmpty()) {
            try {
                v.voted(server, heard);
            } catch (final RuntimeException e) {
                this.core.logger().warn(
                        "Votes from {} could not be kept: {}", server, e.toString());
                return;
            }
        }
        // This is the size of the list as sent, including entries that were skipped. It is left
        // out when the listener throws.
        out.put("votes_heard", list.getAsJsonArray().size());
    }

    /** Pass on the game wins the server reported and echo back how many arrived. */
    private void heardWins(final String server, final com.google.gson.JsonObject body,
            final java.util.Map<String, Object> out) {
        final com.google.gson.JsonElement list = body.get("wins");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            return;
        }
        final List<Wins.Win> heard = new ArrayList<>();
        for (final com.google.gson.JsonElement one : list.getAsJsonArray()) {
            // At most 20 wins are kept per visit.
            if (!one.isJsonObject() || heard.size() >= 20) {
                continue;
            }
            final com.google.gson.JsonObject o = one.getAsJsonObject();
            // The game is lower-cased before the pattern check, so "Bedwars" is accepted as
            // "bedwars".
            final String game = text(o, "game").toLowerCase(java.util.Locale.ROOT);
            final String name = text(o, "name");
            final String uuid = text(o, "uuid");
            // Angle brackets and control characters are stripped from the label.
            String label = text(o, "label").replaceAll("[<>\\p{Cntrl}]", "").strip();
            int money;
            try {
                // A negative amount becomes 0, and a missing or non-numeric one is 0.
                money = Math.max(0, o.get("money").getAsInt());
            } catch (final RuntimeException e) {
                money = 0;
            }
            if (!game.matches("[a-z0-9_-]{1,32}") || !name.matches("[A-Za-z0-9_]{1,16}")) {
                continue;
            }
            // Wins without a valid UUID are skipped.
            try {
                java.util.UUID.fromString(uuid);
            } catch (final IllegalArgumentException e) {
                continue;
            }
            // An empty label, including one left empty after stripping, falls back to the game
            // name. Longer labels are cut to 40 characters.
            if (label.isEmpty()) {
                label = game;
            }
            if (label.length() > 40) {
                label = label.substring(0, 40);
            }
            heard.add(new Wins.Win(game, label, uuid, name, money));
        }
        final Wins w = this.wins;
        if (w != null && !heard.isEmpty()) {
            try {
                w.won(server, heard);
            } catch (final RuntimeException e) {
                this.core.logger().warn(
                        "Game wins from {} could not be kept: {}", server, e.toString());
                return;
            }
        }
        // This is the size of the list as sent, including skipped entries. It is left out when the
        // listener throws.
        out.put("wins_heard", list.getAsJsonArray().size());
    }

    /** Book what the server reported about its deliveries, and hand out the ones due. */
    private void storeRuns(final String server, final String key,
            final com.google.gson.JsonObject body, final java.util.Map<String, Object> out) {
        final boolean can = flag(body, "runs");
        // This is recorded on every visit, false when the flag is missing, and logged only when it
        // turns true.
        final Boolean before = this.runs.put(server, can);
        if (can && !Boolean.TRUE.equals(before)) {
            this.core.logger().info(
                    "Companion link: {} runs store purchases", server);
        }
        final Deliveries d = this.deliveries;
        final Deliveries r = this.rewards;
        if (d == null && r == null) {
            return;
        }
        // What the server did with earlier deliveries is booked first.
        final com.google.gson.JsonElement ran = body.get("ran");
        // Outcomes are booked even when the server now says it does not run purchases. At most 64
        // object entries are looked at, and only four outcome words are accepted.
        if (ran != null && ran.isJsonArray()) {
            int n = 0;
            for (final com.google.gson.JsonElement one : ran.getAsJsonArray()) {
                if (!one.isJsonObject() || ++n > 64) {
                    continue;
                }
                final com.google.gson.JsonObject o = one.getAsJsonObject();
                final long id;
                try {
                    id = o.get("id").getAsLong();
                } catch (final RuntimeException e) {
                    continue;
                }
                final String outcome = text(o, "outcome");
                if (!java.util.List.of("ok", "failed", "away", "full").contains(outcome)) {
                    continue;
                }
                final String said = text(o, "said");
                // Negative ids are staged rewards.
                final Deliveries to = id < 0 ? r : d;
                if (to == null) {
                    continue;
                }
                try {
                    to.ran(server, Math.abs(id), outcome,
                            said.length() > 250 ? said.substring(0, 250) : said);
                } catch (final RuntimeException e) {
                    this.core.logger().warn("Store: could not note what {} said about delivery {}: {}",
                            server, id, e.toString());
                }
            }
        }
        // New deliveries are handed out only to a server that says it runs them. A failed lookup
        // on one side does not stop the other side.
        if (!can) {
            return;
        }
        final List<Deliveries.Run> due = new ArrayList<>();
        try {
            if (d != null) {
                due.addAll(d.due(server));
            }
        } catch (final RuntimeException e) {
            this.core.logger().warn(
                    "Store: could not look up what to hand over on {}: {}", server, e.toString());
        }
        try {
            if (r != null) {
                for (final Deliveries.Run run : r.due(server)) {
                    // Negated so the id can tell the two counters apart on the way back.
                    due.add(new Deliveries.Run(-run.id(), run.player(), run.command()));
                }
            }
        } catch (final RuntimeException e) {
            this.core.logger().warn(
                    "Rewards: could not look up what to hand over on {}: {}", server, e.toString());
        }
        if (due.isEmpty()) {
            return;
        }
        final List<java.util.Map<String, Object>> list = new ArrayList<>();
        for (final Deliveries.Run run : due) {
            final java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("id", run.id());
            m.put("player", run.player());
            m.put("command", run.command());
            // The key here is the one the server sent, which the check in sync has already found
            // equal to its per-server key.
            m.put("sig", sign(key, run.id(), run.player(), run.command()));
            list.add(m);
        }
        out.put("run", list);
    }

    /**
     * The signature of a delivered command: HMAC-SHA256 with the per-server key
     * over the id, player and command.
     */
    public static String sign(final String key, final long id, final String player,
            final String command) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the hex text of the per-server key, taken as UTF-8 bytes. For id 7,
            // player Alex and command give, the signed text is "7\nAlex\ngive".
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((id + "\n" + player + "\n"
                    + command).getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(final com.google.gson.JsonObject o, final String field) {
        final com.google.gson.JsonElement el = o.get(field);
        // Missing or non-primitive fields read as empty, and numbers come back as their text.
        return el == null || !el.isJsonPrimitive() ? "" : el.getAsString();
    }

    private static boolean flag(final com.google.gson.JsonObject o, final String field) {
        final com.google.gson.JsonElement el = o.get(field);
        // Only true, or a string that reads true, counts; anything else is false.
        return el != null && el.isJsonPrimitive() && el.getAsBoolean();
    }
}
