/*
 * Runs a repeating exchange with the proxy on one daemon thread: start loads the saved server
 * name, key and addresses, then tick fires every second but only calls once nextAt has passed.
 * Each call posts this server's state, queued votes and wins, and store-command answers. The reply
 * sets the call interval, clears what it acknowledges, hands store commands to runStore and switch
 * settings to the host. enrol, tick, start and stop share the object lock, so new details wait for
 * any call in flight. vote, win and state only touch their own lists or volatile fields, and vote
 * and win set nextAt to zero to pull the next call forward.
 */
package tech.quavonex.core.companion.paper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps this server in touch with the proxy over HTTP: it sends this server's
 * state, votes, wins and store answers, and applies the switches and store
 * commands the proxy answers with.
 *
 * <p>The address that answered last is tried first, then the others in the order
 * given. While none answers, the calls are spaced out further, up to half a
 * minute apart.</p>
 */
final class ProxyLink {

    /**
     * What the link reports to and acts through.
     */
    interface Host {
        /**
         * Switch this server towards the wanted state.
         *
         * @param wanted what the proxy wants.
         */
        void apply(Map<String, Boolean> wanted);

        /**
         * Note something.
         *
         * @param message what to note.
         */
        void info(String message);

        /**
         * Say that something went wrong.
         *
         * @param message what went wrong.
         */
        void warn(String message);

        /**
         * Run one of the store's commands.
         *
         * @param player the player the command was bought for.
         * @param command the command.
         * @param remember to note that the command has been run.
         * @return what to report, or null for nothing.
         */
        Ran run(UUID player, String command, Runnable remember);
    }

    /**
     * What one store command came to.
     *
     * @param outcome `ok` or `failed`.
     * @param said what happened, in words.
     */
    record Ran(String outcome, String said) {
    }

    /**
     * Where the link details are kept.
     */
    private final File file;
    /**
     * The platform, as the proxy names it.
     */
    private final String platform;
    /**
     * The plugin version, sent with each call.
     */
    private final String version;
    /**
     * What the link reports to and acts through.
     */
    private final Host host;

    /**
     * Store commands already run, and the answers still to send.
     */
    private final StoreRuns runs;
    /**
     * The votes not yet heard.
     */
    private final List<JsonObject> votes = new ArrayList<>();
    /**
     * The wins not yet heard.
     */
    private final List<JsonObject> wins = new ArrayList<>();

    /**
     * The HTTP client, with a short connect timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3))
            .version(HttpClient.Version.HTTP_1_1).build();

    /**
     * The one thread this lives on.
     */
    private ScheduledExecutorService timer;

    /**
     * Which this server is, as far as the proxy knows it.
     */
    private String server;
    /**
     * The key that proves it.
     */
    private String key;
    /**
     * True once the proxy has refused the key, until new details arrive.
     */
    private volatile boolean refused;
    /**
     * The addresses the proxy might be reached at, in the order given.
     */
    private List<String> urls = List.of();
    /**
     * The address that answered most recently, if any.
     */
    private String good;
    /**
     * This server's features, sent each time round.
     */
    private volatile JsonArray state = new JsonArray();
    /**
     * The version of the proxy's switches last applied.
     */
    private String rev = "";
    /**
     * When the next call is allowed — pushed out by a failure, in steps up to half a
     * minute.
     */
    private volatile long nextAt;
    /**
     * How often to call, as the proxy last asked.
     */
    private int seconds = 3;
    /**
     * Successive failures, for lengthening the silences.
     */
    private int failures;
    /**
     * True while the proxy answers.
     */
    private boolean up;

    /**
     * @param file where to keep the link details.
     * @param platform the platform, as the proxy names it.
     * @param version the plugin version.
     * @param host what the link reports to and acts through.
     */
    ProxyLink(final File file, final String platform, final String version, final Host host) {
        this.file = file;
        this.platform = platform;
        this.version = version;
        this.host = host;
        // The run record sits in the same directory as the details file; with a null parent,
        // File(File, String) resolves the name alone, against the working directory.
        this.runs = new StoreRuns(new File(file.getParentFile(), "store-runs.txt"));
    }

    /**
     * Read the saved details and begin calling once a second.
     */
    synchronized void start() {
        this.load();
        // A daemon thread, so the link never keeps the JVM from exiting; a single thread means
        // tick never overlaps itself.
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "QuavonexCore proxy link");
            t.setDaemon(true);
            return t;
        });
        // First pass after 2 seconds, then 1 second after each pass ends; this beat only checks
        // nextAt, and the real spacing between calls comes from nextAt.
        this.timer.scheduleWithFixedDelay(this::tick, 2, 1, TimeUnit.SECONDS);
    }

    /**
     * Stop calling.
     */
    synchronized void stop() {
        if (this.timer != null) {
            // shutdownNow interrupts a call in progress; call then throws InterruptedException and
            // tick returns after restoring the interrupt flag.
            this.timer.shutdownNow();
        }
        this.timer = null;
    }

    /**
     * Report a vote. Held until the proxy has heard it.
     *
     * @param name who voted.
     * @param site which list.
     * @param at when.
     */
    void vote(final String name, final String site, final long at) {
        final JsonObject v = new JsonObject();
        v.addProperty("name", name);
        v.addProperty("site", site);
        v.addProperty("at", at);
        synchronized (this.votes) {
            // A bound, in case a proxy that never heard is awaited for ever.
            if (this.votes.size() < 500) {
                this.votes.add(v);
            }
        }
        // Zeroing nextAt makes the next one-second pass call at once, cutting short both the usual
        // interval and any failure backoff.
        this.nextAt = 0;
    }

    /**
     * Report a win. Held until the proxy has heard it.
     *
     * @param game which game.
     * @param label which section, if it had one.
     * @param uuid who won.
     * @param name their name then.
     * @param money the amount.
     */
    void win(final String game, final String label, final UUID uuid, final String name, final int money) {
        final JsonObject entry = new JsonObject();
        entry.addProperty("game", game);
        entry.addProperty("label", label);
        entry.addProperty("uuid", uuid.toString());
        entry.addProperty("name", name);
        entry.addProperty("money", money);
        synchronized (this.wins) {
            // Wins are capped at 100; once full, further wins are dropped, not queued, until a
            // call clears the list.
            if (this.wins.size() < 100) {
                this.wins.add(entry);
            }
        }
        this.nextAt = 0;
    }

    /**
     * @return true when there is no key, or the proxy has refused it.
     */
    boolean needsLink() {
        // The key is null both before any enrol and after load found incomplete details; refused
        // stays true until enrol accepts new details.
        return this.key == null || this.refused;
    }

    /**
     * @return true when the proxy answered last time.
     */
    boolean up() {
        return this.up;
    }

    /**
     * Replace what is sent as this server's state.
     *
     * @param flags each a key, whether it is wanted, and whether it is running.
     */
    void state(final List<Object[]> flags) {
        // Each flag must be String, Boolean, Boolean in that order; any other type throws
        // ClassCastException before state is replaced, so the old array stays.
        final JsonArray array = new JsonArray();
        for (final Object[] flag : flags) {
            final JsonObject o = new JsonObject();
            o.addProperty("key", (String) flag[0]);
            o.addProperty("wanted", (Boolean) flag[1]);
            o.addProperty("running", (Boolean) flag[2]);
            array.add(o);
        }
        // Swapped in whole through a volatile field, so the link thread sees either the old array
        // or the finished new one.
        this.state = array;
    }

    /**
     * Take the link details the proxy has sent, and save them.
     *
     * @param serverName the server's own name.
     * @param linkKey its key.
     * @param linkUrls where to reach the proxy.
     */
    synchronized void enrol(final String serverName, final String linkKey, final List<String> linkUrls) {
        // Blank name or key, or an empty list, leave the old details and the refused flag as they
        // were.
        if (serverName.isBlank() || linkKey.isBlank() || linkUrls.isEmpty()) {
            return;
        }
        // refused is cleared even when the details turn out identical, so resending a refused key
        // makes needsLink false again.
        this.refused = false;
        // Compared before overwriting; List.equals compares addresses in order, so the same
        // addresses reordered count as new details.
        final boolean same = serverName.equals(this.server)
                && linkKey.equals(this.key)
                && linkUrls.equals(this.urls);
        this.server = serverName;
        this.key = linkKey;
        // Kept in the order given, which is the order they are tried in.
        this.urls = List.copyOf(linkUrls);
        // Nothing more to do when the same details arrive while linked.
        if (same && this.up) {
            return;
        }
        // A last-good address missing from the new list would otherwise still be tried first by
        // tick.
        if (this.good != null && !this.urls.contains(this.good)) {
            this.good = null;
        }
        // Clearing failures and nextAt makes the next pass call straight away with the new
        // details, even during a backoff.
        this.failures = 0;
        this.nextAt = 0;
        this.save();
        // The note is given only for changed details; identical details arriving while down still
        // reset, save and retry, silently.
        if (!same) {
            this.host.info("The proxy sent this server's link details. Talking to it directly "
                    + "from now on, with or without players.");
        }
    }

    /**
     * Read the saved details.
     */
    private void load() {
        // With no file the fields keep their defaults: key stays null, so tick does nothing until
        // enrol.
        if (!this.file.isFile()) {
            return;
        }
        final Properties properties = new Properties();
        try (final Reader reader = Files.newBufferedReader(this.file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (final IOException error) {
            this.host.warn("Could not read " + this.file.getName() + ": " + error.getMessage());
            return;
        }
        this.server = properties.getProperty("server");
        this.key = properties.getProperty("key");
        final List<String> found = new ArrayList<>();
        // Addresses are stored space-separated; any run of whitespace splits them, and empty
        // pieces such as the one a leading space produces are dropped.
        for (final String url : properties.getProperty("urls", "").split("\\s+")) {
            if (!url.isBlank()) {
                found.add(url);
            }
        }
        this.urls = List.copyOf(found);
        // good is read even when the rest proves incomplete; tick only uses it once a key exists.
        this.good = properties.getProperty("good");
        // Incomplete details count as none.
        if (this.server == null || this.key == null || this.urls.isEmpty()) {
            this.server = null;
            this.key = null;
        }
    }

    /**
     * Write the details.
     */
    private void save() {
        final Properties properties = new Properties();
        // save is reached only from enrol and tick after a key exists, and server and key are
        // always set together, so neither is null here; Properties would throw on a null value.
        properties.setProperty("server", this.server);
        properties.setProperty("key", this.key);
        properties.setProperty("urls", String.join(" ", this.urls));
        if (this.good != null) {
            properties.setProperty("good", this.good);
        }
        try {
            final File dir = this.file.getParentFile();
            if (dir != null) {
                // The mkdirs result is not checked; a failure surfaces as the IOException from
                // opening the writer.
                dir.mkdirs();
            }
            try (final Writer writer = Files.newBufferedWriter(this.file.toPath(), StandardCharsets.UTF_8)) {
                properties.store(writer, "How this server reaches the proxy by itself. "
                        + "Written by QuavonexCore when the proxy sends it; delete the file to start over.");
            }
        } catch (final IOException error) {
            // A failed save only warns; the details stay in memory and the link keeps working.
            this.host.warn("Could not save " + this.file.getName() + ": " + error.getMessage());
        }
    }

    /**
     * One pass: decide whether a call is due, and if so make it.
     */
    private synchronized void tick() {
        // Anything thrown here would end the schedule, so it is caught.
        try {
        // No key, no calls: the pass returns at once until load or enrol supplies one.
        if (this.key == null) {
            return;
        }
        // nextAt is 0 after a vote, win or enrol, so those make the call due on this pass.
        if (System.currentTimeMillis() < this.nextAt) {
            return;
        }
        // Try order is the last address that answered, then the given ones without repeating it;
        // for example urls [a, b, c] with good b gives [b, a, c].
        final List<String> order = new ArrayList<>();
        if (this.good != null) {
            order.add(this.good);
        }
        for (final String url : this.urls) {
            if (!order.contains(url)) {
                order.add(url);
            }
        }
        String said = null;
        for (final String url : order) {
            try {
                // call returns normally only after a 200 reply that parses as the proxy's answer;
                // any other outcome throws and the next address is tried.
                this.call(url);
                // Logged on the first success after being down, or when a different address
                // answered; good is saved only in the second case, so the file keeps the preferred
                // address across restarts.
                if (!this.up || !url.equals(this.good)) {
                    this.host.info("Linked to the proxy at " + url);
                    final boolean switched = !url.equals(this.good);
                    this.good = url;
                    if (switched) {
                        this.save();
                    }
                }
                this.up = true;
                // With seconds at 3 the next call is due 2800 ms on; the 200 ms slack keeps the
                // pass that comes about three seconds later from being skipped by a few
                // milliseconds.
                this.failures = 0;
                // Store answers still to send go out on the next pass instead of
                // after the usual wait.
                this.nextAt = this.runs.answers().isEmpty()
                        ? System.currentTimeMillis() + this.seconds * 1000L - 200
                        : 0;
                return;
            } catch (final IOException | RuntimeException error) {
                // Only the last failed address's reason reaches the warning; IOExceptions from
                // call carry their own text, such as answer 500.
                said = url + " (" + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()) + ")";
            } catch (final InterruptedException error) {
                // An interrupt comes from stop; the flag is restored and the pass ends without
                // counting a failure.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Warned once per outage: on the first failure after being up, or the very first failure;
        // later failures in a row stay quiet because up is false and failures is above zero.
        if (this.up || this.failures == 0) {
            this.host.warn("The proxy is not answering at " + String.join(" or ", order)
                    + " - last tried " + said
                    + ". Switches from the staff panel reach this server when a player is on, "
                    + "until it answers again.");
        }
        this.up = false;
        // The wait grows by 3 seconds per failure on top of 3, capped at 30: one failure waits 6
        // s, two wait 9 s, nine or more wait 30 s.
        this.failures++;
        // Quiet, then quieter, rather than failing at the same rate for the life of
        // the process.
        this.nextAt = System.currentTimeMillis() + Math.min(30, 3 + this.failures * 3) * 1000L;
        } catch (final Throwable error) {
            // Anything thrown outside the per-address catch marks the link down and waits 30
            // seconds without touching failures, and the schedule carries on.
            this.up = false;
            this.nextAt = System.currentTimeMillis() + 30000L;
        }
    }

    /**
     * One call, to one address.
     *
     * @param url the address.
     * @throws IOException when the send fails or the answer is no good.
     * @throws InterruptedException when the wait is interrupted.
     */
    private void call(final String url) throws IOException, InterruptedException {
        // The request carries identity, platform and version, the whole current state array, the
        // last applied switch rev and a runs flag; votes, wins and ran are added only when
        // non-empty.
        final JsonObject ask = new JsonObject();
        ask.addProperty("server", this.server);
        ask.addProperty("key", this.key);
        ask.addProperty("platform", this.platform);
        ask.addProperty("version", this.version);
        ask.add("state", this.state);
        ask.addProperty("switches", this.rev);
        ask.addProperty("runs", true);
        // Snapshots are taken under each list's lock; anything queued while the request is in
        // flight is not in the snapshot and stays for the next call.
        final List<JsonObject> votesSending;
        synchronized (this.votes) {
            votesSending = List.copyOf(this.votes);
        }
        if (!votesSending.isEmpty()) {
            final JsonArray v = new JsonArray();
            votesSending.forEach(v::add);
            ask.add("votes", v);
        }
        final List<JsonObject> winsSending;
        synchronized (this.wins) {
            winsSending = List.copyOf(this.wins);
        }
        if (!winsSending.isEmpty()) {
            final JsonArray w = new JsonArray();
            winsSending.forEach(w::add);
            ask.add("wins", w);
        }
        // The proxy is told how each store command turned out.
        final List<StoreRuns.Answer> answers = this.runs.answers();
        // This same list is later passed to runs.heard, and only once the reply has passed the
        // checks below.
        if (!answers.isEmpty()) {
            final JsonArray ran = new JsonArray();
            for (final StoreRuns.Answer got : answers) {
                final JsonObject o = new JsonObject();
                o.addProperty("id", got.id());
                o.addProperty("outcome", got.outcome());
                o.addProperty("said", got.said());
                ran.add(o);
            }
            ask.add("ran", ran);
        }
        // The path is appended straight onto the stored base address, so a base ending in :8085
        // becomes :8085/api/companion/sync; the 5 second timeout covers the wait for the reply.
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/api/companion/sync"))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .header("X-QuavonexCore", "1")
                .POST(HttpRequest.BodyPublishers.ofString(ask.toString(), StandardCharsets.UTF_8))
                .build();
        // send blocks the link thread, and tick holds the object lock meanwhile, so enrol and stop
        // wait up to the connect and request timeouts for each address tried.
        final HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A refused key makes needsLink() true, so new details are asked for.
        if (response.statusCode() == 403) {
            // The throw ends this address's try, so tick moves on to the next address and counts a
            // failure if every address refuses.
            this.refused = true;
            throw new IOException("the key was refused; asking for a new one");
        }
        if (response.statusCode() != 200) {
            throw new IOException("answer " + response.statusCode());
        }
        // Something other than the proxy may have answered.
        final JsonElement parsed;
        try {
            parsed = JsonParser.parseString(response.body());
        } catch (final RuntimeException error) {
            throw new IOException("not the proxy's answer");
        }
        // Only a JSON object with a seconds field is accepted; anything else throws before any
        // queue is cleared or command run.
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("seconds")) {
            throw new IOException("not the proxy's answer");
        }
        final JsonObject answer = parsed.getAsJsonObject();
        // Acknowledgements happen only here, after the reply passed the checks, so a failed call
        // leaves votes, wins and answers queued for the next try.
        this.runs.heard(answers);
        // Votes are dropped only if the reply has votes_heard; removeAll takes out the snapshot's
        // entries and keeps those added during the call. Wins follow the same rule with
        // wins_heard.
        if (!votesSending.isEmpty() && answer.has("votes_heard")) {
            synchronized (this.votes) {
                this.votes.removeAll(votesSending);
            }
        }
        if (!winsSending.isEmpty() && answer.has("wins_heard")) {
            synchronized (this.wins) {
                this.wins.removeAll(winsSending);
            }
        }
        // Clamped to 1..60 seconds: 0 becomes 1 and 120 becomes 60; tick uses it as soon as this
        // call returns.
        this.seconds = Math.max(1, Math.min(60, answer.get("seconds").getAsInt()));
        // Store commands run before switches are applied, both on the link thread inside tick.
        final JsonElement jobs = answer.get("run");
        if (jobs != null && jobs.isJsonArray()) {
            this.runStore(jobs.getAsJsonArray());
        }
        final JsonElement switches = answer.get("switches");
        if (switches != null && switches.isJsonObject()) {
            final JsonObject body = switches.getAsJsonObject();
            final Map<String, Boolean> wanted = new LinkedHashMap<>();
            final JsonElement given = body.get("set");
            if (given != null && given.isJsonObject()) {
                for (final Map.Entry<String, JsonElement> entry : given.getAsJsonObject().entrySet()) {
                    // At most 64 switches are taken; non-primitive values are skipped, and Gson
                    // reads a non-boolean primitive through its text, so only true in any letter
                    // case gives true.
                    if (wanted.size() < 64 && entry.getValue().isJsonPrimitive()) {
                        wanted.put(entry.getKey(), entry.getValue().getAsBoolean());
                    }
                }
            }
            // rev is kept whether or not set was present, and is sent back as switches on the next
            // call.
            this.rev = body.has("rev") ? body.get("rev").getAsString() : "";
            // apply is called whenever a switches object came, with an empty map when set is
            // missing.
            this.host.apply(wanted);
        }
    }

    /**
     * Run the store commands the proxy sent, and note what to answer for each.
     *
     * @param jobs the commands, with their ids.
     */
    private void runStore(final JsonArray jobs) {
        // Every well-formed job gets an answer queued unless the host returns null; malformed ones
        // are skipped with no answer.
        for (final JsonElement one : jobs) {
            if (!one.isJsonObject()) {
                continue;
            }
            final JsonObject job = one.getAsJsonObject();
            final long id;
            final String player;
            final String command;
            final String sig;
            try {
                // A missing field makes get return null and the getAs call throw, which the catch
                // turns into a skip.
                id = job.get("id").getAsLong();
                player = job.get("player").getAsString();
                command = job.get("command").getAsString();
                sig = job.get("sig").getAsString();
            } catch (final RuntimeException malformed) {
                continue;
            }
            // A command without the proxy's signature is not run, and the refusal
            // is reported back.
            if (!StoreRuns.signed(this.key, id, player, command, sig)) {
                this.host.warn("A store command for this server did not carry the proxy's "
                        + "signature and was not run (id " + id + ")");
                this.runs.answer(id, "failed", "the signature did not match on " + this.server);
                continue;
            }
            // A command sent again after a lost answer is not run twice.
            if (this.runs.already(id)) {
                this.runs.answer(id, "ok", "had already run");
                continue;
            }
            final UUID uuid;
            try {
                // The player text is parsed only after the signature and repeat checks; a signed
                // job with a bad player id is answered failed and not remembered.
                uuid = UUID.fromString(player);
            } catch (final IllegalArgumentException unnamed) {
                this.runs.answer(id, "failed", "not a player id");
                continue;
            }
            Ran ran;
            try {
                // The host gets a callback instead of the link recording the id itself, so the id
                // is recorded only when the host calls remember.
                ran = this.host.run(uuid, command, () -> this.runs.remember(id));
            } catch (final RuntimeException error) {
                // An exception from the host becomes a failed answer carrying the exception's
                // toString.
                ran = new Ran("failed", error.toString());
            }
            // Nothing is reported when the host returns no result.
            if (ran != null) {
                this.runs.answer(id, ran.outcome(), ran.said());
            }
        }
    }
}
