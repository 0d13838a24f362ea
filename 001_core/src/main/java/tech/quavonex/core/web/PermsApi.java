/*
 * Exposes the permission editor as HTTP routes, each gated by the same permission. Reads run
 * through lp, which answers 409 when LuckPerms is absent, and add player names from the core's
 * players table through names. Writes check the request fields first, then call LuckPermsAdmin.
 * Most writes go through apply, which clears cached session permissions, pushes the change and
 * records an audit entry, in that order; group create and delete do these steps inline. User
 * routes parse the uuid path parameter before their handler runs, so a malformed id fails with 400
 * before any LuckPerms work.
 */
package tech.quavonex.core.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsAdmin;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.util.Durations;

/**
 * Permission editor endpoints. Everything is gated by {@code shottycore.permissions}.
 * Writes go through {@link LuckPermsAdmin}, then refresh the session permission cache
 * and are recorded in the audit log.
 */
final class PermsApi {

    /** The permission every route here requires. */
    static final String PERMISSION = "shottycore.permissions";

    /* The panel's key bank — LuckPerms itself has no list of registered permissions.
     * LuckPerms adds whatever other keys it knows of on top (knownKeys). */
    private static final List<String> QUAVONEX_NODES = List.of(
        "shottycore.*",
        "shottycore.panel",
        "shottycore.permissions",
        "shottycore.admin",
        "shottycore.audit",
        "shottycore.appeals",
        "shottycore.stats",
        "shottycore.staffchat",
        "shottycore.staffchat.toggle",
        "shottycore.adminchat",
        "shottycore.adminchat.toggle",
        "shottycore.stafflist",
        "shottycore.profile",
        "shottycore.sessions",
        "shottycore.sessions.ip",
        "shottycore.alts",
        "shottycore.alts.alerts",
        "shottycore.find",
        "shottycore.goto",
        "shottycore.chatlog",
        "shottycore.notes",
        "shottycore.report.manage",
        "shottycore.report.nocooldown",
        "shottycore.helpop.receive",
        "shottycore.helpop.nocooldown",
        "shottycore.ticket.manage",
        "shottycore.watchlist",
        "shottycore.watchlist.alerts",
        "shottycore.history",
        "shottycore.warn",
        "shottycore.kick",
        "shottycore.mute",
        "shottycore.mute.perm",
        "shottycore.ban",
        "shottycore.ban.perm",
        "shottycore.ban.ip",
        "shottycore.punish.perm",
        "shottycore.undo",
        "shottycore.exempt",
        "shottycore.notify",
        "shottycore.notify.banned-join",
        "shottycore.reasons",
        "shottycore.chatfilter",
        "shottycore.chatfilter.alerts",
        "shottycore.chatfilter.bypass",
        "shottycore.socialspy",
        "shottycore.msg.bypass",
        "shottycore.ignore.exempt",
        "shottycore.broadcast",
        "shottycore.monitor",
        "shottycore.monitor.alerts",
        "shottycore.monitor.manage",
        "shottycore.map",
        "shottycore.features",
        "shottycore.news",
        "shottycore.rules",
        "shottycore.applications",
        "shottycore.applications.form",
        "shottycore.store",
        "shottycore.party.manage",
        "shottycore.vote",
        "shottycore.nick.others",
        "shottycore.list",
        "shottycore.lookup.others",
        "shottycore.freeze",
        "shottycore.staffmode",
        "shottycore.staffmode.see",
        "shottycore.invsee",
        "shottycore.invsee.modify",
        "shottycore.clear",
        "shottycore.clear.others",
        "shottycore.accounts",
        "shottycore.notify.email",
        "shottycore.protect.bypass",
        "shottycore.punish.custom",
        "shottycore.staff.manage",
        "shottycore.anticheat.alerts",
        "shottycore.maintenance",
        "shottycore.maintenance.bypass",
        "shottycore.vpn.alerts",
        "shottycore.vpn.bypass"
    );

    /* Passed to every write so LuckPermsAdmin can refuse edits that would take
     * panel access away from the editor. */
    private static final List<String> MUST_KEEP = List.of("shottycore.permissions", "shottycore.panel");

    /** Accepted shape of a server context name. */
    private static final Pattern SERVER = Pattern.compile("[A-Za-z0-9_.-]{1,36}");

    /**
     * Member cap handed to LuckPermsAdmin.group; the group view then resolves names for the
     * members it gets back with one query.
     */
    private static final int MEMBER_LIMIT = 200;

    /**
     * Supplies the proxy, player lookup, database and audit log used across the routes.
     */
    private final QuavonexCore core;
    private final Http http;
    /**
     * deleteGroup and apply clear its cached permissions after a change, so sessions do not keep
     * permissions computed before it.
     */
    private final Sessions sessions;

    PermsApi(QuavonexCore core, Http http, Sessions sessions) {
        this.core = core;
        this.http = http;
        this.sessions = sessions;
    }

    /**
     * Group routes take the group name from the path as given, while user routes pass it through
     * uuid first; set, remove and toggle each share one handler for groups and users, told apart
     * only by the Holder built here.
     */
    void register() {
        http.route("GET", "/api/perms", PERMISSION, this::overview);

        http.route("POST", "/api/perms/groups", PERMISSION, this::createGroup);
        http.route("GET", "/api/perms/groups/{name}", PERMISSION, this::group);
        http.route("DELETE", "/api/perms/groups/{name}", PERMISSION, this::deleteGroup);
        http.route("POST", "/api/perms/groups/{name}/details", PERMISSION, this::details);
        http.route("POST", "/api/perms/groups/{name}/nodes", PERMISSION, r -> setNode(r, LuckPermsAdmin.Holder.ofGroup(r.param("name"))));
        http.route("POST", "/api/perms/groups/{name}/nodes/remove", PERMISSION, r -> removeNode(r, LuckPermsAdmin.Holder.ofGroup(r.param("name"))));
        http.route("POST", "/api/perms/groups/{name}/nodes/toggle", PERMISSION, r -> toggleNode(r, LuckPermsAdmin.Holder.ofGroup(r.param("name"))));

        http.route("GET", "/api/perms/users", PERMISSION, this::findUser);
        http.route("GET", "/api/perms/users/{uuid}", PERMISSION, r -> user(uuid(r)));
        http.route("POST", "/api/perms/users/{uuid}/nodes", PERMISSION, r -> setNode(r, LuckPermsAdmin.Holder.ofUser(uuid(r))));
        http.route("POST", "/api/perms/users/{uuid}/nodes/remove", PERMISSION, r -> removeNode(r, LuckPermsAdmin.Holder.ofUser(uuid(r))));
        http.route("POST", "/api/perms/users/{uuid}/nodes/toggle", PERMISSION, r -> toggleNode(r, LuckPermsAdmin.Holder.ofUser(uuid(r))));
    }

    /* ---------- groups ---------- */

    private Object overview(Http.Request r) {
        // LinkedHashMap keeps the response keys in the order groups, servers, suggestions.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("groups", lp(LuckPermsAdmin::groups));
        // Servers LuckPerms knows of, plus every server registered on the proxy.
        Set<String> servers = new TreeSet<>(lp(LuckPermsAdmin::knownServers));
        // Proxy server names are lowercased before joining the TreeSet, so a server registered as
        // Lobby and a LuckPerms context lobby appear once; names from knownServers are added as
        // returned.
        for (com.velocitypowered.api.proxy.server.RegisteredServer s : core.proxy().getAllServers()) {
            servers.add(s.getServerInfo().getName().toLowerCase(Locale.ROOT));
        }
        out.put("servers", servers);
        // The panel's own bank together with the keys LuckPerms knows, sorted.
        Set<String> keys = new TreeSet<>(QUAVONEX_NODES);
        // TreeSet both sorts and removes duplicates, so a key in the bank that LuckPerms also
        // knows appears once.
        keys.addAll(lp(LuckPermsAdmin::knownKeys));
        out.put("suggestions", keys);
        return out;
    }

    private Object group(Http.Request r) {
        // The cast and the put below require the result to hold a members list whose entries are
        // mutable maps.
        Map<String, Object> g = lp(() -> LuckPermsAdmin.group(r.param("name"), MEMBER_LIMIT));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> members = (List<Map<String, Object>>) g.get("members");
        // One batched lookup for all member uuids instead of a query per member; a member missing
        // from the players table gets a null name.
        Map<String, String> names = names(members.stream().map(m -> String.valueOf(m.get("uuid"))).toList());
        for (Map<String, Object> m : members) m.put("name", names.get(String.valueOf(m.get("uuid"))));
        return g;
    }

    /** Resolve a name (or a raw uuid) to the player panel, online or not. */
    private Object findUser(Http.Request r) throws Exception {
        // The default "" plus strip turn a missing or blank name into the 400 below; 36 is the
        // length of a textual UUID, which is tried first.
        String name = r.query("name", "").strip();
        if (name.isEmpty() || name.length() > 36) throw new Http.ApiError(400, "Type a player name");
        UUID uuid = null;
        try {
            // A value that parses as a UUID is used directly, skipping both lookups.
            uuid = UUID.fromString(name);
        } catch (IllegalArgumentException notAUuid) {
            // Fallback order is the core's lookup, waited on for up to 10 seconds, then LuckPerms'
            // own lookup; a timeout or a failed lookup propagates as an exception from this
            // handler.
            Optional<Target> known = core.lookup().find(name).get(10, TimeUnit.SECONDS);
            if (known.isPresent()) uuid = known.get().uuid();
            else uuid = lp(() -> LuckPermsAdmin.lookup(name));
        }
        if (uuid == null) throw new Http.ApiError(404, "Nobody called \"" + name + "\" has joined the network yet");
        return user(uuid);
    }

    private Object user(UUID uuid) {
        // LuckPerms data comes first; a missing name is filled from the players table, and online
        // reports whether the proxy has that player connected right now.
        Map<String, Object> u = lp(() -> LuckPermsAdmin.user(uuid));
        if (u.get("name") == null) u.put("name", names(List.of(uuid.toString())).get(uuid.toString()));
        u.put("online", core.proxy().getPlayer(uuid).isPresent());
        return u;
    }

    /** Names for a batch of uuids, from the core's own players table. */
    private Map<String, String> names(List<String> uuids) {
        Map<String, String> out = new HashMap<>();
        // Returns an empty map instead of querying when there is nothing to look up or no
        // database, which also avoids an empty IN () clause.
        if (uuids.isEmpty() || core.database() == null) return out;
        // One placeholder per uuid, e.g. three uuids give ?,?,? so the values are bound rather
        // than spliced into the SQL text.
        String marks = String.join(",", Collections.nCopies(uuids.size(), "?"));
        try (Connection c = core.database().connection()) {
            // Results are keyed by the uuid string as stored, so callers look up with
            // uuid.toString(), as each caller here does.
            Sql.query(c, "SELECT uuid, name FROM players WHERE uuid IN (" + marks + ")",
                rs -> out.put(rs.getString(1), rs.getString(2)), uuids.toArray());
        } catch (Exception ignored) {
            // Names are optional; the caller gets whatever was found.
        }
        return out;
    }

    /* ---------- writes ---------- */

    private Object createGroup(Http.Request r) {
        // Name is limited through r.required to 36 and lowercased, so Admin and admin name the
        // same group; the audit target uses the lowercased form.
        String name = r.required("name", 36).toLowerCase(Locale.ROOT);
        lp(() -> { LuckPermsAdmin.createGroup(name); return null; });
        // Unlike apply, no session permissions are cleared here, and push is given null rather
        // than a holder.
        LuckPermsAdmin.push(null);
        core.audit().record(actor(r), "perms.group.create", "group:" + name, null);
        return Map.of("name", name);
    }

    private Object deleteGroup(Http.Request r) {
        // Lowercased like createGroup, whereas the group view and details pass the path name
        // unchanged.
        String name = r.param("name").toLowerCase(Locale.ROOT);
        lp(() -> { LuckPermsAdmin.deleteGroup(name); return null; });
        // Cleared before push and audit, the same order apply uses.
        sessions.forgetPermissions();
        LuckPermsAdmin.push(null);
        core.audit().record(actor(r), "perms.group.delete", "group:" + name, null);
        return null;
    }

    private Object details(Http.Request r) {
        JsonObject body = r.body();
        // Optional fields keep "untouched" apart from "set to empty": a group can
        // legitimately have no prefix, so blanking the field must say so explicitly.
        boolean setWeight = body.has("weight");
        Integer weight = null;
        // A present but empty weight leaves weight null while setWeight stays true; e.g.
        // {"weight":""} sends true with null, while {} sends false.
        if (setWeight && !r.text("weight").isEmpty()) {
            try { weight = Integer.parseInt(r.text("weight")); }
            catch (NumberFormatException e) { throw new Http.ApiError(400, "Weight must be a whole number"); }
            // Bounds are inclusive and checked after parsing, so "100001" parses and is then
            // rejected.
            if (weight < -100_000 || weight > 100_000) throw new Http.ApiError(400, "Weight is out of range");
        }
        // Absent gives null while present gives a checked string, and a JSON null becomes ""
        // through limited.
        String prefix = body.has("prefix") ? limited(r, "prefix", 120) : null;
        String suffix = body.has("suffix") ? limited(r, "suffix", 120) : null;
        String display = body.has("displayName") ? limited(r, "displayName", 48) : null;
        // Effectively final copy, needed because weight is reassigned above and the lambda
        // captures it.
        Integer finalWeight = weight;
        return apply(r, "perms.group.details",
            () -> LuckPermsAdmin.setDetails(r.param("name"), r.session.uuid(), MUST_KEEP,
                setWeight, finalWeight, prefix, suffix, display));
    }

    private Object setNode(Http.Request r, LuckPermsAdmin.Holder holder) {
        // The key is read through r.required with a limit of 200.
        String key = r.required("key", 200);
        // Meta keys (prefix, suffix, meta, display name) may hold spaces; permissions may not.
        boolean meta = key.startsWith("prefix.") || key.startsWith("suffix.")
            || key.startsWith("meta.") || key.startsWith("displayname.");
        // Only permission keys are checked for whitespace; e.g. "prefix.100.&a Admin" passes,
        // "shottycore.ban ip" fails.
        if (!meta && key.chars().anyMatch(Character::isWhitespace)) {
            throw new Http.ApiError(400, "A permission can't contain spaces");
        }
        // Defaults to true when the body has no value, so a grant is positive unless the body says
        // otherwise through r.flag.
        boolean value = !r.body().has("value") || r.flag("value");

        // Empty means no server context and is sent as null; otherwise it must be 1 to 36 letters,
        // digits, underscores, dots or hyphens.
        String server = r.text("server");
        if (!server.isEmpty() && !SERVER.matcher(server).matches()) {
            throw new Http.ApiError(400, "That doesn't look like a server name");
        }

        /* How long the grant lasts: empty means no end date, negative values clamp to 0. */
        long millis = 0L;
        String time = r.text("duration");
        if (!time.isEmpty()) {
            OptionalLong parsed = Durations.parse(time);
            if (parsed.isEmpty()) throw new Http.ApiError(400,
                "Could not read that time. Try 7d, 12h or 30m, or leave it empty for no end date.");
            millis = Math.max(0, parsed.getAsLong());
        }
        // Effectively final copy of millis for the lambda, as with finalWeight.
        long duration = millis;
        return apply(r, "perms.set", () -> LuckPermsAdmin.setNode(holder, r.session.uuid(), MUST_KEEP,
            key, value, server.isEmpty() ? null : server, duration));
    }

    /** Flip a grant on or off without deleting it. */
    private Object toggleNode(Http.Request r, LuckPermsAdmin.Holder holder) {
        // The id is passed to LuckPermsAdmin unparsed, read through r.required with a limit of
        // 600.
        String id = r.required("id", 600);
        return apply(r, "perms.set", () ->
            LuckPermsAdmin.toggleNode(holder, r.session.uuid(), MUST_KEEP, id));
    }

    private Object removeNode(Http.Request r, LuckPermsAdmin.Holder holder) {
        String id = r.required("id", 600);
        // Removal is audited as perms.unset, while set and toggle both use perms.set.
        return apply(r, "perms.unset", () -> LuckPermsAdmin.removeNode(holder, r.session.uuid(), MUST_KEEP, id));
    }

    /** Run the change, drop cached session permissions, push it out, audit. */
    private Object apply(Http.Request r, String action, java.util.function.Supplier<LuckPermsAdmin.Change> work) {
        // lp runs first, so a refusal or missing LuckPerms aborts before any cache clear, push or
        // audit, and only changes LuckPermsAdmin returned are recorded.
        LuckPermsAdmin.Change change = lp(work);
        sessions.forgetPermissions();
        LuckPermsAdmin.push(change.holder());
        // The summary comes from the Change, and label turns its holder into a readable target.
        core.audit().record(actor(r), action, label(change.holder()), change.summary());
        return null;
    }

    /* ---------- plumbing ---------- */

    /** Run LuckPerms work on the request thread, refusing cleanly without it. */
    private <T> T lp(java.util.function.Supplier<T> work) {
        // Checked before work runs, so every LuckPerms route answers 409 instead of failing inside
        // LuckPermsAdmin.
        if (!core.hasLuckPerms()) throw new Http.ApiError(409, "LuckPerms is not installed on the proxy");
        // Only Refused is turned into an ApiError; any other exception from work propagates
        // unchanged.
        try {
            return work.get();
        } catch (LuckPermsAdmin.Refused e) {
            // The refusal message is the explanation; show it as-is.
            throw new Http.ApiError(409, e.getMessage());
        }
    }

    private String label(LuckPermsAdmin.Holder holder) {
        // Groups are labelled by name, users by their players-table name with the uuid string as
        // fallback, e.g. player:Steve or player: followed by the raw uuid.
        if (holder.isGroup()) return "group:" + holder.group();
        String name = names(List.of(holder.user().toString())).get(holder.user().toString());
        return "player:" + (name == null ? holder.user().toString() : name);
    }

    private static String limited(Http.Request r, String field, int max) {
        JsonElement el = r.body().get(field);
        // A missing field or JSON null counts as empty, and a JSON number is read as its text.
        String v = el == null || el.isJsonNull() ? "" : el.getAsString();
        if (v.length() > max) throw new Http.ApiError(400, field + " is too long");
        // Both \n and \r are refused, so the value stays on one line.
        if (v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
            throw new Http.ApiError(400, field + " can't contain line breaks");
        }
        return v;
    }

    private static UUID uuid(Http.Request r) {
        try {
            // A malformed path id becomes a 400 "Bad player id" instead of an
            // IllegalArgumentException escaping the route.
            return UUID.fromString(r.param("uuid"));
        } catch (IllegalArgumentException e) {
            throw new Http.ApiError(400, "Bad player id");
        }
    }

    private static Actor actor(Http.Request r) {
        // Writes are attributed to the logged-in panel user taken from the request session.
        return Actor.panel(r.session.uuid(), r.session.name());
    }
}
