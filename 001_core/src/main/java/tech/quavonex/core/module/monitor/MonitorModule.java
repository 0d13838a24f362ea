package tech.quavonex.core.module.monitor;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Actor;

/**
 * Watches player communication for words staff ask to hear about, and
 * keeps private messages and mail so they can be read after the fact.
 *
 * <p>Text is matched in memory with {@link WordMatcher}; what is caught is
 * written to the {@code monitor_flags} table and staff above the alert
 * level are pinged.</p>
 */
public final class MonitorModule extends AbstractModule {

    /** Can see flags; told on login how many are still open. */
    public static final String VIEW = "shottycore.monitor";
    /** Pinged when something above the alert level lands. */
    public static final String ALERTS = "shottycore.monitor.alerts";
    public static final String MANAGE = "shottycore.monitor.manage";

    /** The states a flag can be in. */
    public static final List<String> STATUSES = List.of("OPEN", "REVIEWED", "DISMISSED");

    /** The category the built-in chat filter files its catches under. */
    public static final String FILTER = "filter";

    private static final String SEEDED = "monitor.seeded";
    private static final String LIST_VERSION_KEY = "monitor.words-version";
    /**
     * Version of the shipped list of watched words. An existing install
     * gains the blocks newer than the version it recorded; words already
     * in the table are left as they are.
     */
    private static final int LIST_VERSION = 2;
    /**
     * Two to 32 lowercase letters, digits or dashes, not starting with a dash.
     */
    private static final Pattern CATEGORY = Pattern.compile("[a-z0-9][a-z0-9-]{1,31}");

    /**
     * Stands in for a missing UUID: as a recipient it is stored as no
     * player, and in a pair key it fills the side that has none.
     */
    private static final UUID NOBODY = new UUID(0L, 0L);

    /**
     * Longest message kept, in characters; longer text is cut before it is stored.
     */
    private static final int MAX_TEXT = 600;
    /** Longest text kept in a single flag or word field. */
    private static final int MAX_FIELD = 190;

    /**
     * Matches nothing until the first load finishes. It is volatile because database threads swap
     * it while proxy threads read it.
     */
    private volatile WordMatcher matcher = new WordMatcher(List.of(), (w, why) -> {});

    /** (player + category) -&gt; when that player last pinged staff about it. */
    private final Map<String, Long> lastAlert = new ConcurrentHashMap<>();

    public MonitorModule(final QuavonexCore core) {
        super(core);
    }

    @Override public String id() { return "monitor"; }

    @Override public boolean needsDatabase() { return true; }

    @Override public boolean onByDefault() { return true; }

    @Override
    public void enable() {
        listen(this);
        // Seeding, loading and compiling the list run off the proxy thread.
        core.database().async(c -> {
            seed(c);
            return load(c);
        }).whenComplete((m, err) -> {
            // On failure the empty matcher stays in place, so nothing is flagged until a reload
            // succeeds.
            if (err != null) {
                core.logger().error("Chat monitoring could not load its watched words", err);
                return;
            }
            matcher = m;
            core.logger().info("Chat monitoring: {} watched words in {} categories",
                    m.size(), categories().size());
        });
    }

    /**
     * Cooldowns are forgotten, so the first flag after re-enabling pings again.
     */
    @Override protected void onDisable() { lastAlert.clear(); }

    // ---- watched words ----------------------------------------------------

    /**
     * Install the shipped word list. File lines read
     * {@code category | pattern}, {@code #} comments them out, and
     * {@code regex: } marks a pattern; a {@code #@since <n>} line puts the
     * words under it in block n. A fresh install gets every block; an
     * existing one gets only the blocks newer than its recorded list
     * version (1 when none is recorded).
     */
    private void seed(final Connection c) throws SQLException {
        // No seeded marker means a fresh install, so every block is installed by passing 0 as the
        // version already held.
        if (Sql.count(c, "SELECT COUNT(*) FROM core_state WHERE name = ?", SEEDED) == 0L) {
            final int added = installSince(c, System.currentTimeMillis(), 0);
            core.logger().info("Chat monitoring: started with {} watched words; "
                    + "manage them on the web panel's Flagged page", added);
            return;
        }
        // A recorded version that is missing or not a number counts as 1, so an install that
        // predates version tracking still gets block 2 and later.
        final int have = Sql.one(c, "SELECT value FROM core_state WHERE name = ?",
                rs -> rs.getString(1), LIST_VERSION_KEY)
                .map(v -> {
                    try {
                        return Integer.parseInt(v.trim());
                    } catch (final NumberFormatException e) {
                        return 1;
                    }
                })
                .orElse(1);
        // Nothing is installed when the recorded version is equal to or higher than the shipped
        // one.
        if (have >= LIST_VERSION) return;
        final int added = installSince(c, System.currentTimeMillis(), have);
        // Words already in the table are skipped rather than written over.
        core.logger().info("Chat monitoring: {} watched words that are new in this version were added to the list", added);
    }

    /** Insert the shipped words from the blocks newer than {@code above}, and record the list version. */
    private int installSince(final Connection c, final long now, final int above) throws SQLException {
        int added = 0;
        try (InputStream in = MonitorModule.class.getResourceAsStream("/monitor-words.txt")) {
            if (in == null) throw new IOException("monitor-words.txt is missing from the jar");
            final BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT IGNORE INTO monitor_words (category, pattern, is_regex, created_by, created_at) VALUES (?,?,?,?,?)")) {
                // Words above the first marker belong to block 1.
                int since = 1;
                String line;
                while ((line = lines.readLine()) != null) {
                    // A marker opens a new block that lasts until the next one.
                    if (line.startsWith("#@since ")) {
                        try {
                            // Eight is the length of "#@since ", so what follows it is read as the
                            // block number.
                            since = Integer.parseInt(line.substring(8).trim());
                        } catch (final NumberFormatException e) {
                            // An unreadable marker number puts its words in the current block, so
                            // any install older than this list version still receives them.
                            since = LIST_VERSION;
                        }
                        continue;
                    }
                    final int bar = line.indexOf('|');
                    // Block filter, e.g. with above = 1, block 1 words are skipped and block 2
                    // words are inserted; with above = 0 everything is inserted.
                    if (since <= above || line.isBlank() || line.startsWith("#") || bar < 0) continue;
                    final String category = line.substring(0, bar).trim();
                    String text = line.substring(bar + 1).trim();
                    final boolean regex = text.startsWith("regex:");
                    // Six is the length of "regex:".
                    if (regex) text = text.substring(6).trim();
                    // A mistake in the file is one skipped line, not a dead list.
                    if (text.isEmpty() || text.length() > MAX_FIELD || !CATEGORY.matcher(category).matches()) continue;
                    Sql.bind(ps, category, text, regex, "QuavonexCore", now);
                    ps.addBatch();
                    added++;
                }
                ps.executeBatch();
            }
        } catch (final IOException e) {
            // The read failure is only logged; the markers below are still written, so a later
            // start reads this list version as already installed.
            core.logger().warn("Chat monitoring starts without its usual watched words: {}", e.getMessage());
        }

        // INSERT IGNORE keeps the time of the first seeding on later upgrades.
        Sql.update(c, "INSERT IGNORE INTO core_state (name, value) VALUES (?, ?)", SEEDED, String.valueOf(now));
        // Upsert, so the version row is created on a fresh install and overwritten on an upgrade.
        Sql.update(c, "INSERT INTO core_state (name, value) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE value = VALUES(value)", LIST_VERSION_KEY, String.valueOf(LIST_VERSION));
        return added;
    }

    private WordMatcher load(final Connection c) throws SQLException {
        final List<WordMatcher.Word> words = Sql.query(c,
                "SELECT id, category, pattern, is_regex FROM monitor_words ORDER BY id",
                rs -> new WordMatcher.Word(rs.getLong(1), rs.getString(2),
                        rs.getString(3), rs.getBoolean(4)));
        return new WordMatcher(words, (w, why) -> core.logger()
                .warn("Watched word #{} \"{}\" is not used: {}", w.id(), w.text(), why));
    }

    /** Re-read the table so a word added from the panel is caught at once. */
    public CompletableFuture<Void> reload() {
        return core.database().async(this::load).thenAccept(m -> matcher = m);
    }

    /** The configured severity of a category, 1 to 3; 2 when none is configured. */
    public int severity(final String category) {
        // Clamped, e.g. a configured 5 becomes 3 and 0 becomes 1.
        return Math.max(1, Math.min(3, core.config().integer("monitor.categories." + category, 2)));
    }

    public Set<String> categories() {
        return new LinkedHashSet<>(core.config().keys("monitor.categories"));
    }

    /**
     * Add a watched word and take effect immediately. The candidate is
     * compiled on its own first, so one that can't be used is refused
     * before it can take the working list down with it.
     */
    public CompletableFuture<Optional<String>> addWord(
            final Actor staff, final String category, final String text, final boolean regex) {
        // Lowercased first because CATEGORY accepts lowercase only.
        final String cat = category.trim().toLowerCase(Locale.ROOT);
        final String word = text.trim();

        if (!CATEGORY.matcher(cat).matches()) {
            return CompletableFuture.completedFuture(
                    Optional.of("A category is 2 to 32 letters, digits or dashes."));
        }
        if (cat.equals(FILTER)) {
            return CompletableFuture.completedFuture(Optional.of(
                    "\"" + FILTER + "\" is where the chat filter's catches are filed. Pick another category."));
        }
        if (word.isEmpty() || word.length() > MAX_FIELD) {
            return CompletableFuture.completedFuture(
                    Optional.of("A watched word is 1 to " + MAX_FIELD + " characters."));
        }

        final String[] problem = new String[1];
        // The matcher is compiled only to see whether the callback reports a problem. The one-slot
        // array lets the lambda set the result.
        new WordMatcher(List.of(new WordMatcher.Word(0, cat, word, regex)), (w, why) -> problem[0] = why);
        if (problem[0] != null) {
            return CompletableFuture.completedFuture(Optional.of("That can't be used: " + problem[0] + "."));
        }

        return core.database().async(c -> {
            final int added = Sql.update(c,
                    "INSERT IGNORE INTO monitor_words (category, pattern, is_regex, created_by, created_at) VALUES (?,?,?,?,?)",
                    cat, word, regex, staff.name(), System.currentTimeMillis());
            // Zero rows means the insert was ignored, which is read as the word already being
            // there.
            if (added == 0) return Optional.of("That is already watched in " + cat + ".");
            // Reloaded on the same connection so the new row is in the matcher before the future
            // completes.
            matcher = load(c);
            core.audit().record(staff, "monitor.word.add", null,
                    cat + ": " + word + (regex ? " (regex)" : ""));
            return Optional.<String>empty();
        });
    }

    /** @return false when there was no word to remove */
    public CompletableFuture<Boolean> removeWord(final Actor staff, final long id) {
        return core.database().async(c -> {
            final Optional<String> what = Sql.one(c,
                    "SELECT CONCAT(category, ': ', pattern) FROM monitor_words WHERE id = ?",
                    rs -> rs.getString(1), id);
            if (what.isEmpty()) return false;
            // The row can be gone between the select and the delete; then nothing is audited.
            if (Sql.update(c, "DELETE FROM monitor_words WHERE id = ?", id) == 0) return false;
            matcher = load(c);
            core.audit().record(staff, "monitor.word.remove", null, what.get());
            return true;
        });
    }

    // ---- listeners --------------------------------------------------------

    @Subscribe(priority = -90)
    public void onChat(final PlayerChatEvent event) {
        // Runs at a low priority, after handlers with higher priority, so a message they already
        // denied is not flagged.
        if (!event.getResult().isAllowed() || !core.config().bool("monitor.chat", true)) return;
        final Player pl = event.getPlayer();
        scan(pl, "chat", null, null, event.getMessage(), event.getMessage(), 0);
    }

    @Subscribe(priority = -90)
    public void onCommand(final CommandExecuteEvent event) {
        // Only player commands that were allowed and have arguments are looked at.
        if (!(event.getCommandSource() instanceof Player pl) || !event.getResult().isAllowed()) return;
        final String[] parts = event.getCommand().split(" ", 2);
        if (parts.length < 2 || parts[1].isBlank()) return;

        String root = parts[0].toLowerCase(Locale.ROOT);
        // A namespaced root such as "plugin:msg" is compared as "msg".
        if (root.contains(":")) root = root.substring(root.indexOf(':') + 1);
        for (final String cmd : core.config().stringList("monitor.commands")) {
            if (!root.equals(cmd.toLowerCase(Locale.ROOT))) continue;
            // Shown with the slash and command name, matched on the
            // arguments only; the offset makes the spans point into what
            // is displayed.
            scan(pl, "command", null, null,
                    "/" + event.getCommand(), parts[1], parts[0].length() + 2);
            // Only the first matching configured command is scanned.
            return;
        }
    }

    /**
     * Keep a private message or mail and, when it came from a player,
     * scan it. A recipient id of {@link #NOBODY} is stored as no id.
     */
    public void privateMessage(
            final CommandSource from, final UUID toId, final String toName, final String text, final boolean mail) {
        if (!core.config().bool(mail ? "monitor.mail" : "monitor.private-messages", true)) return;

        final UUID fromId = from instanceof Player player ? player.getUniqueId() : null;
        // The NOBODY id is stored as null, while pairKey still uses it for that side.
        final UUID to = NOBODY.equals(toId) ? null : toId;
        final String fromName = from instanceof Player player
                ? player.getUsername() : core.lang().raw("console-name");
        // The cut text is both stored and scanned, so a word past character 600 is not caught.
        final String body = cut(text, MAX_TEXT);

        if (core.config().bool("monitor.keep-private-messages", true)) {
            core.database().update(
                    "INSERT INTO private_messages (created_at, from_uuid, from_name, to_uuid, to_name, kind, message, pair_key) VALUES (?,?,?,?,?,?,?,?)",
                    System.currentTimeMillis(),
                    fromId == null ? null : fromId.toString(), cut(fromName, 16),
                    to == null ? null : to.toString(), cut(toName, 16),
                    mail ? "mail" : "msg", body, pairKey(fromId, to));
        }

        // Flags are filed per player, so only a player's messages are scanned.
        if (from instanceof Player player) {
            // Filed against the sender, with the recipient as target; for mail the recipient id
            // may be null.
            scan(player, mail ? "mail" : "private", to, toName, body, body, 0);
        }
    }

    /** Scan a party chat message. */
    public void partyChat(final Player from, final String text) {
        if (!core.config().bool("monitor.party-chat", true)) return;
        scan(from, "party", null, null, cut(text, MAX_TEXT), cut(text, MAX_TEXT), 0);
    }

    /** Scan a staffchat message. Off by default. */
    public void staffChat(final CommandSource from, final String text) {
        if (!(from instanceof Player pl) || !core.config().bool("monitor.staff-chat", false)) return;
        // Not cut here; scan cuts what is stored and drops spans past 600.
        scan(pl, "staff", null, null, text, text, 0);
    }

    /**
     * Record what the chat filter caught, under the filter's category and
     * without matching it against the watched words.
     */
    public void filterHit(
            final Player pl, final String rule, final String shown, final boolean blocked) {
        // A filter hit carries no spans, and the rule that caught it goes into "matched".
        record(pl, shown.startsWith("/") ? "command" : "chat", null, null,
                cut(shown, MAX_TEXT), FILTER, null, severity(FILTER),
                cut(rule, MAX_FIELD), null, blocked);
    }

    /** The two UUIDs ordered, for reading the two directions as one conversation. */
    public static String pairKey(final UUID a, final UUID b) {
        final String x = (a == null ? NOBODY : a).toString();
        final String y = (b == null ? NOBODY : b).toString();
        // Ordered so both directions share one key, e.g. A to B and B to A both give "A:B" with
        // the smaller UUID first. A console sender fills its side with NOBODY.
        return x.compareTo(y) <= 0 ? x + ":" + y : y + ":" + x;
    }

    // ---- storing and alerting --------------------------------------------

    private static String cut(final String text, final int max) {
        // Truncates by char count.
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * Match one piece of text and, when anything is caught, record it and
     * decide whether to ping staff.
     *
     * @param shown  stored in the flag and shown in the staff alert
     * @param text   matched against; the same string for everything but a
     *               command, where only the arguments are matched
     * @param offset how far {@code text} starts into {@code shown}
     */
    private void scan(
            final Player pl, final String channel, final UUID targetId,
            final String targetName, final String shown, final String text, final int offset) {
        final List<WordMatcher.Hit> hits = matcher.find(text);
        if (hits.isEmpty()) return;

        String top = null;
        int topSeverity = 0;
        final Set<String> categories = new LinkedHashSet<>();
        final Set<String> words = new LinkedHashSet<>();
        final List<int[]> spans = new ArrayList<>();
        for (final WordMatcher.Hit h : hits) {
            final String category = h.word().category();
            final int s = severity(category);
            categories.add(category);
            // Strictly greater, so on a severity tie the category of the earlier hit stays on top.
            if (s > topSeverity) {
                topSeverity = s;
                top = category;
            }
            // "(pattern)" stands in for a regex hit that has no position to
            // take the matched text from.
            words.add(h.word().regex() && h.start() >= 0
                    ? text.substring(h.start(), h.end())
                    : (h.word().regex() ? "(pattern)" : h.word().text()));
            // Example for the command "msg hi", the offset is 3 + 2 = 5. A hit at 0-2 in "hi"
            // becomes 5-7 in "/msg hi".
            if (h.start() >= 0) spans.add(new int[]{h.start() + offset, h.end() + offset});
        }
        // "also" lists only the other categories; it is null when every hit was in the top one.
        categories.remove(top);

        // By position, stopping at spans past the stored message or once
        // the field would grow too long.
        spans.sort((a, b) -> Integer.compare(a[0], b[0]));
        final StringBuilder where = new StringBuilder();
        for (final int[] s : spans) {
            // Spans are sorted by start, so once one ends past the 600 stored characters the rest
            // cannot be highlighted either. The 12-character margin (178) leaves room for one more
            // ",start-end".
            if (s[1] > MAX_TEXT || where.length() > MAX_FIELD - 12) break;
            where.append(where.length() == 0 ? "" : ",").append(s[0]).append('-').append(s[1]);
        }

        record(pl, channel, targetId, targetName, cut(shown, MAX_TEXT), top,
                categories.isEmpty() ? null : cut(String.join(",", categories), MAX_FIELD),
                topSeverity, cut(String.join(", ", words), MAX_FIELD),
                where.length() == 0 ? null : where.toString(), false);
    }

    private void record(
            final Player pl, final String channel, final UUID targetId, final String targetName,
            final String message, final String category, final String also, final int severity,
            final String matched, final String spans, final boolean blocked) {
        // Null when the player is not on a backend server.
        final String server = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        final String uuid = pl.getUniqueId().toString();
        final String name = pl.getUsername();
        final long now = System.currentTimeMillis();

        core.database().insert(
                """
                INSERT INTO monitor_flags (created_at, uuid, name, channel, server, target_uuid, target_name, message, category, also, severity, matched, spans, blocked)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                now, uuid, name, channel, server,
                targetId == null ? null : targetId.toString(),
                targetName == null ? null : cut(targetName, 16),
                message, category, also, severity, matched, spans, blocked)
        .whenComplete((id, err) -> {
            if (err != null) {
                core.logger().warn("A flagged message could not be saved: {}", err.toString());
                return;
            }
            // Published and alerted only after the row exists, so the id in the event and in the
            // panel link refers to a saved flag.
            core.bus().publish("monitor.flag",
                    "id", id, "category", category, "severity", severity,
                    "name", name, "channel", channel);
            alert(id, pl, channel, server, targetName, message, category, severity);
        });
    }

    private void alert(
            final long id, final Player pl, final String channel, final String server,
            final String targetName, final String message, final String category, final int severity) {
        final int from = core.config().integer("monitor.alert-from", 3);
        // An alert-from of 0 or below turns alerts off; the default of 3 pings only for severity
        // 3.
        if (from <= 0 || severity < from) return;

        final long now = System.currentTimeMillis();
        final long quiet = TimeUnit.SECONDS.toMillis(
                core.config().integer("monitor.alert-cooldown-seconds", 60));
        final String key = pl.getUniqueId() + "|" + category;
        final Long last = lastAlert.get(key);
        // One ping per player and category per cooldown, 60 seconds by default; flags inside that
        // window are still recorded.
        if (last != null && now - last < quiet) return;
        lastAlert.put(key, now);

        final String where = core.lang().raw("monitor.where-" + channel)
                .replace("<server>", server == null ? "-" : server)
                .replace("<target>", targetName == null ? "-" : targetName);
        core.notifyStaff(ALERTS, core.lang().get("monitor.alert",
                StaffCommand.p("category", category),
                StaffCommand.p("player", pl.getUsername()),
                StaffCommand.p("where", where),
                StaffCommand.p("message", message),
                StaffCommand.p("url", panelUrl() + "/#/flagged/" + id)));
    }

    private String panelUrl() {
        // Trailing slashes are removed so the appended "/#/flagged" paths don't double a slash.
        return core.config().string("web-panel.public-url", "https://staff.example.com")
                .replaceAll("/+$", "");
    }

    // ---- status and login summary ----------------------------------------

    /** Move a batch of flags to a status; returns how many rows changed. */
    public CompletableFuture<Integer> setStatus(
            final Actor staff, final List<Long> ids, final String status, final String note) {
        // An empty batch or an unknown status returns 0 without touching the database.
        if (ids.isEmpty() || !STATUSES.contains(status)) return CompletableFuture.completedFuture(0);
        final boolean open = status.equals("OPEN");
        final String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        final List<Object> params = new ArrayList<>(List.of(status));
        // Reopening clears who handled the flag and when.
        params.add(open ? null : staff.name());
        params.add(open ? null : System.currentTimeMillis());
        // A note is set when given and never wiped by a status change
        // that didn't bring one — moving a row back to OPEN shouldn't
        // erase the reason somebody wrote down.
        params.add(note == null || note.isBlank() ? null : cut(note.trim(), 255));
        params.addAll(ids);
        // Rows already in this status are left alone and not counted.
        params.add(status);

        return core.database().update(
                "UPDATE monitor_flags SET status = ?, handled_by = ?, handled_at = ?, note = COALESCE(?, note) WHERE id IN (" + marks + ") AND status <> ?",
                params.toArray()).thenApply(changed -> {
            if (changed > 0) {
                // More than 12 ids are audited as a count, keeping the audit text short.
                final String list = ids.size() > 12
                        ? ids.size() + " flags"
                        : "#" + String.join(", #", ids.stream().map(String::valueOf).toList());
                core.audit().record(staff, "monitor." + status.toLowerCase(Locale.ROOT), null, list);
                // One notice for the whole batch rather than one per row.
                core.bus().publish("monitor.update",
                        "status", status, "count", changed, "staff", staff.name());
            }
            return changed;
        });
    }

    @Subscribe
    public void onLogin(final PostLoginEvent event) {
        final Player pl = event.getPlayer();
        if (!pl.hasPermission(VIEW)) return;

        core.database().async(c -> Sql.count(c,
                "SELECT COUNT(*) FROM monitor_flags WHERE status = 'OPEN'"))
        .thenAccept(open -> {
            // Nobody is messaged when no flags are open.
            if (open == 0L) return;
            // Sent a few seconds after joining.
            core.proxy().getScheduler()
                    .buildTask(core, () -> pl.sendMessage(core.lang().get(
                            "monitor.join-summary",
                            StaffCommand.p("count", open),
                            StaffCommand.p("url", panelUrl() + "/#/flagged"))))
                    .delay(4, TimeUnit.SECONDS).schedule();
        });
    }

    @Subscribe
    public void onQuit(final DisconnectEvent event) {
        final String prefix = event.getPlayer().getUniqueId() + "|";
        // Drops the quitting player's cooldowns, whose keys start with their UUID and "|", so the
        // map does not grow with players who left.
        lastAlert.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** Delete private messages and handled flags older than {@code cutoff}; returns the rows removed. */
    public static int purge(final Connection c, final long cutoff) throws SQLException {
        // Open flags are kept however old they are.
        return Sql.update(c, "DELETE FROM private_messages WHERE created_at < ?", cutoff)
                + Sql.update(c, "DELETE FROM monitor_flags WHERE created_at < ? AND status <> 'OPEN'", cutoff);
    }
}
