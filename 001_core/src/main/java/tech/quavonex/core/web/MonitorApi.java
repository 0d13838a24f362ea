/*
 * Serves the chat-monitor admin endpoints through the Http router. register() binds six routes,
 * and every handler first calls module() so a disabled monitor module answers 409. Handlers then
 * either query the database through db(), which opens and closes one connection per call, or hand
 * changes to MonitorModule futures and block on them through wait(). The inbox builds its filter
 * clause and parameters in step and reuses them for both the count and the page query. The
 * drill-in pulls a time window of private or server chat, pins nearby flags onto their lines and
 * returns the lines in time order.
 */
package tech.quavonex.core.web;

import com.google.gson.JsonElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.chatlog.ChatLogModule;
import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.player.Actor;

/**
 * The chat-monitor inbox: a paged, filterable list of monitor_flags rows, the per-flag transcript drill-in
 * ({@code /flags/{id}}), bulk status handling, and the word-list editors. Read endpoints need
 * shottycore.monitor; editing the word lists needs shottycore.monitor.manage.
 */
final class MonitorApi {

    /**
     * Inbox page size: the LIMIT of the page query, the step used to compute OFFSET and the
     * divisor for the page count.
     */
    private static final int PAGE = 25;

    /** Most lines pulled into one context drill-in. */
    private static final int CONTEXT_LINES = 400;

    /** The channels a flag can be filtered on. */
    private static final List<String> CHANNELS = List.of("chat", "private", "mail", "party", "command", "staff");

    /**
     * core supplies the modules, database and config; sessions is consulted only to report whether
     * the caller may manage word lists.
     */
    private final QuavonexCore core;
    private final Http http;
    private final Sessions sessions;

    MonitorApi(QuavonexCore core, Http http, Sessions sessions) {
        this.core     = core;
        this.http     = http;
        this.sessions = sessions;
    }

    /**
     * The third argument is the permission the router checks; only adding and removing words need
     * the manage permission.
     */
    void register() {
        http.route("GET",    "/api/flags",             "shottycore.monitor",        this::list);
        http.route("POST",   "/api/flags/handle",      "shottycore.monitor",        this::handle);
        http.route("GET",    "/api/flags/{id}",        "shottycore.monitor",        this::one);

        http.route("GET",    "/api/monitor/words",     "shottycore.monitor",        this::words);
        http.route("POST",   "/api/monitor/words",     "shottycore.monitor.manage", this::addWord);
        http.route("DELETE", "/api/monitor/words/{id}","shottycore.monitor.manage", this::removeWord);
    }

    /**
     * A disabled module becomes an HTTP 409 instead of an empty Optional, so callers can use the
     * result directly.
     */
    private MonitorModule module() {
        return core.modules().get("monitor", MonitorModule.class)
            .orElseThrow(() -> new Http.ApiError(409, "The \"monitor\" module is turned off in config.yml"));
    }

    /**
     * One connection per unit of work, closed by try-with-resources whether the work returns or
     * throws; SQLException is rethrown unchecked so it can leave the lambdas passed in here.
     */
    private <T> T db(Database.SqlWork<T> work) {
        try (Connection c = core.database().connection()) { return work.run(c); } catch (SQLException e) { throw new RuntimeException(e); }
    }

    /**
     * Waits at most ten seconds; a timeout or a failed future throws out of the calling handler,
     * which declares throws Exception.
     */
    private static <T> T wait(CompletableFuture<T> f) throws Exception { return f.get(10, java.util.concurrent.TimeUnit.SECONDS); }

    /** The filtered inbox together with the open-flag counts that drive the header cards. */
    private Object list(Http.Request r) {
        MonitorModule module = module();

        // Each condition and its values are added together, so every ? lines up with its
        // parameter; the clause text itself never contains request input.
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // The inbox's default view is the open workload.
        String status = r.query("status", "OPEN").toUpperCase(java.util.Locale.ROOT);
        String category = r.query("category", "");
        String channel  = r.query("channel",  "");
        String player   = r.query("player",   "");

        // A status outside MonitorModule.STATUSES, such as ALL, adds no condition, so rows of
        // every status are listed.
        if (MonitorModule.STATUSES.contains(status)) { where.add("status = ?"); params.add(status); }
        // A category filter matches the primary category or any of the flag's also-categories.
        if (!category.isEmpty()) {
            where.add("(category = ? OR FIND_IN_SET(?, also) > 0)");
            // Bound twice, once per placeholder; FIND_IN_SET reads also as a comma-separated list
            // of category ids.
            params.add(category); params.add(category);
        }
        // A channel outside CHANNELS is ignored rather than rejected.
        if (CHANNELS.contains(channel)) { where.add("channel = ?"); params.add(channel); }
        // The player filter is an exact name match, on either the author or the target of the
        // flag.
        if (!player.isEmpty()) {
            where.add("(name = ? OR target_name = ?)");
            params.add(player); params.add(player);
        }

        // 1 = 1 keeps the WHERE clause valid when no filter applies.
        String clause = where.isEmpty() ? "1 = 1" : String.join(" AND ", where);
        // Only the open view puts the most severe flags first; id DESC breaks ties between flags
        // created in the same millisecond, keeping page boundaries stable.
        String orderBy = (status.equals("OPEN") ? "severity DESC, " : "") + "created_at DESC, id DESC";
        // Pages are clamped below at 1 but not above, so a page past the end returns no rows while
        // total and pages stay correct.
        int page = Math.max(1, r.intQuery("page", 1));
        long now = System.currentTimeMillis();

        return db(c -> {
            Map<String, Object> out = new LinkedHashMap<>();

            // The count runs with the filter values only; LIMIT and OFFSET go onto a copy so
            // params is left unchanged.
            long total = Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE " + clause, params.toArray());
            List<Object> paged = new ArrayList<>(params);
            paged.add(PAGE);
            // Page 3 gives OFFSET (3 - 1) * 25 = 50.
            paged.add((page - 1) * PAGE);
            out.put("total", total);
            out.put("page", page);
            // Ceiling division: 51 rows give (51 + 24) / 25 = 3 pages, and zero rows still report
            // one page.
            out.put("pages", Math.max(1, (total + PAGE - 1) / PAGE));
            out.put("rows", Sql.query(c,
                "SELECT * FROM monitor_flags WHERE " + clause + " ORDER BY " + orderBy + " LIMIT ? OFFSET ?",
                Api::row, paged.toArray()));

            // Header-card counts; categories carry their severity so the cards can be coloured.
            Map<String, Object> summary = new LinkedHashMap<>();
            // The header counts ignore the request's filters and always describe the whole table.
            summary.put("open",         Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE status = 'OPEN'"));
            summary.put("open_serious", Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE status = 'OPEN' AND severity >= 3"));
            // Both windows are measured from now, taken once before the queries run, so day and
            // week share the same end point.
            summary.put("day",          Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE created_at > ?", now - java.util.concurrent.TimeUnit.DAYS.toMillis(1)));
            summary.put("week",         Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE created_at > ?", now - java.util.concurrent.TimeUnit.DAYS.toMillis(7)));

            Map<String, Long> counts = new LinkedHashMap<>();
            for (Object[] row : Sql.query(c,
                "SELECT category, COUNT(*) FROM monitor_flags WHERE status = 'OPEN' GROUP BY category",
                rs -> new Object[] { rs.getString(1), rs.getLong(2) })) {
                // Only categories with at least one open flag appear in counts; missing ones
                // default to 0 below.
                counts.put((String) row[0], (Long) row[1]);
            }

            List<Map<String, Object>> cards = new ArrayList<>();
            // Card order is the configured categories, then filter, then any category that still
            // has open flags but is no longer configured, so no open flag goes uncounted.
            List<String> known = new ArrayList<>(module.categories());
            if (!known.contains("filter")) known.add("filter");
            for (String id : counts.keySet()) if (!known.contains(id)) known.add(id);
            for (String id : known) {
                Map<String, Object> card = new LinkedHashMap<>();
                card.put("id",       id);
                card.put("severity", module.severity(id));
                card.put("open",     counts.getOrDefault(id, 0L));
                cards.add(card);
            }
            summary.put("categories", cards);
            out.put("summary", summary);

            return out;
        });
    }

    /**
     * The transcript drill-in for one flag row. Pulls the lines between the two players (a private pair) or
     * in the originating server (a chat flag) for the given number of minutes either side of the flag.
     */
    private Object one(Http.Request r) {
        // Called only for its 409 when the module is off; the flag is read straight from the
        // database.
        module(); // 409s when the module is off
        long id = r.longParam("id");
        // Minutes are clamped to 2..1440, so the default 10 gives a 20-minute window and 5000 is
        // cut to 1440.
        int minutes = Math.max(2, Math.min(1440, r.intQuery("minutes", 10)));
        return db(c -> {
            Map<String, Object> flag = Sql.one(c, "SELECT * FROM monitor_flags WHERE id = ?", Api::row, id)
                .orElseThrow(() -> new Http.ApiError(404, "That flag no longer exists"));

            long at = ((Number) flag.get("created_at")).longValue();
            long span = java.util.concurrent.TimeUnit.MINUTES.toMillis(minutes);
            // BETWEEN includes both ends, so lines exactly span minutes before or after the flag
            // are kept.
            long from = at - span, to = at + span;

            String uuid = (String) flag.get("uuid");
            String channel = (String) flag.get("channel");
            String server = (String) flag.get("server");
            // Mail counts as private: its transcript comes from private_messages for the pair
            // rather than from the server's chat.
            boolean isPrivate = channel.equals("private") || channel.equals("mail");

            List<Map<String, Object>> lines = new ArrayList<>();
            // Flags in the window, matched back onto their line by author, time (5s slack) and message
            // prefix. The opened flag gets its own line added if no logged line matches it.
            List<Map<String, Object>> near;

            if (isPrivate) {
                String target = (String) flag.get("target_uuid");
                // The same pair key is used to select private_messages, so the transcript holds
                // both directions of the conversation.
                String pair = MonitorModule.pairKey(
                    UUID.fromString(uuid),
                    target == null ? null : UUID.fromString(target));
                // Ascending order with a LIMIT keeps the earliest CONTEXT_LINES lines of the
                // window.
                for (Map<String, Object> m : Sql.query(c,
                    "SELECT created_at, from_uuid, from_name, to_name, kind, message FROM private_messages "
                        + "WHERE pair_key = ? AND created_at BETWEEN ? AND ? ORDER BY created_at, id LIMIT ?",
                    Api::row, pair, from, to, CONTEXT_LINES)) {
                    // Each message row becomes a transcript line tagged mail or private from its
                    // kind column.
                    lines.add(line(((Number) m.get("created_at")).longValue(),
                        (String) m.get("from_uuid"), (String) m.get("from_name"), (String) m.get("to_name"),
                        (String) m.get("message"), "mail".equals(m.get("kind")) ? "mail" : "private"));
                }
                // Private and mail flags of the same pair, in either direction.
                near = Sql.query(c,
                    "SELECT id, uuid, message, created_at, category, severity, status FROM monitor_flags "
                        + "WHERE created_at BETWEEN ? AND ? AND channel IN ('private', 'mail') "
                        + "AND ((uuid = ? AND target_uuid <=> ?) OR (uuid <=> ? AND target_uuid = ?))",
                    Api::row, from, to, uuid, target, target, uuid);
            } else {
                // Server-scoped chat. Command rows are kept only when they come from the flagged player
                // or match one of the monitored commands.
                for (Map<String, Object> m : Sql.query(c,
                    "SELECT created_at, uuid, name, message, is_command, blocked FROM chat_log "
                        + "WHERE server <=> ? AND created_at BETWEEN ? AND ? AND (NOT is_command OR uuid = ? OR message REGEXP ?) "
                        + "ORDER BY created_at, id LIMIT ?",
                    Api::row, server, from, to, uuid, chatCommandPattern(), CONTEXT_LINES)) {
                    // The SQL REGEXP is only a loose prefilter, so each command row is rechecked
                    // exactly with chatCommand.
                    boolean command = truthy(m.get("is_command"));
                    // Any command row that isn't a monitored command is dropped here.
                    if (command && !chatCommand((String) m.get("message"))) continue;
                    // Chat lines carry no to field, because line() leaves it out when it is null.
                    Map<String, Object> l = line(((Number) m.get("created_at")).longValue(),
                        (String) m.get("uuid"), (String) m.get("name"), null,
                        (String) m.get("message"), command ? "command" : "chat");
                    // blocked is only added when set, so unblocked lines carry no such key.
                    if (truthy(m.get("blocked"))) l.put("blocked", true);
                    lines.add(l);
                }
                // Every non-private flag in the window on the same server is included, whoever
                // raised it; <=> lets a null server match null.
                near = Sql.query(c,
                    "SELECT id, uuid, message, created_at, category, severity, status FROM monitor_flags "
                        + "WHERE created_at BETWEEN ? AND ? AND channel NOT IN ('private', 'mail') AND server <=> ?",
                    Api::row, from, to, server);
            }

            // Mark every flagged line with what it drew and how hard.
            for (Map<String, Object> f : near) {
                // Each flag claims at most one line: the first unclaimed line by the same author
                // within 5 seconds whose text matches.
                long fAt = ((Number) f.get("created_at")).longValue();
                String fUuid = (String) f.get("uuid");
                String fText = (String) f.get("message");
                Map<String, Object> hit = null;
                for (Map<String, Object> l : lines) {
                    // Lines already carrying a flag are skipped, so two flags never land on the
                    // same line.
                    if (l.containsKey("flag") || !Objects.equals(l.get("uuid"), fUuid)) continue;
                    if (Math.abs(((Long) l.get("at")) - fAt) > 5000) continue;
                    String text = (String) l.get("message");
                    // Either text may be a prefix of the other, so a logged "hello" matches a
                    // flagged "hello there" and the reverse.
                    if (text.equals(fText) || fText.startsWith(text) || text.startsWith(fText)) { hit = l; break; }
                }
                // Only the opened flag gets a line made for it; other flags that match no logged
                // line are left out of the transcript.
                if (hit == null && ((Number) f.get("id")).longValue() == id) {
                    hit = line(at, uuid, (String) flag.get("name"), (String) flag.get("target_name"),
                        (String) flag.get("message"), channel);
                    lines.add(hit);
                }
                if (hit != null) {
                    hit.put("flag", f.get("id"));
                    hit.put("category", f.get("category"));
                    hit.put("severity", f.get("severity"));
                    hit.put("status", f.get("status"));
                }
            }
            // Sorting puts an added flag line back in time order; List.sort is stable, so lines
            // with the same time keep their query order.
            lines.sort((a, b) -> Long.compare((Long) a.get("at"), (Long) b.get("at")));

            // The subject's flag record.
            Map<String, Object> history = new LinkedHashMap<>();
            // The history counts cover every channel, not just the one that raised this flag.
            history.put("total", Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ?", uuid));
            history.put("open",  Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ? AND status = 'OPEN'", uuid));

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("flag", flag);
            out.put("private", isPrivate);
            out.put("minutes", minutes);
            out.put("lines", lines);
            // True once the list reaches CONTEXT_LINES, the point at which the LIMIT may have cut
            // lines off; an added flag line counts toward it.
            out.put("more", lines.size() >= CONTEXT_LINES);
            out.put("history", history);
            // Private transcripts always come from private_messages, while chat transcripts exist
            // only when the chat-log module is enabled.
            out.put("chat_log", isPrivate || core.modules().get("chat-log", ChatLogModule.class).isPresent());
            return out;
        });
    }

    /**
     * Builds one transcript entry; to is omitted when null so only private lines carry it.
     */
    private static Map<String, Object> line(long at, String uuid, String name, String to, String message, String kind) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("at", at);
        l.put("uuid", uuid);
        l.put("name", name);
        if (to != null) l.put("to", to);
        l.put("message", message);
        l.put("kind", kind);
        return l;
    }

    /**
     * A loose SQL REGEXP prefilter over the monitored command names; chatCommand() decides exactness
     * afterwards. Names that aren't plain command names are left out.
     */
    private String chatCommandPattern() {
        // Only names of 1 to 32 characters from [a-z0-9_-] enter the pattern, so config text can't
        // add regex syntax.
        List<String> names = new ArrayList<>();
        for (String cmd : core.config().stringList("monitor.commands")) {
            String c = cmd.toLowerCase(java.util.Locale.ROOT);
            if (c.matches("[a-z0-9_-]{1,32}")) names.add(c);
        }
        // With commands ["msg", "tell"] the pattern is ^/?([a-z0-9_.-]+:)?(msg|tell)( |$), which
        // matches "/ns:msg bob hi"; with none, the fallback pattern matches no ordinary command,
        // so only the flagged player's own commands pass the SQL filter.
        return names.isEmpty() ? "^no-chat-commands-are-monitored$"
                               : "^/?([a-z0-9_.-]+:)?(" + String.join("|", names) + ")( |$)";
    }

    /** Whether a logged command's root, with any namespace stripped, is one of the monitored commands. */
    private boolean chatCommand(String logged) {
        // "/NS:Msg bob hi" becomes "ns:msg", then "msg" after the text up to the first colon is
        // dropped below, and is compared case-insensitively with every configured command.
        String root = logged.replaceFirst("^/", "").split(" ", 2)[0].toLowerCase(java.util.Locale.ROOT);
        if (root.contains(":")) root = root.substring(root.indexOf(':') + 1);
        for (String cmd : core.config().stringList("monitor.commands")) {
            if (root.equals(cmd.toLowerCase(java.util.Locale.ROOT))) return true;
        }
        return false;
    }

    /** MySQL hands a boolean back as 0/1 or a bit, which arrives as a Boolean or a Number. */
    private static boolean truthy(Object v) {
        // Null or any other type counts as false.
        return v instanceof Boolean b ? b : v instanceof Number n && n.intValue() != 0;
    }

    /** Sets the status of up to 200 selected flags at once. */
    private Object handle(Http.Request r) throws Exception {
        MonitorModule module = module();
        String status = r.required("status", 12).toUpperCase(java.util.Locale.ROOT);
        // The status is validated against the same set the inbox filter uses.
        if (!MonitorModule.STATUSES.contains(status)) throw new Http.ApiError(400, "Unknown status");

        com.google.gson.JsonElement raw = r.body().get("ids");
        // A missing ids field, a non-array or an empty array all answer 400.
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) {
            throw new Http.ApiError(400, "Nothing was selected");
        }

        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : raw.getAsJsonArray()) {
            // getAsLong throws on non-numeric elements, which becomes a 400 instead of a server
            // error.
            try { ids.add(e.getAsLong()); } catch (RuntimeException ex) { throw new Http.ApiError(400, "Bad id"); }
            // Checked after each add, so 200 ids pass and the 201st fails.
            if (ids.size() > 200) throw new Http.ApiError(400, "At most 200 at a time");
        }

        // The change is attributed to the panel user, with the optional note, and the module's
        // count of changed rows is returned.
        int changed = wait(module.setStatus(Actor.panel(r.session.uuid(), r.session.name()),
            ids, status, r.text("note"))).intValue();
        return Map.of("changed", changed);
    }

    /** The word lists themselves, grouped by category. */
    private Object words(Http.Request r) {
        MonitorModule module = module();
        return db(c -> {
            Map<String, List<Map<String, Object>>> by = new LinkedHashMap<>();
            // Configured categories are seeded first so empty ones still show; words in
            // unconfigured categories are added after them.
            for (String id : module.categories()) by.put(id, new ArrayList<>());

            for (Map<String, Object> w : Sql.query(c,
                "SELECT id, category, pattern, is_regex, created_by FROM monitor_words ORDER BY category, is_regex, pattern",
                Api::row)) {
                // is_regex is normalised to a real boolean for the JSON response.
                w.put("is_regex", truthy(w.get("is_regex")));
                by.computeIfAbsent((String) w.get("category"), k -> new ArrayList<>()).add(w);
            }

            List<Map<String, Object>> cats = new ArrayList<>();
            by.forEach((id, list) -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("severity", module.severity(id));
                m.put("words", list);
                cats.add(m);
            });

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("categories", cats);
            // The alert threshold defaults to 3 when monitor.alert-from is not set.
            out.put("alert_from", core.config().integer("monitor.alert-from", 3));
            // Tells the page whether to offer editing; the routes still check the manage
            // permission on their own.
            out.put("can_manage", sessions.has(r.session, "shottycore.monitor.manage"));
            return out;
        });
    }

    private Object addWord(Http.Request r) throws Exception {
        // The module validates and stores the word; a present Optional is its refusal message,
        // which becomes a 400.
        Optional<String> problem = wait(module().addWord(
            Actor.panel(r.session.uuid(), r.session.name()),
            r.required("category", 32),
            r.required("pattern", 190),
            r.flag("regex")));
        if (problem.isPresent()) throw new Http.ApiError(400, problem.get());
        return null;
    }

    private Object removeWord(Http.Request r) throws Exception {
        // false from the module means no such word id, answered as 404.
        boolean removed = wait(module().removeWord(Actor.panel(r.session.uuid(), r.session.name()), r.longParam("id")));
        if (!removed) throw new Http.ApiError(404, "That word is no longer on the list");
        return null;
    }
}
