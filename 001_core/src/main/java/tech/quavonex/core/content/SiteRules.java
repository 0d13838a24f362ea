package tech.quavonex.core.content;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.lang.Lang;

/**
 * The server rules as the webpage renders them, kept as sections of short
 * rule strings.
 */
public final class SiteRules {

    public static final String PERMISSION = "shottycore.rules";

    /** Limits checked by {@link #read}. */
    public static final int SECTIONS_MAX = 12;
    public static final int RULES_MAX = 40;
    public static final int TITLE_MAX = 80;
    public static final int RULE_MAX = 400;

    public record Section(String id, String title, List<String> rules) {}

    /** What is stored, timestamp and editor for the settings page. */
    public record Saved(List<Section> sections, long updatedAt, String updatedBy) {}

    // A numbered chat rule line, such as "1. ..." or "2) ...".
    private static final Pattern NUMBERED = Pattern.compile("^\\s*(\\d{1,3})\\s*[.)]\\s*(.+)$");

    /** How long a read of the saved rules is reused. */
    private static final long FRESH_MILLIS = 30_000L;

    private final QuavonexCore core;
    // The last read of the saved rules, reused for FRESH_MILLIS.
    private volatile Optional<Saved> cached;
    private volatile long cachedAt;
    /**
     * Shared by all instances and loaded at most once per successful or failed parse.
     */
    private static volatile List<Section> defaults;

    public SiteRules(QuavonexCore core) {
        this.core = core;
    }

    // ---- storage ------------------------------------------------------------

    /** The saved rules, blocking, call off the event thread. */
    public Optional<Saved> saved() throws SQLException {
        Optional<Saved> c = cached;
        // A cached empty result also counts, so a missing row is queried again at most every 30
        // seconds.
        if (c != null && System.currentTimeMillis() - cachedAt < FRESH_MILLIS) return c;
        Database db = core.database();
        if (db == null) return Optional.empty();
        try (Connection conn = db.connection()) {
            // Only the first row is used. A broken body reads as no sections through parse.
            List<Saved> rows = Sql.query(conn,
                    "SELECT body, updated_at, updated_by FROM site_texts WHERE name = 'rules'",
                    r -> new Saved(parse(r.getString(1)), r.getLong(2), r.getString(3)));
            Optional<Saved> found = rows.stream().findFirst();
            cached = found;
            cachedAt = System.currentTimeMillis();
            return found;
        }
    }

    /** Like {@link #saved()}, but a read failure is logged and reads as empty. */
    public Optional<Saved> savedOrEmpty() {
        try { return saved(); }
        catch (SQLException e) {
            core.logger().warn("Could not read the rules: {}", e.toString());
            return Optional.empty();
        }
    }

    /** Stores the sections and refreshes the cache. */
    public void save(List<Section> sections, String by) throws SQLException {
        Database db = core.database();
        // Thrown rather than skipped, so the caller can report that nothing was stored.
        if (db == null) throw new SQLException("The database is not connected");
        long now = System.currentTimeMillis();
        try (Connection conn = db.connection()) {
            // The upsert is MySQL/MariaDB syntax and relies on a unique key covering name, so the
            // row is replaced in place.
            Sql.update(conn,
                    "INSERT INTO site_texts (name, body, updated_at, updated_by) "
                            + "VALUES ('rules', ?, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE body = VALUES(body), "
                            + "updated_at = VALUES(updated_at), updated_by = VALUES(updated_by)",
                    toJson(sections).toString(), now, by);
        }
        // The cache is refreshed only after the write succeeded. It holds a copy, so later changes
        // to the caller's list do not show through.
        cached = Optional.of(new Saved(List.copyOf(sections), now, by));
        cachedAt = now;
    }

    /** The stored rules, or the bundled defaults when none exist yet. */
    public List<Section> current() {
        return savedOrEmpty().map(Saved::sections).orElseGet(SiteRules::defaults);
    }

    // ---- the bundled defaults ----------------------------------------------

    /** rules-default.yml, shipped inside the jar; empty when the resource is gone. */
    public static List<Section> defaults() {
        List<Section> d = defaults;
        if (d != null) return d;
        // A missing resource returns empty without caching, so it is looked for again on each
        // call. A parse failure caches the empty list.
        try (InputStream in = SiteRules.class.getResourceAsStream("/rules-default.yml")) {
            if (in == null) return List.of();
            Map<String, Object> doc = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            // The YAML is turned into a Gson tree so the defaults pass the same strict read as
            // stored input. Any failure gives no defaults.
            d = read(new Gson().toJsonTree(doc.get("sections")));
        } catch (IOException | RuntimeException e) {
            d = List.of();
        }
        defaults = d;
        return d;
    }

    // ---- the game frame -----------------------------------------------------

    /**
     * The lines of the chat rules that stand outside the numbered clauses,
     * before them (intro) or after them (outro).
     */
    public List<String> gameFrame(boolean above) {
        List<String> lines = core.config().stringList("text-commands.rules");
        // Only the first and last numbered lines matter. Unnumbered lines between them count as
        // clauses, not frame.
        int first = -1, last = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (NUMBERED.matcher(plain(lines.get(i))).matches()) {
                if (first < 0) first = i;
                last = i;
            }
        }
        if (first < 0) return above ? lines : List.of(); // no numbering: everything is intro
        // Returns sublist views of the configured list. For example, [intro, "1. a", "2. b",
        // outro] gives [intro] above and [outro] below.
        return above ? lines.subList(0, first) : lines.subList(last + 1, lines.size());
    }

    private static String plain(String miniMessage) {
        // Only the visible text is matched, without MiniMessage tags.
        return Lang.MM.stripTags(miniMessage);
    }

    // ---- JSON ---------------------------------------------------------------

    public static JsonArray toJson(List<Section> sections) {
        JsonArray out = new JsonArray();
        for (Section s : sections) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id());
            o.addProperty("title", s.title());
            JsonArray rules = new JsonArray();
            s.rules().forEach(rules::add);
            o.add("rules", rules);
            out.add(o);
        }
        return out;
    }

    /** A stored body; broken JSON reads as no sections. */
    static List<Section> parse(String json) {
        try { return read(JsonParser.parseString(json)); }
        catch (RuntimeException e) { return List.of(); }
    }

    /**
     * Strict on input: one invalid section fails the whole list. Ids are
     * derived from the titles (slugified, de-duplicated) and never taken from
     * input.
     */
    public static List<Section> read(JsonElement el) {
        if (el == null || !el.isJsonArray()) throw new IllegalArgumentException("Expected a list of sections");
        JsonArray arr = el.getAsJsonArray();
        if (arr.size() > SECTIONS_MAX) throw new IllegalArgumentException("At most " + SECTIONS_MAX + " sections");
        List<Section> out = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) throw new IllegalArgumentException("Expected a list of sections");
            JsonObject o = e.getAsJsonObject();
            String title = o.has("title") && !o.get("title").isJsonNull()
                    ? o.get("title").getAsString().strip() : "";
            if (title.isEmpty()) throw new IllegalArgumentException("Every section needs a title");
            // The title here is longer than 80 characters, so the 20-character prefix always
            // exists.
            if (title.length() > TITLE_MAX) throw new IllegalArgumentException("The title \"" + title.substring(0, 20) + "...\" is too long");

            List<String> rules = new ArrayList<>();
            if (o.has("rules") && o.get("rules").isJsonArray()) {
                for (JsonElement r : o.getAsJsonArray("rules")) {
                    // Null entries and blank rules are skipped. Runs of whitespace collapse to one
                    // space before the length check.
                    if (r.isJsonNull()) continue;
                    String rule = r.getAsString().replaceAll("\\s+", " ").strip();
                    if (rule.isEmpty()) continue;
                    if (rule.length() > RULE_MAX) throw new IllegalArgumentException("A rule in \"" + title + "\" is longer than " + RULE_MAX + " characters");
                    rules.add(rule);
                }
            }
            // This runs after the skipping, so a section whose rules are all blank is rejected.
            if (rules.isEmpty()) throw new IllegalArgumentException("\"" + title + "\" has no rules");
            if (rules.size() > RULES_MAX) throw new IllegalArgumentException("\"" + title + "\" has more than " + RULES_MAX + " rules");

            // For example, "Chat & Conduct!" becomes "chat-conduct". Characters outside a-z and
            // 0-9 become hyphens, so a title without any of them falls back to "section".
            String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
            if (base.isEmpty()) base = "section";
            // Cut to 40 characters, then trailing hyphens left by the cut are removed.
            if (base.length() > 40) base = base.substring(0, 40).replaceAll("-+$", "");
            String id = base;
            // Duplicates get a numeric suffix: two "General" sections become "general" and
            // "general-2".
            for (int n = 2; ids.contains(id); n++) id = base + "-" + n;
            ids.add(id);
            out.add(new Section(id, title, List.copyOf(rules)));
        }
        return out;
    }
}
