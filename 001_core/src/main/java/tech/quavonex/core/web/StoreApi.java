package tech.quavonex.core.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.proxy.Player;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.chatguard.CompanionLink;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.StoreGrants;

/**
 * The store: products money buys, a buyer who goes to pay, and Stripe telling
 * us what happened.
 *
 * <p>A product does one or more things, in the order they are written: put the
 * player in a {@code group} (for a number of days or for good), give a
 * {@code permission}, run a {@code command} on the proxy, run a command
 * {@code on} one named server, or run an {@code on-refund} command when the
 * money goes back.
 *
 * <p>One charge per order (Stripe is given an idempotency key made from the
 * order), the secret key and the webhook secret are kept sealed in the vault,
 * every step is written to the order's log, and nothing is handed over before
 * Stripe says the order is paid.
 */
public final class StoreApi implements CompanionLink.Deliveries {

    /** Who gets the panel at all. A buyer on the public page needs nobody's login. */
    static final String PERMISSION = "shottycore.store";

    private static final int PAGE = 30;

    /** The currencies the store can be priced in. */
    private static final List<String> CURRENCIES = List.of("CAD", "USD", "EUR", "GBP", "AUD");

    /** The events we ask Stripe for. */
    private static final List<String> EVENTS = List.of(
            "checkout.session.completed",
            "checkout.session.async_payment_succeeded",
            "checkout.session.expired",
            "charge.refunded",
            "charge.dispute.created");

    private static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("[a-z0-9][a-z0-9-]{1,39}");
    private static final java.util.regex.Pattern NAME = java.util.regex.Pattern.compile("[A-Za-z0-9_]{3,16}");
    // one line of the model a product is written in. group/permission carry a
    // number of days (omit it for "forever"); command and on-refund carry a
    // command; on <server> <command> runs one on one named server
    private static final java.util.regex.Pattern ACTION = java.util.regex.Pattern.compile(
            "^(group|permission)\\s+(\\S+)(?:\\s+(\\d{1,4})d)?$"
            + "|^(command|on-refund)\\s+(.+)$"
            + "|^on\\s+([A-Za-z0-9_.-]{1,64})\\s+(.+)$");
    /** How long a sent step waits for its server to answer before it is sent again. */
    private static final long RESEND_MILLIS = 20_000;
    /** How often one step will be put in front of a server before it is a failure. */
    private static final int MAX_TRIES = 6;
    private static final java.util.regex.Pattern GROUP = java.util.regex.Pattern.compile("[a-z0-9_-]{1,36}");
    private static final java.util.regex.Pattern NODE = java.util.regex.Pattern.compile("[A-Za-z0-9._*-]{1,120}");

    private final QuavonexCore core;
    private final Http http;
    private final PublicApi publicApi;
    private final Vault vault;
    private final SecureRandom random = new SecureRandom();

    /** The store settings, cached; cleared whenever they are written. */
    private volatile Map<String, String> settings;

    /** Servers something is queued for. Only these get asked. */
    private final Set<String> pending = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    /** One order's numbers are read and written under this, or two steps finishing together race. */
    private final Object orderLock = new Object();

    StoreApi(QuavonexCore core, Http http, PublicApi publicApi, Vault vault) {
        this.core = core;
        this.http = http;
        this.publicApi = publicApi;
        this.vault = vault;
    }

    void register() {
        // The public page: nobody's login.
        http.open("GET", "/api/public/store", r -> publicApi.serve(r, "store", this::publicProducts));
        http.open("GET", "/api/public/store/{id}", r -> {
            String id = r.param("id");
            if (id == null || !ID.matcher(id).matches()) throw new Http.ApiError(404, "No such product");
            return publicApi.serve(r, "store:" + id, () -> publicProduct(id));
        });

        // Starting a payment.
        http.open("POST", "/api/public/store/checkout", this::checkout);

        // The thanks page asks here how an order stands.
        http.open("POST", "/api/public/store/order", this::publicOrder);

        // Stripe. No session and no API key — the signature is the authority.
        http.hook("POST", "/api/public/stripe/webhook", this::webhook);

        // The panel, behind the store permission.
        http.route("GET", "/api/store", PERMISSION, this::overview);
        http.route("POST", "/api/store/products", PERMISSION, this::saveProduct);
        http.route("DELETE", "/api/store/products/{id}", PERMISSION, this::deleteProduct);
        http.route("GET", "/api/store/orders", PERMISSION, this::orders);
        http.route("POST", "/api/store/orders/{id}/refund", PERMISSION, this::refund);
        http.route("POST", "/api/store/orders/{id}/deliver", PERMISSION, this::redeliver);
        http.route("POST", "/api/store/settings", PERMISSION, this::saveSettings);

        // Servers with something owed to them, read once at start.
        try {
            // Servers with WAITING or SENT rows are loaded back into the set, so steps queued
            // before a restart are asked for again.
            pending.addAll(db(c -> Sql.query(c,
                    "SELECT DISTINCT server FROM store_deliveries WHERE status IN ('WAITING', 'SENT')",
                    rs -> rs.getString(1))));
        } catch (RuntimeException e) {
            // Without this list, steps queued before start are not asked for until something new
            // is queued for the same server.
            core.logger().warn("Store: could not read what waits to be handed over on the servers: {}", e.toString());
        }

        // The companion link asks this for what is owed to each server.
        core.chatGuard().link().deliveries(this);
    }

    void stop() {
        // Detaches this class, so the link stops asking for deliveries after stop.
        core.chatGuard().link().deliveries(null);
    }

    private <T> T db(Database.SqlWork<T> work) {
        var d = core.database();
        // Every route that touches the database answers 503 while there is none.
        if (d == null) throw new Http.ApiError(503, "The database is not connected");
        try (var c = d.connection()) {
            return work.run(c);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private Stripe stripe() {
        return new Stripe(core.config().string("store.stripe-api", "https://api.stripe.com"));
    }

    // ── settings ──────────────────────────────────────────────────────────

    private Map<String, String> settings() {
        // Read once and cached. putSettings clears the cache, so the next call reloads.
        Map<String, String> s = settings;
        if (s != null) return s;
        Map<String, String> out = new LinkedHashMap<>();
        db(c -> {
            for (var row : Sql.query(c, "SELECT name, value FROM panel_settings WHERE name LIKE 'store.%'",
                    rs -> new String[] { rs.getString(1), rs.getString(2) })) {
                // "store.key" is kept as "key". Every settings name here is without the prefix.
                out.put(row[0].substring("store.".length()), row[1]);
            }
            return null;
        });
        settings = out;
        return out;
    }

    private void putSettings(Map<String, String> values) {
        long now = System.currentTimeMillis();
        db(c -> {
            for (var e : values.entrySet()) {
                if (e.getValue() == null) {
                    Sql.update(c, "DELETE FROM panel_settings WHERE name = ?", "store." + e.getKey());
                } else {
                    Sql.update(c,
                            "INSERT INTO panel_settings (name, value, updated_at) VALUES (?, ?, ?) "
                            + "ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = VALUES(updated_at)",
                            "store." + e.getKey(), e.getValue(), now);
                }
            }
            return null;
        });
        // Cleared after the write, so open() and key() read the new values right after.
        settings = null;
        publicApi.forget("store");
    }

    /** The secret key, opened. Null when none is given — then there is no store. */
    private String key() {
        String sealed = settings().get("key");
        return sealed == null ? null : vault.open(sealed);
    }

    /** The webhook's signing secret, opened. Without it no event is believed. */
    private String webhookSecret() {
        String sealed = settings().get("webhook_secret");
        return sealed == null ? null : vault.open(sealed);
    }

    private String currency() {
        String c = settings().getOrDefault("currency", "CAD");
        // A stored currency not in the list falls back to CAD rather than reaching Stripe.
        return CURRENCIES.contains(c) ? c : "CAD";
    }

    /** Open means "people can pay now": switched on, with a key and a webhook secret. */
    private boolean open() {
        // key() and webhookSecret() open the vault each time, so this is re-read on every call.
        return "1".equals(settings().get("open")) && key() != null && webhookSecret() != null;
    }

    private boolean test() {
        return Stripe.testKey(key());
    }

    private String site() {
        // Trailing slashes are dropped so the paths joined on below carry exactly one.
        return core.config().string("public-api.site-url", "https://www.example.com").replaceAll("/+$", "");
    }

    private String webhookUrl() {
        return core.config().string("web-panel.public-url", "https://staff.example.com")
                .replaceAll("/+$", "") + "/api/public/stripe/webhook";
    }

    private static String money(int cents, String currency) {
        // 1999 with CAD gives "19.99 CAD", and 50 gives "0.50". Prices are kept from 50 to 100000
        // cents.
        return String.format(Locale.ROOT, "%d.%02d %s", cents / 100, cents % 100, currency);
    }

    // ── products ──────────────────────────────────────────────────────────

    /**
     * One line of a product: {@code group <luckperms-group> <days>d},
     * {@code permission <node> <days>d}, {@code command <command>},
     * {@code on <server> <command>} or {@code on-refund <command>}, in the order
     * it runs.
     */
    record Action(String type, String name, int days, String command, String server) {
        Action(String type, String name, int days, String command) {
            this(type, name, days, command, null);
        }

        String describe() {
            return switch (type) {
                case "group", "permission" -> type + " " + name;
                case "on" -> "on " + server + " /" + command;
                default -> type + " /" + command;
            };
        }
    }

    static List<Action> parseActions(String json) {
        List<Action> out = new ArrayList<>();
        try {
            // A line with no type throws and ends the loop. Missing days read as 0, meaning
            // forever.
            for (var e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                out.add(new Action(o.get("type").getAsString(),
                        o.has("name") ? o.get("name").getAsString() : null,
                        o.has("days") ? o.get("days").getAsInt() : 0,
                        o.has("command") ? o.get("command").getAsString() : null,
                        o.has("server") ? o.get("server").getAsString() : null));
            }
        } catch (RuntimeException e) {
            // What could not be read is left out; the lines read so far are kept.
        }
        return out;
    }

    /** The same lines, written the way a person would write them. */
    static String actionsText(List<Action> actions) {
        StringBuilder b = new StringBuilder();
        for (var a : actions) {
            if (b.length() > 0) b.append('\n');
            switch (a.type()) {
                case "group", "permission" -> b.append(a.type()).append(' ').append(a.name())
                        .append(a.days() > 0 ? " " + a.days() + "d" : "");
                case "on" -> b.append("on ").append(a.server()).append(' ').append(a.command());
                default -> b.append(a.type()).append(' ').append(a.command());
            }
        }
        return b.toString();
    }

    /**
     * The lines a product's actions are typed in, turned into their stored form.
     *
     * <p>Every command line is later run as the console, so a line that does not
     * parse is refused rather than passed along.
     */
    static JsonArray readActions(String text) {
        JsonArray out = new JsonArray();
        int n = 0;
        // Blank lines are skipped and not counted. n, the 12-line limit and the line numbers in
        // errors all count only non-blank lines.
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty()) continue;
            if (++n > 12) throw new Http.ApiError(400, "At most 12 things a product does");
            var m = ACTION.matcher(line);
            if (!m.matches()) {
                throw new Http.ApiError(400, "Line " + n + " is not one of: "
                        + "group <name> [30d], permission <node> [30d], command <command>, "
                        + "on <server> <command>, on-refund <command>");
            }
            JsonObject o = new JsonObject();
            if (m.group(1) != null) {
                String name = m.group(2);
                boolean group = m.group(1).equals("group");
                if (group && !GROUP.matcher(name).matches()) {
                    throw new Http.ApiError(400,
                            "\"" + name + "\" is not a LuckPerms group name (lowercase letters, numbers, - and _)");
                }
                if (!group && !NODE.matcher(name).matches()) {
                    throw new Http.ApiError(400, "\"" + name + "\" is not a permission");
                }
                // The pattern allows up to four digits, so "0d" and 3651 to 9999 get this far and
                // are refused here.
                int days = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
                // up to ten years; true forever is writing "permission x" without the days
                if (m.group(3) != null && (days < 1 || days > 3650)) {
                    throw new Http.ApiError(400, "Days run from 1 to 3650");
                }
                o.addProperty("type", m.group(1));
                o.addProperty("name", group && !name.equals(name.toLowerCase(Locale.ROOT))
                        ? name.toLowerCase(Locale.ROOT) : name);
                o.addProperty("days", days);
            } else {
                boolean on = m.group(6) != null;
                String command = (on ? m.group(7) : m.group(5)).strip();
                // "/give {player}" is stored as "give {player}". Both run and describe add the
                // slash back only for display.
                if (command.startsWith("/")) command = command.substring(1);
                if (command.isEmpty()) throw new Http.ApiError(400, "Line " + n + " has no command");
                if (command.length() > 300) throw new Http.ApiError(400, "A command is at most 300 characters");
                o.addProperty("type", on ? "on" : m.group(4));
                // Server names are stored in lowercase. Every comparison with a live server name
                // below ignores case.
                if (on) o.addProperty("server", m.group(6).toLowerCase(Locale.ROOT));
                o.addProperty("command", command);
            }
            out.add(o);
        }
        return out;
    }

    private List<Map<String, Object>> products(Connection c, boolean onlyActive) throws java.sql.SQLException {
        return Sql.query(c,
                "SELECT id, name, category, price_cents, summary, gives, actions, active, position, updated_at, updated_by "
                + "FROM store_products" + (onlyActive ? " WHERE active" : "") + " ORDER BY position, name", Api::row);
    }

    private Map<String, Object> publicShape(Map<String, Object> row, boolean buyable) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", row.get("id"));
        m.put("name", row.get("name"));
        m.put("category", row.get("category"));
        m.put("price", row.get("price_cents"));
        m.put("currency", currency());
        m.put("summary", row.get("summary"));
        // gives is stored as a JSON array text. It is parsed so the page gets an array, not a
        // string.
        m.put("gives", JsonParser.parseString(String.valueOf(row.get("gives"))));
        m.put("buyable", buyable);
        // Lets the page say when payments go to a test key.
        m.put("test", test());
        return m;
    }

    /** What the public page is allowed to see: only what is on sale. */
    private Object publicProducts() {
        // Read once, so every product on the list agrees on whether it can be bought.
        boolean open = open();
        var out = new java.util.ArrayList<Map<String, Object>>();
        for (var row : db(c -> products(c, true))) {
            out.add(publicShape(row, open));
        }
        return out;
    }

    private Object publicProduct(String id) {
        for (var row : db(c -> products(c, true))) {
            if (id.equals(row.get("id"))) return publicShape(row, open());
        }
        throw new Http.ApiError(404, "No such product");
    }

    private Object saveProduct(Http.Request r) {
        String id = r.required("id", 40).toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            throw new Http.ApiError(400, "The id is what the address ends in: lowercase letters, numbers and -");
        }
        // These two ids are the website's own pages under /store/.
        if (id.equals("thanks") || id.equals("terms")) {
            throw new Http.ApiError(400, "\"" + id + "\" is a page of its own on the website; pick another id");
        }
        boolean creating = r.flag("create");

        String name = r.required("name", 80);
        String category = r.text("category").isEmpty() ? "ranks" : r.text("category");
        if (!category.equals("ranks") && !category.equals("items")) {
            throw new Http.ApiError(400, "A product is a rank or an item");
        }
        int cents;
        try {
            cents = r.body().get("price").getAsInt();
        } catch (RuntimeException e) {
            throw new Http.ApiError(400, "Give a price");
        }
        // 50 to 100000 cents, i.e. 0.50 to 1000.00 in the store currency.
        if (cents < 50 || cents > 100_000) throw new Http.ApiError(400, "A price is from 0.50 to 1000.00");

        String summary = r.text("summary");
        if (summary.length() > 300) throw new Http.ApiError(400, "The short description is at most 300 characters");
        JsonArray gives = new JsonArray();
        for (String line : r.text("gives").split("\\R")) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.length() > 120) throw new Http.ApiError(400, "A line of what it gives is at most 120 characters");
            gives.add(line);
        }
        // Only non-blank lines count toward the ten.
        if (gives.size() > 10) throw new Http.ApiError(400, "At most 10 lines of what it gives");

        JsonArray actions = readActions(r.text("actions"));
        // An on-server step has to name a server the proxy knows.
        for (var a : parseActions(actions.toString())) {
            if (a.type().equals("on") && core.proxy().getServer(a.server()).isEmpty()) {
                throw new Http.ApiError(400, "There is no server called \"" + a.server() + "\" on the proxy");
            }
        }
        boolean active = r.flag("active");
        int position = r.body().has("position") ? r.body().get("position").getAsInt() : 0;
        long now = System.currentTimeMillis();

        db(c -> {
            // The create flag decides between insert and update, so a form that thinks it is
            // creating cannot overwrite an existing product.
            boolean exists = Sql.count(c, "SELECT COUNT(*) FROM store_products WHERE id = ?", id) > 0;
            if (creating && exists) throw new Http.ApiError(409, "There is already a product with the id \"" + id + "\"");
            if (!creating && !exists) throw new Http.ApiError(404, "No such product");
            if (creating) {
                Sql.update(c,
                        "INSERT INTO store_products (id, name, category, price_cents, summary, gives, actions, active, position, created_at, updated_at, updated_by) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        id, name, category, cents, summary, gives.toString(), actions.toString(), active, position,
                        now, now, r.session.name());
            } else {
                Sql.update(c,
                        "UPDATE store_products SET name = ?, category = ?, price_cents = ?, summary = ?, gives = ?, "
                        + "actions = ?, active = ?, position = ?, updated_at = ?, updated_by = ? WHERE id = ?",
                        name, category, cents, summary, gives.toString(), actions.toString(), active, position,
                        now, r.session.name(), id);
            }
            return null;
        });
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL, "store.product",
                id, (active ? "on sale" : "off") + ", " + money(cents, currency()));
        publicApi.forget("store");
        return overview(r);
    }

    private Object deleteProduct(Http.Request r) {
        String id = r.param("id");
        // Orders keep their own product name and actions, so deleting a product
        // loses nothing an order needs.
        int n = db(c -> Sql.update(c, "DELETE FROM store_products WHERE id = ?", id));
        if (n == 0) throw new Http.ApiError(404, "No such product");
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "store.product.delete", id, "");
        publicApi.forget("store");
        return overview(r);
    }

    // ── the panel ─────────────────────────────────────────────────────────

    private Object overview(Http.Request r) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, String> s = settings();
        String key = key();
        Map<String, Object> st = new LinkedHashMap<>();
        st.put("open", open());
        st.put("switched_on", "1".equals(s.get("open")));
        st.put("has_key", key != null);
        st.put("key_hint", s.get("key_hint"));
        st.put("test", test());
        st.put("account", s.get("account"));
        st.put("has_webhook", webhookSecret() != null);
        st.put("webhook_made", s.get("webhook_id") != null);
        st.put("webhook_url", webhookUrl());
        st.put("currency", currency());
        st.put("currencies", CURRENCIES);
        out.put("settings", st);

        var products = new java.util.ArrayList<Map<String, Object>>();
        for (var row : db(c -> products(c, false))) {
            List<Action> actions = parseActions(String.valueOf(row.get("actions")));
            // The form edits these as plain text, one line each.
            row.put("gives", String.join("\n", jsonLines(String.valueOf(row.get("gives")))));
            row.put("actions", actionsText(actions));
            // A group that does not exist is a rank that is paid for and never
            // given; say so here rather than at the first sale.
            var warn = new java.util.ArrayList<String>();
            if (core.hasLuckPerms()) {
                for (Action a : actions) {
                    if (!a.type().equals("group")) continue;
                    try {
                        // A failing look-up is not a warning. The delivery will report it.
                        if (!StoreGrants.groupExists(a.name())) {
                            warn.add("There is no LuckPerms group called \"" + a.name() + "\" yet");
                        }
                    } catch (RuntimeException e) {
                        // the delivery will say why if it fails
                    }
                }
            } else if (actions.stream().anyMatch(a -> a.type().equals("group") || a.type().equals("permission"))) {
                warn.add("LuckPerms is not on the proxy, so groups and permissions cannot be handed over");
            }
            // A server the proxy does not have, or one whose companion cannot
            // take the step right now.
            for (String server : actions.stream().filter(a -> a.type().equals("on"))
                    .map(Action::server).distinct().toList()) {
                String problem = serverProblem(server);
                if (problem != null) warn.add(problem);
            }
            row.put("warnings", warn);
            products.add(row);
        }
        out.put("products", products);

        out.put("needs_attention", db(c -> Sql.count(c,
                "SELECT COUNT(*) FROM store_orders WHERE status IN ('FAILED', 'DISPUTED')")));
        out.put("waiting", db(c -> Sql.count(c,
                "SELECT COUNT(*) FROM store_orders WHERE status = 'WAITING'")));
        // Live sales over the last 30 days: how many, and how much in cents.
        out.put("sales_30d", db(c -> Sql.query(c,
                "SELECT COUNT(*), COALESCE(SUM(amount_cents), 0) FROM store_orders "
                + "WHERE status IN ('PAID', 'DELIVERED', 'WAITING') AND mode = 'live' AND paid_at > ?",
                rs -> java.util.List.of(rs.getLong(1), rs.getLong(2)),
                System.currentTimeMillis() - java.util.concurrent.TimeUnit.DAYS.toMillis(30)).getFirst()));
        return out;
    }

    /**
     * Why a server cannot hand out what a product sells on it, or null if it can.
     *
     * <p>Three ways that happens: the proxy does not know a server by that name,
     * its companion is not talking to the proxy right now, or its companion is
     * too old to run a command.
     */
    private String serverProblem(String server) {
        if (core.proxy().getServer(server).isEmpty()) {
            return "There is no server called \"" + server + "\" on the proxy";
        }
        server = core.proxy().getServer(server).orElseThrow().getServerInfo().getName();
        CompanionLink link = core.chatGuard().link();
        if (!link.linked(server)) {
            return publicApi.label(server)
                    + "'s companion is not talking to the proxy right now, so what is bought waits until it does";
        }
        if (!link.canRun(server)) {
            return publicApi.label(server) + "'s companion is too old to hand over store purchases "
                    + "(it needs the Paper companion 0.12.0 or newer)";
        }
        return null;
    }

    private static List<String> jsonLines(String json) {
        List<String> out = new ArrayList<>();
        try {
            for (var e : JsonParser.parseString(json).getAsJsonArray()) out.add(e.getAsString());
        } catch (RuntimeException e) {
            // nothing to show
        }
        return out;
    }

    private Object orders(Http.Request r) {
        String state = r.query("state", "all");
        // The page is at least 1, and the offset is (page - 1) * 30. For example, page 3 reads
        // rows 61 to 90, and 61 rows make 3 pages.
        int page = Math.max(1, r.intQuery("page", 1));
        String where = switch (state) {
            // the ones that need attention
            case "attention" -> "status IN ('FAILED', 'DISPUTED')";
            // owed to a player who is not on the right server yet
            case "waiting" -> "status = 'WAITING'";
            case "paid" -> "status IN ('PAID', 'DELIVERED', 'WAITING')";
            case "refunded" -> "status = 'REFUNDED'";
            // everything but abandoned and unpaid checkouts
            default -> "status <> 'EXPIRED' AND status <> 'PENDING'";
        };
        return db(c -> {
            long total = Sql.count(c, "SELECT COUNT(*) FROM store_orders WHERE " + where);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("total", total);
            out.put("page", page);
            out.put("pages", Math.max(1, (total + PAGE - 1) / PAGE));
            List<Map<String, Object>> rows = Sql.query(c,
                    "SELECT id, product_id, product_name, uuid, name, amount_cents, currency, mode, status, email, "
                    + "log, created_at, paid_at, delivered_at, refunded_at "
                    + "FROM store_orders WHERE " + where + " ORDER BY COALESCE(paid_at, created_at) DESC, id DESC "
                    + "LIMIT ? OFFSET ?", Api::row, PAGE, (page - 1) * PAGE);
            // Which servers a purchase is waiting on, so the page can say where to
            // join.
            for (var row : rows) {
                // Only these two states can still have steps waiting on a server.
                if (!"WAITING".equals(row.get("status")) && !"FAILED".equals(row.get("status"))) continue;
                row.put("waiting_on", Sql.query(c,
                        "SELECT DISTINCT server FROM store_deliveries WHERE order_id = ? AND status IN ('WAITING', 'SENT')",
                        rs -> publicApi.label(rs.getString(1)), row.get("id")));
            }
            out.put("rows", rows);
            return out;
        });
    }

    private Object saveSettings(Http.Request r) throws Exception {
        Map<String, String> put = new LinkedHashMap<>();
        String currency = r.text("currency").toUpperCase(Locale.ROOT);
        if (!currency.isEmpty()) {
            if (!CURRENCIES.contains(currency)) {
                throw new Http.ApiError(400, "Pick one of " + String.join(", ", CURRENCIES));
            }
            put.put("currency", currency);
        }

        Stripe stripe = stripe();
        String newKey = r.text("key");
        String note = null;

        if (r.flag("clear_key")) {
            // Removing the key also takes the webhook with it and closes the store.
            dropWebhook(stripe);
            put.put("key", null);
            put.put("key_hint", null);
            put.put("account", null);
            put.put("webhook_id", null);
            put.put("webhook_secret", null);
            put.put("open", "0");
        } else if (!newKey.isEmpty()) {
            if (!Stripe.looksLikeKey(newKey)) {
                throw new Http.ApiError(400, "That is not a Stripe secret key. It starts with "
                        + "sk_test_ or sk_live_ (or rk_ for a restricted key).");
            }
            // The key is tried against Stripe before it is kept.
            String account = null;
            try {
                JsonObject acct = stripe.get(newKey, "/v1/account");
                JsonObject dash = acct.has("settings") && acct.getAsJsonObject("settings").has("dashboard")
                        ? acct.getAsJsonObject("settings").getAsJsonObject("dashboard") : null;
                if (dash != null && dash.has("display_name") && !dash.get("display_name").isJsonNull()) {
                    account = dash.get("display_name").getAsString();
                }
            } catch (Stripe.StripeError e) {
                // Only a key Stripe refuses outright is turned away.
                if (e.status == 401) {
                    throw new Http.ApiError(400, "Stripe does not accept that key: " + e.getMessage());
                }
            }

            // Still the old saved key and endpoint here, since nothing is written until
            // putSettings. The old endpoint goes before the new one is made.
            dropWebhook(stripe);
            Map<String, String> form = new LinkedHashMap<>();
            form.put("url", webhookUrl());
            form.put("description", core.networkName() + " store (QuavonexCore on the proxy)");
            // Stripe's form encoding takes a list as indexed fields: enabled_events[0],
            // enabled_events[1] and so on.
            for (int i = 0; i < EVENTS.size(); i++) form.put("enabled_events[" + i + "]", EVENTS.get(i));

            put.put("key", vault.seal(newKey));
            put.put("key_hint", (Stripe.testKey(newKey) ? "test" : "live") + " key ending "
                    + newKey.substring(newKey.length() - 4));
            put.put("account", account);
            try {
                JsonObject hook = stripe.post(newKey, "/v1/webhook_endpoints", form, null);
                put.put("webhook_id", hook.get("id").getAsString());
                // The signing secret comes back with the new endpoint; it is kept sealed.
                put.put("webhook_secret", vault.seal(hook.get("secret").getAsString()));
            } catch (Stripe.StripeError e) {
                // The key is kept even if it cannot make the webhook; the note says
                // how to add one by hand.
                if (e.status == 401) {
                    throw new Http.ApiError(400, "Stripe does not accept that key: " + e.getMessage());
                }
                put.put("webhook_id", null);
                put.put("webhook_secret", null);
                note = "The key is saved, but Stripe would not let it make the webhook ("
                        + e.getMessage() + "). Add an endpoint for " + webhookUrl()
                        + " in Stripe yourself and paste its signing secret here.";
            }
        }

        // A secret pasted here replaces one just made above, since it is put into the map later.
        String secret = r.text("webhook_secret");
        if (!secret.isEmpty()) {
            if (!secret.matches("whsec_[A-Za-z0-9]{10,200}")) {
                throw new Http.ApiError(400, "A webhook signing secret starts with whsec_");
            }
            put.put("webhook_secret", vault.seal(secret));
        }

        if (r.body().has("open")) {
            // open is written only when the form sends it. An absent field leaves the store as it
            // was.
            put.put("open", r.flag("open") ? "1" : "0");
        }

        putSettings(put);

        // The store only opens with a key and a webhook secret; otherwise it is
        // switched back off.
        if (r.flag("open") && !open()) {
            putSettings(Map.of("open", "0"));
            throw new Http.ApiError(400, "The store needs a Stripe key and its webhook before it can open.");
        }

        Map<String, String> s = settings();
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "store.settings", s.getOrDefault("key_hint", "no key"),
                ("1".equals(s.get("open")) ? "open" : "closed") + ", " + currency()
                + (newKey.isEmpty() ? "" : ", new key") + (r.flag("clear_key") ? ", key removed" : ""));

        Map<String, Object> out = (Map<String, Object>) overview(r);
        if (note != null) out.put("note", note);
        return out;
    }

    /** Best effort: if Stripe forgot the endpoint, we are no worse off. */
    private void dropWebhook(Stripe stripe) {
        String key = key();
        String id = settings().get("webhook_id");
        // With no key or no saved endpoint there is nothing to delete.
        if (key == null || id == null) return;
        try {
            stripe.delete(key, "/v1/webhook_endpoints/" + id);
        } catch (Exception ignore) {
            // It is gone, or Stripe is down; either way carry on.
        }
    }

    // ── buying ────────────────────────────────────────────────────────────

    /**
     * The buyer put their name in and pressed pay.
     *
     * <p>The order is written before Stripe is asked, so the order number can go
     * into the session and into the idempotency key.
     */
    private Object checkout(Http.Request r) throws Exception {
        // 30 checkouts per address per hour.
        if (!http.allow("store-checkout:" + r.ip, 30, TimeUnit.HOURS.toMillis(1))) {
            throw new Http.ApiError(429, "Too many tries. Wait a while and try again.");
        }
        if (!open()) throw new Http.ApiError(409, "The store is not open right now.");

        String productId = r.required("product", 40);
        String typed = r.required("name", 16);
        if (!NAME.matcher(typed).matches()) throw new Http.ApiError(400, "That is not a Minecraft name.");

        Map<String, Object> product = db(c -> Sql.one(c,
                "SELECT id, name, price_cents, summary, actions FROM store_products WHERE id = ? AND active",
                Api::row, productId)).orElseThrow(() -> new Http.ApiError(404, "That is not for sale."));

        // Several players may have had this name. The one seen most recently is taken.
        var player = db(c -> Sql.one(c,
                "SELECT uuid, name FROM players WHERE name = ? ORDER BY last_seen DESC LIMIT 1",
                rs -> new String[] { rs.getString(1), rs.getString(2) }, typed));
        // Only a name that has played here can be bought for.
        String[] who = player.orElseThrow(() -> new Http.ApiError(404, "Nobody called " + typed
                + " has played here yet. Join the server once first, so we know where to send it."));

        // What the thanks page looks the order up by; random, so it cannot be guessed.
        String token = java.util.HexFormat.of().formatHex(randomBytes(16));

        int cents = ((Number) product.get("price_cents")).intValue();
        String name = String.valueOf(product.get("name"));
        long now = System.currentTimeMillis();
        String mode = test() ? "test" : "live";

        // The order exists as PENDING before Stripe is asked. Its id goes into the session and the
        // idempotency key.
        long id = db(c -> Sql.insert(c,
                "INSERT INTO store_orders (token, product_id, product_name, actions, uuid, name, amount_cents, currency, "
                + "mode, status, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?)",
                token, productId, name, String.valueOf(product.get("actions")), who[0], who[1], cents,
                currency(), mode, now));

        Map<String, String> form = Stripe.checkoutForm(String.valueOf(id), token, name, String.valueOf(product.get("summary")),
                cents, currency(), who[1], who[0],
                site() + "/store/thanks?order=" + token, site() + "/store/" + productId);

        JsonObject session;
        try {
            // The idempotency key is built from the order id and its token, so a repeated request
            // for the same order cannot open a second session.
            session = stripe().post(key(), "/v1/checkout/sessions", form, "quavonex-order-" + id + "-" + token);
        } catch (Stripe.StripeError e) {
            // An order whose session never started is marked EXPIRED, which drops it from the
            // panel's default list.
            db(c -> Sql.update(c, "UPDATE store_orders SET status = 'EXPIRED', log = ? WHERE id = ?",
                    "Stripe would not start the payment: " + e.getMessage(), id));
            core.logger().warn("Store: Stripe would not start a payment: {}", e.getMessage());
            // The buyer is not shown what Stripe said.
            throw new Http.ApiError(502, "The payment could not be started. Try again in a minute.");
        }
        String sessionId = session.get("id").getAsString();
        db(c -> Sql.update(c, "UPDATE store_orders SET stripe_session = ? WHERE id = ?", sessionId, id));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("url", session.get("url").getAsString());
        return out;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * What the page the payment sends somebody back to is told.
     *
     * <p>Only ever by the token, and only ever this: who bought what, what it
     * came to, and where it stands.
     */
    private Object publicOrder(Http.Request r) {
        // 240 look-ups per address per hour. The thanks page polls, so the limit is well above
        // checkout's.
        if (!http.allow("store-order:" + r.ip, 240, TimeUnit.HOURS.toMillis(1))) {
            throw new Http.ApiError(429, "Too many tries. Wait a while and try again.");
        }
        String token = r.text("token");
        // A token is 16 random bytes in hex, 32 characters. Anything else is refused before the
        // database is asked.
        if (!token.matches("[0-9a-f]{32}")) throw new Http.ApiError(404, "No such order");

        Map<String, Object> o = db(c -> Sql.one(c,
                "SELECT id, product_id, product_name, name, amount_cents, currency, mode, status "
                + "FROM store_orders WHERE token = ?", Api::row, token))
                .orElseThrow(() -> new Http.ApiError(404, "No such order"));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("product", o.get("product_id"));
        out.put("product_name", o.get("product_name"));
        out.put("player", o.get("name"));
        out.put("amount", o.get("amount_cents"));
        out.put("currency", o.get("currency"));
        out.put("test", "test".equals(o.get("mode")));
        // The buyer sees a simpler set of states than the panel does.
        String status = String.valueOf(o.get("status"));
        out.put("status", switch (status) {
            case "PENDING" -> "waiting";
            // PAID and DELIVERED are told apart. Every other paid-side state outside this list
            // shows as paid.
            case "PAID", "DELIVERED" -> status.equals("DELIVERED") ? "delivered" : "paid";
            case "WAITING" -> "on-server";
            case "FAILED" -> "paid";           // a failed delivery shows to the buyer as paid
            case "REFUNDED" -> "refunded";
            case "EXPIRED" -> "not-paid";
            default -> "paid";
        });
        if (status.equals("WAITING")) {
            out.put("servers", db(c -> Sql.query(c,
                    "SELECT DISTINCT server FROM store_deliveries WHERE order_id = ? AND status IN ('WAITING', 'SENT')",
                    rs -> publicApi.label(rs.getString(1)), o.get("id"))));
        }
        return out;
    }

    // ── Stripe tells us things ────────────────────────────────────────────

    /** No login and no permission — the Stripe signature is the gate. */
    private Object webhook(Http.Request r) {
        byte[] body = r.raw();
        // The signature is checked on the raw bytes before any parsing. It covers exactly this
        // payload, so the body must not be re-read or re-encoded first.
        if (!Stripe.verify(body, r.header("Stripe-Signature"), webhookSecret(), Instant.now().getEpochSecond())) {
            throw new Http.ApiError(400, "Signature does not match");
        }
        JsonObject event = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String type = event.get("type").getAsString();
        JsonObject obj = event.getAsJsonObject("data").getAsJsonObject("object");

        switch (type) {
            case "checkout.session.completed", "checkout.session.async_payment_succeeded" -> {
                // only a session whose payment_status is "paid" counts
                if ("paid".equals(str(obj, "payment_status"))) paid(obj);
            }
            case "checkout.session.expired" -> {
                Long id = orderId(obj);
                // Only a PENDING order expires. One already paid keeps its status.
                if (id != null) db(c -> Sql.update(c,
                        "UPDATE store_orders SET status = 'EXPIRED' WHERE id = ? AND status = 'PENDING'", id));
            }
            case "charge.refunded" -> {
                String pi = str(obj, "payment_intent");
                // Only a full refund takes back what was given.
                boolean full = obj.has("refunded") && obj.get("refunded").getAsBoolean();
                // A partial refund leaves the order and its grants as they are.
                if (pi != null && full) findByIntent(pi).ifPresent(orderId ->
                        takeBack(orderId, "REFUNDED", "Refunded at Stripe"));
            }
            case "charge.dispute.created" -> {
                // A dispute takes back what was given right away.
                String pi = str(obj, "payment_intent");
                if (pi != null) findByIntent(pi).ifPresent(orderId -> {
                    takeBack(orderId, "DISPUTED", "The buyer disputed the payment with their bank ("
                            + str(obj, "reason") + ")");
                    core.bus().publish("store.dispute", "order", orderId);
                });
            }
            default -> {
                // an event we did not ask for: acknowledge it and forget it
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("received", true);
        return out;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).isJsonPrimitive()
                ? o.get(field).getAsString() : null;
    }

    /**
     * client_reference_id comes first, then metadata.order. A missing or non-numeric reference
     * returns null, and the event is ignored.
     */
    private static Long orderId(JsonObject session) {
        String ref = str(session, "client_reference_id");
        if (ref == null && session.has("metadata") && session.get("metadata").isJsonObject()) {
            ref = str(session.getAsJsonObject("metadata"), "order");
        }
        try {
            return ref == null ? null : Long.parseLong(ref);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Optional<Long> findByIntent(String pi) {
        return db(c -> Sql.one(c, "SELECT id FROM store_orders WHERE payment_intent = ?",
                rs -> rs.getLong(1), pi));
    }

    /** The money is in. This is the only thing allowed to start a delivery. */
    private void paid(JsonObject session) {
        Long id = orderId(session);
        if (id == null) return;
        String pi = str(session, "payment_intent");
        String email = session.has("customer_details") && session.get("customer_details").isJsonObject()
                ? str(session.getAsJsonObject("customer_details"), "email") : null;
        long now = System.currentTimeMillis();

        // One transition, whatever Stripe sent and however often: this guard is
        // the difference between a delivery and two.
        int claimed = db(c -> Sql.update(c,
                "UPDATE store_orders SET status = 'PAID', payment_intent = ?, email = ?, paid_at = ? "
                + "WHERE id = ? AND status IN ('PENDING', 'EXPIRED')",
                pi, email != null && email.length() <= 190 ? email : null, now, id));
        // Zero means a repeat of the event, or an order already past PENDING and EXPIRED. Either
        // way it stops here without a second delivery. EXPIRED is claimable so a payment reported
        // after the expiry event, or after a failed session start, still counts.
        if (claimed == 0) return;

        // A charged amount that differs from the order's is written in the order's log.
        Map<String, Object> o = db(c -> Sql.one(c,
                "SELECT id, uuid, name, product_name, amount_cents, currency FROM store_orders WHERE id = ?",
                Api::row, id)).orElseThrow();
        Number total = session.has("amount_total") && !session.get("amount_total").isJsonNull()
                ? session.get("amount_total").getAsNumber() : null;
        // A mismatch is only logged. The delivery still goes ahead.
        if (total != null && total.intValue() != ((Number) o.get("amount_cents")).intValue()) {
            log(id, "Stripe says " + total + " was paid, the order says " + o.get("amount_cents"));
        }

        core.bus().publish("store.paid", "order", id, "player", String.valueOf(o.get("name")),
                "product", String.valueOf(o.get("product_name")),
                "amount", money(((Number) o.get("amount_cents")).intValue(), String.valueOf(o.get("currency"))));

        // Delivered on its own thread, so the webhook answers right away.
        Thread.startVirtualThread(() -> deliver(id));
    }

    private void log(long id, String line) {
        // Instant.toString is ISO-8601 in UTC. Its first 19 characters are the date and time to
        // the second, with the T turned into a space.
        String stamped = java.time.Instant.now().toString().substring(0, 19).replace('T', ' ') + "  " + line;
        // Appended, never rewritten.
        db(c -> Sql.update(c,
                "UPDATE store_orders SET log = CASE WHEN log IS NULL OR log = '' THEN ? ELSE CONCAT(log, '\\n', ?) END "
                + "WHERE id = ?", stamped, stamped, id));
    }

    /**
     * Hand over what the buyer bought.
     *
     * <p>{@code group}, {@code permission} and {@code command} run right here,
     * each step marked in {@code done}: delivering again retries the failed
     * steps and leaves the ones that worked alone.
     *
     * <p>{@code on} is not run here at all. It is queued for the named server and
     * waits until the buyer is on it and the companion there says it ran.
     */
    private boolean deliver(long id) {
        Map<String, Object> o = db(c -> Sql.one(c,
                "SELECT uuid, name, product_name, actions, status, done FROM store_orders WHERE id = ?",
                Api::row, id)).orElseThrow();
        UUID uuid = UUID.fromString(String.valueOf(o.get("uuid")));
        String player = String.valueOf(o.get("name"));

        // done holds the indices of finished steps, comma-separated, in the order they finished,
        // e.g. "0,2".
        Set<Integer> done = doneOf(o.get("done"));
        boolean ok = true;
        List<Action> actions = parseActions(String.valueOf(o.get("actions")));
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            // Steps already done are skipped, so delivering again never grants the same group or
            // runs the same command twice.
            if (done.contains(i)) continue;
            try {
                switch (a.type()) {
                    case "group", "permission" -> {
                        if (!core.hasLuckPerms()) {
                            throw new StoreGrants.Failed("LuckPerms is not on the proxy");
                        }
                        log(id, StoreGrants.grant(uuid, player, a.type().equals("group"), a.name(), a.days()));
                        markDone(id, i);
                    }
                    case "command" -> { log(id, run(a.command(), uuid, player)); markDone(id, i); }
                    // An on step is not marked done here. ran() marks it when the server answers
                    // ok.
                    case "on" -> queue(id, i, a, uuid, player);
                    default -> {}          // on-refund: taken back, never given
                }
            } catch (RuntimeException e) {
                // Logged, and the next step still runs.
                ok = false;
                log(id, "FAILED " + a.describe() + ": " + e.getMessage());
            }
        }

        // finished is true: this is a full pass, so an order with nothing done-or-queued left to
        // hope for becomes FAILED rather than staying put.
        String[] moved = settle(id, ok, true);
        if (moved[1].equals("FAILED")) {
            core.bus().publish("store.failed", "order", id);
        }
        core.bus().publish("store.update", "order", id);

        String product = String.valueOf(o.get("product_name"));
        // Only a player online right now is told. Otherwise the order's status is the record.
        core.proxy().getPlayer(uuid).ifPresent(pl -> {
            if (moved[1].equals("DELIVERED")) {
                pl.sendMessage(core.lang().get("store.delivered", StaffCommand.p("product", product)));
            } else if (moved[1].equals("WAITING")) {
                tellWaiting(pl);
            }
        });
        // True only when no step threw and the order did not end FAILED. WAITING counts as true.
        return ok && !moved[1].equals("FAILED");
    }

    /** Put an {@code on} step in front of the server's companion, once. */
    private void queue(long id, int index, Action a, UUID uuid, String player) {
        // Placeholders are filled in once, here, and the filled command is what is stored and
        // sent. The 400-character limit applies after filling. The template itself is at most 300.
        String command = a.command().replace("{player}", player).replace("{uuid}", uuid.toString());
        if (command.length() > 400) throw new StoreGrants.Failed("the command is longer than 400 characters");

        String label = publicApi.label(a.server());
        // fresh is 0 when INSERT IGNORE wrote nothing, which this code takes as the step being
        // queued already. Delivering again therefore resets only a FAILED row and leaves a WAITING
        // or SENT one alone.
        int fresh = db(c -> Sql.update(c,
                "INSERT IGNORE INTO store_deliveries (order_id, action, server, uuid, command, status, created_at) "
                + "VALUES (?, ?, ?, ?, ?, 'WAITING', ?)",
                id, index, a.server(), uuid.toString(), command, System.currentTimeMillis()));
        if (fresh > 0) {
            log(id, "waiting for " + player + " to be on " + label + " to run /" + command);
        } else if (db(c -> Sql.update(c,
                "UPDATE store_deliveries SET status = 'WAITING', tries = 0, result = NULL, sent_at = NULL "
                + "WHERE order_id = ? AND action = ? AND status = 'FAILED'", id, index)) > 0) {
            // a failed step going round again is written in the log
            log(id, "trying again on " + label + ": /" + command);
        }
        // Added after the row is written, so due() never finds the server in the set with nothing
        // to read yet.
        pending.add(a.server());
    }

    private static Set<Integer> doneOf(Object done) {
        Set<Integer> out = new HashSet<>();
        if (done == null) return out;
        // "0, 2,x" gives {0, 2}. A part that is not a number is dropped.
        for (String part : String.valueOf(done).split(",")) {
            try {
                out.add(Integer.parseInt(part.strip()));
            } catch (NumberFormatException ignore) {
                // a column that is not what it is meant to hold has nothing in it
                // we can act on
            }
        }
        return out;
    }

    /** Remember that a step is done, so a retry does not grant it again. */
    private void markDone(long id, int index) {
        String i = String.valueOf(index);
        // FIND_IN_SET keeps each index in done only once. Marking 1 on "0,2" gives "0,2,1".
        db(c -> Sql.update(c,
                "UPDATE store_orders SET done = CASE WHEN done IS NULL OR done = '' THEN ? ELSE CONCAT(done, ',', ?) END "
                + "WHERE id = ? AND (done IS NULL OR FIND_IN_SET(?, done) = 0)", i, i, id, i));
    }

    /**
     * Decide where an order stands from what it has actually done, remembering
     * where it was.
     *
     * @return the state before and after.
     */
    private String[] settle(long id, boolean ok, boolean finished) {
        // One order settles at a time, so two answers arriving together do not race.
        synchronized (orderLock) {
            Map<String, Object> o = db(c -> Sql.one(c,
                    "SELECT status, actions, done FROM store_orders WHERE id = ?", Api::row, id)).orElseThrow();
            String before = String.valueOf(o.get("status"));
            // PENDING, EXPIRED, REFUNDED and DISPUTED orders come back unchanged, so a late answer
            // from a server cannot bring a refunded or disputed order back to life.
            if (!List.of("PAID", "WAITING", "FAILED", "DELIVERED").contains(before)) return new String[] { before, before };

            Set<Integer> done = doneOf(o.get("done"));
            List<Action> actions = parseActions(String.valueOf(o.get("actions")));
            boolean all = true;
            for (int i = 0; i < actions.size(); i++) {
                // on-refund lines are never given, so they never block DELIVERED.
                if (!actions.get(i).type().equals("on-refund") && !done.contains(i)) all = false;
            }
            long failed = db(c -> Sql.count(c,
                    "SELECT COUNT(*) FROM store_deliveries WHERE order_id = ? AND status = 'FAILED'", id));
            long waiting = db(c -> Sql.count(c,
                    "SELECT COUNT(*) FROM store_deliveries WHERE order_id = ? AND status IN ('WAITING', 'SENT')", id));

            // DELIVERED needs every step but on-refund marked done. Otherwise, if no step threw
            // and no queued step failed, the order is WAITING while something is still queued.
            // With nothing queued, a full delivery pass (finished) makes it FAILED and an answer
            // from a server leaves it where it was. Any thrown step or failed queued step makes it
            // FAILED. Example: [group, on survival, on-refund] with done "0" and one WAITING row
            // gives WAITING.
            String after = all ? "DELIVERED"
                    : (ok && failed <= 0) ? (waiting > 0 ? "WAITING" : (finished ? "FAILED" : before))
                    : "FAILED";
            if (!after.equals(before)) {
                long now = System.currentTimeMillis();
                // The update matches only the status read above, so a refund or dispute that moved
                // the order in the meantime is not overwritten. delivered_at is stamped only on
                // the move to DELIVERED.
                db(c -> Sql.update(c,
                        "UPDATE store_orders SET status = ?, delivered_at = CASE WHEN ? THEN ? ELSE delivered_at END "
                        + "WHERE id = ? AND status = ?", after, after.equals("DELIVERED"), now, id, before));
            }
            return new String[] { before, after };
        }
    }

    /** Tell a player something is waiting for them on a server other than where they are. */
    private void tellWaiting(Player pl) {
        // A player not on any server gets "", so every waiting row is told.
        String here = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("");
        List<String[]> rows = db(c -> Sql.query(c,
                "SELECT DISTINCT o.product_name, d.server FROM store_deliveries d "
                + "JOIN store_orders o ON o.id = d.order_id "
                + "WHERE d.uuid = ? AND d.status IN ('WAITING', 'SENT') AND o.status = 'WAITING' "
                + "ORDER BY o.product_name",
                rs -> new String[] { rs.getString(1), rs.getString(2) }, pl.getUniqueId().toString()));
        for (var row : rows) {
            // A step on the player's current server will be run there on its own, so it is not
            // announced.
            if (row[1].equalsIgnoreCase(here)) continue;     // what is here can be given already
            pl.sendMessage(core.lang().get("store.waiting",
                    StaffCommand.p("product", row[0]), StaffCommand.p("server", publicApi.label(row[1]))));
        }
    }

    /** Tells a player who joins what is waiting for them on other servers. */
    @Subscribe
    public void onConnect(com.velocitypowered.api.event.player.ServerPostConnectEvent event) {
        // Only on joining the proxy, not on switching servers
        if (event.getPreviousServer() != null) return;
        Player pl = event.getPlayer();
        // The query runs off the event thread, so a slow database does not hold up the connection.
        Thread.startVirtualThread(() -> {
            try {
                tellWaiting(pl);
            } catch (RuntimeException e) {
                core.logger().warn("Store: could not look up what waits for {}: {}",
                        pl.getUsername(), e.toString());
            }
        });
    }

    /**
     * What is owed to a server, asked for by the companion link. A server
     * nothing is queued for is not looked up at all.
     */
    @Override
    public java.util.List<CompanionLink.Deliveries.Run> due(String server) {
        // Only servers in the set are queried. The set is filled at register() and by queue(), and
        // emptied here.
        if (!pending.contains(server)) return java.util.List.of();
        long now = System.currentTimeMillis();
        List<Map<String, Object>> rows = db(c -> Sql.query(c,
                "SELECT id, order_id, uuid, command, status, sent_at, tries FROM store_deliveries "
                + "WHERE server = ? AND status IN ('WAITING', 'SENT') ORDER BY id", Api::row, server));
        if (rows.isEmpty()) {
            // queue() writes its row before it adds the server to the set. Removing first and
            // counting after means a row written meanwhile is either counted here or re-added by
            // queue().
            pending.remove(server);
            // Something may have been queued meanwhile, so "empty" is checked again.
            if (db(c -> Sql.count(c,
                    "SELECT COUNT(*) FROM store_deliveries WHERE server = ? AND status IN ('WAITING', 'SENT')",
                    server)) > 0) pending.add(server);
            return java.util.List.of();
        }
        var out = new java.util.ArrayList<CompanionLink.Deliveries.Run>();
        for (var row : rows) {
            // At most 10 runs go out per call. Rows skipped above do not count toward the 10.
            if (out.size() >= 10) break;         // what is left waits for the next call
            long id = ((Number) row.get("id")).longValue();
            String status = String.valueOf(row.get("status"));
            String player = String.valueOf(row.get("uuid"));
            if (status.equals("WAITING")) {
                // Tried once its player is on this server, and not again within ten seconds.
                var sent = row.get("sent_at");
                // away and full answers put a row back to WAITING without clearing sent_at, so
                // such a row rests ten seconds before going out again. A new row, or one reset by
                // queue(), has no sent_at and goes at once.
                if (sent instanceof Number n && now - n.longValue() < 10_000) continue;
                boolean here = core.proxy().getPlayer(UUID.fromString(player))
                        .flatMap(Player::getCurrentServer)
                        .map(s -> s.getServerInfo().getName().equalsIgnoreCase(server)).orElse(false);
                if (!here) continue;
            } else {
                // What was sent and has no answer yet: wait for the reply, then
                // put it in front of the server again.
                var sent = row.get("sent_at");
                // tries rises by one on every claim. A row that never gets an answer is sent up to
                // MAX_TRIES times, at least RESEND_MILLIS apart, and is given up on the pass after
                // that. With 6 and 20 s that is at least two minutes from the first send.
                if (sent instanceof Number n && now - n.longValue() < RESEND_MILLIS) continue;
                if (((Number) row.get("tries")).intValue() >= MAX_TRIES) {
                    giveUp(id, ((Number) row.get("order_id")).longValue(), server, String.valueOf(row.get("command")));
                    continue;
                }
            }
            // Claimed before it is given out, so two overlapping passes cannot
            // queue the same command for the same place twice.
            int claimed = db(c -> Sql.update(c,
                    "UPDATE store_deliveries SET status = 'SENT', sent_at = ?, tries = tries + 1 "
                    + "WHERE id = ? AND status = ?", now, id, status));
            // Zero means another pass or an answer changed the row after it was read, and that
            // pass or answer owns it now.
            if (claimed == 1) out.add(new CompanionLink.Deliveries.Run(id, player, String.valueOf(row.get("command"))));
        }
        return out;
    }

    /** A server never answered within its tries: the step fails. */
    private void giveUp(long id, long orderId, String server, String command) {
        // Matches only SENT. An answer that arrived between the read in due() and here wins, and
        // then the step is not failed.
        if (db(c -> Sql.update(c,
                "UPDATE store_deliveries SET status = 'FAILED', result = ? WHERE id = ? AND status = 'SENT'",
                publicApi.label(server) + " never said it ran it", id)) == 0) return;
        log(orderId, "FAILED on " + publicApi.label(server) + ": it never said it ran /" + command
                + ". Check its console before delivering again.");
        afterStep(orderId);
    }

    /**
     * What came back: a server running the command, away, or unable to.
     *
     * <p>A player who is away or has a full inventory puts the step back to
     * waiting rather than failing it. An answer from another server, or for a
     * step already settled, changes nothing.
     */
    @Override
    public void ran(String server, long id, String outcome, String said) {
        var row = db(c -> Sql.one(c,
                "SELECT order_id, action, server, command, status FROM store_deliveries WHERE id = ?",
                Api::row, id));
        // An unknown id, or an answer from a server other than the one the step was queued for,
        // changes nothing.
        if (row.isEmpty() || !server.equalsIgnoreCase(String.valueOf(row.get().get("server")))) return;
        var d = row.get();
        long orderId = ((Number) d.get("order_id")).longValue();
        int action = ((Number) d.get("action")).intValue();
        String command = String.valueOf(d.get("command"));
        String label = publicApi.label(server);
        String note = said == null || said.isBlank() ? "" : " (" + said + ")";
        long now = System.currentTimeMillis();

        switch (outcome) {
            case "away", "full" -> {
                // tries goes back to 0 so being away never uses up the resend budget. afterStep is
                // not called, so the order stays as it is.
                db(c -> Sql.update(c,
                        "UPDATE store_deliveries SET status = 'WAITING', tries = 0, result = ? "
                        + "WHERE id = ? AND status = 'SENT'", outcome.equals("full") ? "inventory full" : null, id));
                return; // told again the next time their player is on this server
            }
            case "ok" -> {
                // FAILED is accepted too. A server that answers ok after giveUp still gets the
                // step marked done, and the order can still settle to DELIVERED.
                int n = db(c -> Sql.update(c,
                        "UPDATE store_deliveries SET status = 'DONE', result = ?, done_at = ? "
                        + "WHERE id = ? AND status IN ('SENT', 'WAITING', 'FAILED')", said == null || said.isBlank() ? null : said, now, id));
                // Zero means DONE already or CANCELLED. Only a cancelled step that ran is written
                // down.
                if (n == 0) {
                    if ("CANCELLED".equals(d.get("status"))) {
                        // It ran despite being called off: the command cannot be
                        // taken back, so at least somebody can see that it happened.
                        log(orderId, "ran on " + label + " after all, though the order was called off first: /"
                                + command + note);
                    }
                    return;         // an answer to something nobody had asked
                }
                log(orderId, "ran on " + label + ": /" + command + note);
                markDone(orderId, action);
            }
            default -> {
                // An answer for a step already DONE, CANCELLED or FAILED does nothing here.
                int n = db(c -> Sql.update(c,
                        "UPDATE store_deliveries SET status = 'FAILED', result = ? "
                        + "WHERE id = ? AND status IN ('SENT', 'WAITING')", said == null || said.isBlank() ? "failed" : said, id));
                if (n == 0) return;
                log(orderId, "FAILED on " + label + ": /" + command + note);
            }
        }
        afterStep(orderId);
    }

    private void afterStep(long orderId) {
        // finished is false: a server answer that leaves nothing queued and not everything done
        // keeps the order where it was.
        var moved = settle(orderId, true, false);
        if (!moved[0].equals(moved[1])) {
            if (moved[1].equals("FAILED")) core.bus().publish("store.failed", "order", orderId);
            if (moved[1].equals("DELIVERED")) {
                db(c -> Sql.one(c, "SELECT uuid, product_name FROM store_orders WHERE id = ?",
                        rs -> new String[] { rs.getString(1), rs.getString(2) }, orderId))
                        .ifPresent(o -> core.proxy().getPlayer(UUID.fromString(o[0]))
                                .ifPresent(pl -> pl.sendMessage(core.lang().get("store.delivered",
                                        StaffCommand.p("product", o[1])))));
            }
        }
        core.bus().publish("store.update", "order", orderId);
    }

    /** Runs a command as the proxy console, with {@code {player}} and {@code {uuid}} filled in. */
    private String run(String template, UUID uuid, String player) {
        String command = template.replace("{player}", player).replace("{uuid}", uuid.toString());
        boolean ran;
        try {
            // Waits up to 15 seconds. A timeout or an exception becomes a failed step, not a hung
            // delivery.
            ran = core.proxy().getCommandManager()
                    .executeAsync(core.proxy().getConsoleCommandSource(), command)
                    .get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new StoreGrants.Failed("the command did not finish: " + e.getMessage());
        }
        // false from the command manager means no command of that name exists. The first word is
        // named.
        if (!ran) throw new StoreGrants.Failed("the proxy has no command \""
                + command.split(" ")[0] + "\"");
        return "ran /" + command;
    }

    /**
     * Take back what {@code group} and {@code permission} gave, and run the
     * {@code on-refund} commands.
     *
     * <p>Groups and permissions are taken back only for the steps marked in
     * {@code done}.
     */
    private void takeBack(long id, String status, String why) {
        Map<String, Object> o = db(c -> Sql.one(c,
                "SELECT uuid, name, actions, status, done FROM store_orders WHERE id = ?", Api::row, id)).orElseThrow();
        String before = String.valueOf(o.get("status"));
        // Claimed against the status just read, so two refunds or disputes arriving together take
        // back only once. A second event for the same status stops below.
        int claimed = db(c -> Sql.update(c,
                "UPDATE store_orders SET status = ?, refunded_at = ? WHERE id = ? AND status = ?",
                status, System.currentTimeMillis(), id, before));
        // An order already in the target status, e.g. a webhook after a refund made on the panel,
        // ends here with nothing taken back twice.
        if (claimed == 0 || !List.of("PAID", "DELIVERED", "FAILED", "WAITING", "DISPUTED").contains(before)
                || before.equals(status)) return;
        log(id, why);

        // What is still waiting on a server is called off too.
        int calledOff = db(c -> Sql.update(c,
                "UPDATE store_deliveries SET status = 'CANCELLED', result = ? "
                + "WHERE order_id = ? AND status IN ('WAITING', 'SENT', 'FAILED')",
                status.equals("REFUNDED") ? "refunded" : "disputed", id));
        if (calledOff > 0) {
            log(id, calledOff + (calledOff == 1 ? " step that was" : " steps that were")
                    + " still waiting on a server will not be handed over");
        }
        // A dispute already revoked the grants and ran on-refund, so a refund after it only
        // records itself.
        if (before.equals("DISPUTED")) return;   // already taken back when the dispute came in
        UUID uuid = UUID.fromString(String.valueOf(o.get("uuid")));
        String player = String.valueOf(o.get("name"));
        Set<Integer> done = doneOf(o.get("done"));
        List<Action> actions = parseActions(String.valueOf(o.get("actions")));
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            try {
                switch (a.type()) {
                    case "group", "permission" -> {
                        // Only steps marked done are revoked. A grant that never went through is
                        // not taken back.
                        if (!core.hasLuckPerms() || !done.contains(i)) break;
                        log(id, StoreGrants.revoke(uuid, player, a.type().equals("group"), a.name(), a.days()));
                    }
                    // Runs every on-refund line once per successful claim above.
                    case "on-refund" -> log(id, run(a.command(), uuid, player));
                    case "command" -> {}          // it ran; there is no running it backwards here
                    case "on" -> {
                        // An on-server step that ran cannot be taken back; the log says so.
                        if (done.contains(i)) {
                            // Only on steps that actually ran are listed as kept.
                            log(id, "stays with the player (not taken back): on "
                                    + publicApi.label(a.server()) + " /" + a.command());
                        }
                    }
                }
            } catch (RuntimeException e) {
                // a permission we could not remove is said, not swallowed
                log(id, "FAILED to take back " + a.describe() + ": " + e.getMessage());
            }
        }
        core.bus().publish("store.update", "order", id);
    }

    private Map<String, Object> order(long id) {
        return db(c -> Sql.one(c,
                "SELECT id, status, payment_intent, mode, name, product_name, amount_cents, currency FROM store_orders WHERE id = ?",
                Api::row, id)).orElseThrow(() -> new Http.ApiError(404, "No such order"));
    }

    private Object refund(Http.Request r) throws Exception {
        long id = r.longParam("id");
        Map<String, Object> o = order(id);
        String status = String.valueOf(o.get("status"));
        if (!List.of("PAID", "DELIVERED", "FAILED", "WAITING").contains(status)) {
            throw new Http.ApiError(409, "Only a paid order can be refunded");
        }
        String key = key();
        if (key == null) throw new Http.ApiError(409, "There is no Stripe key");
        // An order keeps the mode it was paid in. A test-mode order can only be refunded with a
        // test key, and a live one only with a live key.
        if (Stripe.testKey(key) != "test".equals(o.get("mode"))) {
            throw new Http.ApiError(409, "This order was made with a " + o.get("mode")
                    + " key; the key saved now is not one");
        }

        Map<String, String> form = new LinkedHashMap<>();
        form.put("payment_intent", String.valueOf(o.get("payment_intent")));
        form.put("metadata[by]", r.session.name());
        try {
            // The idempotency key keeps a second press from refunding twice.
            stripe().post(key, "/v1/refunds", form, "quavonex-refund-" + id);
        } catch (Stripe.StripeError e) {
            throw new Http.ApiError(502, "Stripe would not refund it: " + e.getMessage());
        }

        // The webhook will say this, too; taking it back here does not wait for it.
        takeBack(id, "REFUNDED", "Refunded by " + r.session.name() + " on the panel");
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "store.refund", String.valueOf(o.get("name")),
                o.get("product_name") + ", " + money(((Number) o.get("amount_cents")).intValue(),
                String.valueOf(o.get("currency"))));
        return orders(r);
    }

    /** Runs the delivery of a failed order again. */
    private Object redeliver(Http.Request r) {
        long id = r.longParam("id");
        Map<String, Object> o = order(id);
        if (!"FAILED".equals(o.get("status"))) {
            throw new Http.ApiError(409, "Only an order that did not go through is delivered again");
        }
        log(id, "Delivered again by " + r.session.name());
        boolean ok = deliver(id);
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "store.deliver", String.valueOf(o.get("name")),
                o.get("product_name") + (ok ? ", went through" : ", failed again"));
        return orders(r);
    }
}
