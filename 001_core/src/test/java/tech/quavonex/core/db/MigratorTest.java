/*
 * Checks the schema migration and the Sql helpers against a live MySQL-style test database,
 * through one static connection that every test shares. migrate() drops every listed table and
 * schema_version, runs the Migrator once and keeps the returned version. secondRunChangesNothing
 * then compares a column snapshot and the schema_version row count across a second run.
 * moduleStatements turns autocommit off and runs statements() inside one transaction that is
 * always rolled back, so its inserts never reach the other tests or later runs. TABLES names every
 * table the migration must create and serves both the drop and the existence check.
 */
package tech.quavonex.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs the migration against the test database (env QUAVONEX_DB_*), then statements copied from
 * each module through {@link Sql}, chosen for the keys and defaults they rely on. The statements
 * run in a transaction that is rolled back.
 */
class MigratorTest {

    /**
     * Names are separated by single spaces, because the drop turns each space into ", " and the
     * existence check splits on " ". A table the migration creates but this list lacks is neither
     * dropped before migrating nor checked to exist.
     */
    private static final String TABLES = "anticheat_flags appeals audit_log chat_filter chat_log core_state"
            + " friend_requests friends game_wins ignores imported ip_history mail monitor_flags monitor_words"
            + " news_posts nicknames notes panel_accounts panel_recovery_codes panel_sessions panel_settings"
            + " panel_tokens player_settings players private_messages punishments reasons reports reward_runs"
            + " server_switches sessions site_texts staff_application_notes staff_applications staff_profiles"
            + " staff_task_comments staff_tasks stats_server_hours store_deliveries store_orders store_products"
            + " ticket_messages tickets votes vpn_cache watchlist";

    /**
     * Used only to show that enum arguments are bound by their name.
     */
    private enum Kind { BAN }

    private static Database db;
    /**
     * The one connection every test uses; a test that changes its autocommit mode must restore it,
     * as moduleStatements does in its finally block.
     */
    private static Connection c;
    /**
     * Version returned by the first migration, compared with the result of a second run.
     */
    private static int version;

    /** Connects and migrates an empty schema, but never on a database that is not a test one. */
    @BeforeAll
    static void migrate() throws Exception {
        // Settings come from QUAVONEX_DB_HOST, _PORT, _NAME, _USER and _PASSWORD through env(),
        // falling back to a local schema named quavonex_test; a non-numeric port fails here with
        // NumberFormatException.
        db = new Database(new Database.Settings(env("HOST", "127.0.0.1"), Integer.parseInt(env("PORT", "3306")),
                env("NAME", "quavonex_test"), env("USER", "quavonex"), env("PASSWORD", "quavonex"), 2),
                LoggerFactory.getLogger("test"));
        c = db.connection();
        // Asks the server which schema the connection really uses, since the DROP below runs
        // there. If no schema is selected, DATABASE() is NULL, Sql.one reads that as empty, and
        // orElseThrow stops the setup.
        String database = Sql.one(c, "SELECT DATABASE()", rs -> rs.getString(1)).orElseThrow();
        assertTrue(database.endsWith("_test"), "not a test database: " + database);
        // Turns "a b c" into "a, b, c", so one statement drops schema_version and every module
        // table and the migration below starts from an empty schema each run.
        Sql.update(c, "DROP TABLE IF EXISTS schema_version, " + TABLES.replace(" ", ", "));
        version = new Migrator(LoggerFactory.getLogger("test")).migrate(c);
    }

    @AfterAll
    static void close() throws Exception {
        // The shared connection is closed before db, which handed it out.
        c.close();
        db.close();
    }

    private static String env(String key, String def) {
        // A blank variable counts as unset, so an exported but empty QUAVONEX_DB_PORT still falls
        // back to 3306 instead of failing parseInt.
        String v = System.getenv("QUAVONEX_DB_" + key);
        return v == null || v.isBlank() ? def : v;
    }

    private static String uuid() {
        // Random ids keep each run's rows apart from rows already in the tables.
        return UUID.randomUUID().toString();
    }

    @Test
    void secondRunChangesNothing() throws Exception {
        // CONCAT_WS skips NULL arguments, so a column without a default gives table:column:type
        // and one with a default adds it. Ordering by table and column makes the two lists
        // comparable element by element.
        String columns = "SELECT CONCAT_WS(':', table_name, column_name, column_type, column_default)"
                + " FROM information_schema.columns WHERE table_schema = DATABASE() ORDER BY table_name, column_name";
        List<String> before = Sql.query(c, columns, rs -> rs.getString(1));
        // An unchanged row count afterwards shows that the second run recorded no new step.
        long steps = Sql.count(c, "SELECT COUNT(*) FROM schema_version");

        // A rerun on a migrated schema must return the same version and leave every column's type
        // and default as it was.
        assertEquals(version, new Migrator(LoggerFactory.getLogger("test")).migrate(c));
        assertEquals(before, Sql.query(c, columns, rs -> rs.getString(1)));
        assertEquals(steps, Sql.count(c, "SELECT COUNT(*) FROM schema_version"));
        assertTrue(version >= 1);
        // information_schema is filtered to the current schema, so tables of other schemas on the
        // same server never count.
        List<String> have = Sql.query(c, "SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()",
                rs -> rs.getString(1));
        for (String t : TABLES.split(" ")) assertTrue(have.contains(t), "missing table " + t);
    }

    @Test
    void sqlHelpers() throws Exception {
        // query: a mutable list that keeps null elements; one: a null value reads as empty.
        List<Object> rows = Sql.query(c, "SELECT 1 UNION ALL SELECT 2", rs -> null);
        // Adding after the query works only if the returned list is modifiable.
        rows.add("x");
        // Arrays.asList builds the expected value because List.of rejects null elements.
        assertEquals(Arrays.asList(null, null, "x"), rows);
        assertEquals(Optional.empty(), Sql.one(c, "SELECT NULL", rs -> rs.getString(1)));
        // A query with no row counts as 0 rather than failing, even though the selected value
        // would be 5.
        assertEquals(0, Sql.count(c, "SELECT 5 FROM players WHERE uuid = ?", uuid()));
        // Binding: UUID as text, enum by name, null as NULL; nullableLong tells NULL from 0.
        UUID id = UUID.randomUUID();
        // CONCAT of the two bound values gives the UUID's canonical text, then '|', then the
        // constant's name BAN.
        assertEquals(List.of(id.toString() + "|BAN"), Sql.query(c, "SELECT CONCAT(?, '|', ?)", rs -> rs.getString(1), id, Kind.BAN));
        // The cast makes the varargs array hold one null element, where an uncast null would be
        // passed as the array itself. The first row gives NULL, which nullableLong keeps as null,
        // while the second gives 0L.
        assertEquals(Arrays.asList(null, 0L), Sql.query(c, "SELECT ? AS v UNION ALL SELECT 0",
                rs -> Sql.nullableLong(rs, "v"), (Object) null));
    }

    @Test
    void moduleStatements() throws Exception {
        // Everything below is rolled back, so shared rows such as 'rules' stay as they were.
        c.setAutoCommit(false);
        // On the shared connection with autocommit off, every statement joins one transaction, and
        // an exception in statements() still reaches the rollback.
        try {
            statements();
        } finally {
            c.rollback();
            // Restores the mode the other tests expect; without it they would run inside an open
            // transaction that is never committed.
            c.setAutoCommit(true);
        }
    }

    private static void statements() throws Exception {
        // Two fresh players per run: p acts, and q is the other side of pairs such as friends or
        // ignores. name is "T" plus the first eight hex digits of p, nine characters.
        String p = uuid(), q = uuid();
        String name = "T" + p.substring(0, 8);
        // One timestamp in milliseconds is reused for every time column below.
        long now = System.currentTimeMillis();

        // player data: upsert by uuid, playtime starts at 0, names match in any case (PlayerLookup).
        for (int i = 0; i < 2; i++) {
            // The second pass hits the uuid key and takes the update branch, so the player still
            // has a single row.
            Sql.update(c, """
                INSERT INTO players (uuid, name, first_seen, last_seen, last_ip, protocol) VALUES (?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen),
                                        last_ip = VALUES(last_ip), protocol = VALUES(protocol)""",
                    p, name, now, now, "127.0.0.1", 767);
        }
        Sql.update(c, "UPDATE players SET last_seen = ?, playtime_ms = playtime_ms + ? WHERE uuid = ?", now, 5000L, p);
        // Sql.count reads the single numeric value. 5000 shows playtime_ms started at 0, since the
        // insert never set it.
        assertEquals(5000, Sql.count(c, "SELECT playtime_ms FROM players WHERE uuid = ?", p));
        // The lookup by the lowercased name still finds p, which holds only if the name column
        // compares without regard to case.
        assertEquals(List.of(p), Sql.query(c, "SELECT uuid, name, last_ip FROM players WHERE name = ? ORDER BY last_seen DESC LIMIT 1",
                rs -> rs.getString(1), name.toLowerCase()));

        // reasons: ON DUPLICATE KEY on (kind, name).
        String reason = "r" + p;
        for (int i = 0; i < 2; i++) {
            // The first pass inserts 7d and the second hits the (kind, name) key. description is
            // null both times, so COALESCE keeps the stored value.
            Sql.update(c, """
                    INSERT INTO reasons (kind, name, duration, description, sort) VALUES (?, ?, ?, ?, ?)
                    ON DUPLICATE KEY UPDATE duration = VALUES(duration), description = COALESCE(VALUES(description), description)""",
                    Kind.BAN, reason, i == 0 ? "7d" : "30d", null, 10);
        }
        // The 30d from the second pass replaced the first pass's 7d.
        assertEquals(List.of("30d"), Sql.query(c, "SELECT duration FROM reasons WHERE kind = ? AND name = ?",
                rs -> rs.getString(1), Kind.BAN, reason));

        // punishments: generated id, active read back as a Boolean.
        long pid = Sql.insert(c, """
                        INSERT INTO punishments (type, target_uuid, target_name, target_ip, ip_based, reason,
                                                 staff_uuid, staff_name, server, created_at, expires_at,
                                                 active, silent, notified)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                Kind.BAN, UUID.fromString(p), name, null, false, "test", null, "Console", null, now, null, true, false, true);
        // Sql.insert returns the generated key, so a positive id shows that punishments.id is
        // generated by the database.
        assertTrue(pid > 0);
        // getObject must yield a Boolean, so the column type of active has to stay one the driver
        // maps to Boolean.
        assertInstanceOf(Boolean.class, Sql.one(c, "SELECT active FROM punishments WHERE id = ?", rs -> rs.getObject(1), pid).orElseThrow());
        // Links the punishment to a source row the way importers do; pid is reused as the source
        // id.
        Sql.update(c, "INSERT INTO imported (source, source_id, punishment_id) VALUES (?, ?, ?)", "test", pid, pid);

        // monitor: status defaults to OPEN; INSERT IGNORE on (category, pattern) reports 0 the second time.
        Sql.insert(c, """
                INSERT INTO monitor_flags (created_at, uuid, name, channel, server, target_uuid, target_name, message, category, also, severity, matched, spans, blocked)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                now, p, name, "chat", null, null, null, "hello", "test", null, 1, "hello", "0-5", false);
        // status is not in the insert, so the match on 'OPEN' shows its default.
        assertEquals(1, Sql.count(c, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ? AND status = 'OPEN'", p));
        String word = "w" + p;
        // Holds the affected-row counts of two identical inserts; it is reused for the store
        // deliveries below.
        int[] added = new int[2];
        for (int i = 0; i < 2; i++) {
            added[i] = Sql.update(c, "INSERT IGNORE INTO monitor_words (category, pattern, is_regex, created_by, created_at) VALUES (?,?,?,?,?)",
                    "test", word, false, "QuavonexCore", now);
        }
        // Arrays.toString gives "[1, 0]": one row for the first insert and none for the ignored
        // duplicate.
        assertEquals("[1, 0]", Arrays.toString(added));
        // The same pattern goes into chat_filter, a separate table, so it is still inserted once.
        assertEquals(1, Sql.update(c, "INSERT IGNORE INTO chat_filter (pattern, is_regex, action, created_by, created_at) VALUES (?, ?, ?, ?, ?)",
                word, true, "BLOCK", "Console", now));

        // friends, ignores: INSERT IGNORE on the pair keys.
        assertEquals(2, Sql.update(c, "INSERT IGNORE INTO friends (uuid, friend_uuid, since) VALUES (?,?,?), (?,?,?)", p, q, now, q, p, now));
        // Both directions already exist, so each row of the repeated pair insert is ignored and
        // the count is 0, where the first insert reported 2.
        assertEquals(0, Sql.update(c, "INSERT IGNORE INTO friends (uuid, friend_uuid, since) VALUES (?,?,?), (?,?,?)", p, q, now, q, p, now));
        assertEquals(1, Sql.update(c, "INSERT IGNORE INTO ignores (uuid, ignored_uuid, ignored_name, created_at) VALUES (?, ?, ?, ?)",
                p, q, "other", now));

        // messaging and party share player_settings; each insert names only its own columns.
        Sql.update(c, """
                INSERT INTO player_settings (uuid, msg_off, social_spy, updated_at) VALUES (?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE msg_off = VALUES(msg_off), social_spy = VALUES(social_spy), updated_at = VALUES(updated_at)""",
                p, true, false, now);
        // q's row is created by this insert alone, so msg_off and social_spy take their column
        // defaults.
        Sql.update(c, "INSERT INTO player_settings (uuid, party_invites, updated_at) VALUES (?, ?, ?)\n"
                + "ON DUPLICATE KEY UPDATE party_invites = VALUES(party_invites), updated_at = VALUES(updated_at)", q, "friends", now);
        assertEquals(List.of(true, false), Sql.one(c, "SELECT msg_off, social_spy FROM player_settings WHERE uuid = ?",
                rs -> List.of(rs.getBoolean(1), rs.getBoolean(2)), p).orElseThrow());
        // getBoolean also reads NULL as false, so this shows only that neither of q's flags is
        // true.
        assertEquals(List.of(false, false), Sql.one(c, "SELECT msg_off, social_spy FROM player_settings WHERE uuid = ?",
                rs -> List.of(rs.getBoolean(1), rs.getBoolean(2)), q).orElseThrow());

        // nick: a taken nick_lower is an integrity violation.
        String nick = p.substring(0, 16).replace('-', '_');
        // nick is the first 16 characters of p with each '-' made '_', stored the same in nick and
        // nick_lower.
        Sql.update(c, "INSERT INTO nicknames (uuid, nick, nick_lower, set_at, set_by) VALUES (?, ?, ?, ?, ?)", p, nick, nick, now, null);
        // q reuses the same nick_lower, which the unique check refuses.
        assertThrows(SQLIntegrityConstraintViolationException.class, () -> Sql.update(c,
                "INSERT INTO nicknames (uuid, nick, nick_lower, set_at, set_by) VALUES (?, ?, ?, ?, ?)", q, nick, nick, now, null));

        // tickets: a new ticket is unread for staff only.
        long ticket = Sql.insert(c, "INSERT INTO tickets (creator_uuid, creator_name, subject, status, created_at, updated_at)"
                + " VALUES (?, ?, ?, 'OPEN', ?, ?)", p, name, "help", now, now);
        // Neither flag is in the insert, so creator_unread false and staff_unread true come from
        // column defaults.
        assertEquals(List.of(false, true), Sql.one(c, "SELECT creator_unread, staff_unread FROM tickets WHERE id = ?",
                rs -> List.of(rs.getBoolean(1), rs.getBoolean(2)), ticket).orElseThrow());

        // store: one delivery per (order, action), tries start at 0.
        long order = Sql.insert(c, "INSERT INTO store_orders (token, product_id, product_name, actions, uuid, name, amount_cents, currency, "
                + "mode, status, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?)",
                p.replace("-", ""), "vip", "VIP", "[]", p, name, 500, "EUR", "test", now);
        for (int i = 0; i < 2; i++) {
            // The same (order, action 0) pair is used both times; INSERT IGNORE on that pair gives
            // the [1, 0] below.
            added[i] = Sql.update(c, "INSERT IGNORE INTO store_deliveries (order_id, action, server, uuid, command, status, created_at) "
                    + "VALUES (?, ?, ?, ?, ?, 'WAITING', ?)", order, 0, "lobby", p, "say hi", now);
        }
        assertEquals("[1, 0]", Arrays.toString(added));
        // Only rows still WAITING are marked sent, and tries goes from 0 to 1, as the read below
        // shows.
        Sql.update(c, "UPDATE store_deliveries SET status = 'SENT', sent_at = ?, tries = tries + 1 WHERE order_id = ? AND status = ?",
                now, order, "WAITING");
        assertEquals(1, Sql.count(c, "SELECT tries FROM store_deliveries WHERE order_id = ?", order));

        // web panel: a new account has notify '' and counters at 0; site texts hold more than 64 KiB.
        Sql.update(c, "INSERT INTO panel_accounts (uuid, name, created_at, updated_at) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE name = VALUES(name)", p, name, now, now);
        // A non-empty notify or a nonzero counter would match. A NULL counter makes the OR NULL,
        // which also does not match, so 0 rows means none of them is set.
        assertEquals(0, Sql.count(c, "SELECT COUNT(*) FROM panel_accounts WHERE uuid = ? AND (notify <> '' OR failed_count"
                + " OR locked_until OR totp_last_step)", p));
        // 70,000 one-byte characters, past the 65,535-byte limit of a TEXT column, so body needs a
        // larger type.
        String body = "x".repeat(70_000);
        for (int i = 0; i < 2; i++) {
            // A 'rules' row may already exist outside this run; the upsert overwrites it only
            // inside the transaction that moduleStatements rolls back.
            Sql.update(c, "INSERT INTO site_texts (name, body, updated_at, updated_by) VALUES ('rules', ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE body = VALUES(body), updated_at = VALUES(updated_at), updated_by = VALUES(updated_by)",
                    body, now, name);
        }
        // LENGTH counts bytes, which for single-byte 'x' equals the 70,000 characters, so nothing
        // was cut off.
        assertEquals(70_000, Sql.count(c, "SELECT LENGTH(body) FROM site_texts WHERE name = 'rules'"));

        // stats and maintenance: upsert on (hour_start, server) and REPLACE on core_state.name.
        for (int i = 0; i < 2; i++) {
            // Both passes hit the same (hour_start, server) key: player_seconds becomes 60 + 60 =
            // 120 and peak becomes GREATEST(1, 2) = 2.
            Sql.update(c, "INSERT INTO stats_server_hours (hour_start, server, player_seconds, peak) VALUES (?, ?, ?, ?)\n"
                    + "ON DUPLICATE KEY UPDATE player_seconds = player_seconds + VALUES(player_seconds), "
                    + "peak = GREATEST(peak, VALUES(peak))", now, "lobby", 60L, 1 + i);
            // REPLACE writes "false" and then "true" under one name; the read below must see only
            // the last value.
            Sql.update(c, "REPLACE INTO core_state (name, value) VALUES ('maintenance.enabled', ?)", String.valueOf(i == 1));
        }
        assertEquals(List.of(120L, 2L), Sql.one(c, "SELECT player_seconds, peak FROM stats_server_hours WHERE hour_start = ? AND server = ?",
                rs -> List.of(rs.getLong(1), rs.getLong(2)), now, "lobby").orElseThrow());
        assertEquals(Optional.of("true"), Sql.one(c, "SELECT value FROM core_state WHERE name = 'maintenance.enabled'", rs -> rs.getString(1)));
    }
}
