/*
 * Brings a MariaDB database up to the schema this build knows by running the numbered steps it has
 * not yet recorded. migrate() first makes sure the version table exists, reads the highest
 * recorded version, then runs each later step's statements in order and records that step, so a
 * step's list index plus one is its version number. STEPS holds a single step, which creates every
 * table the core uses. The Sql helpers do the reading and the recording on the caller's
 * connection, which migrate() never closes.
 */
package tech.quavonex.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;

/**
 * Creates and upgrades the MariaDB schema. Each step is a list of statements run once, in order;
 * the steps done are kept in {@code schema_version}, so a later change is a new step appended to
 * {@link #STEPS}. Every table is utf8mb4 with a case-insensitive collation, and every statement
 * may run again safely, so a step cut short by a crash is simply repeated on the next start.
 */
public final class Migrator {

    /**
     * Appended to every CREATE TABLE, schema_version included, so all tables share InnoDB, utf8mb4
     * and the case-insensitive utf8mb4_unicode_ci collation; the leading space lets it follow the
     * closing parenthesis directly. Because of that collation, text keys such as players.name
     * compare without regard to case unless a column sets its own COLLATE, as chat_filter.pattern
     * and monitor_words.pattern do. The CHAR(36) uuid columns fit the 36-character text that
     * Sql.bind writes for a UUID, and enum values are stored by name in VARCHAR columns.
     */
    private static final String TABLE = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";

    /** Step n (1-based) brings the schema to version n. */
    private static final List<List<String>> STEPS = List.of(List.of(
            // Core: audit trail, players and their history, reasons, site texts, shared state.
            "CREATE TABLE IF NOT EXISTS audit_log (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " actor_uuid CHAR(36) NULL, actor_name VARCHAR(32) NOT NULL, source VARCHAR(8) NOT NULL,"
                    + " action VARCHAR(64) NOT NULL, target VARCHAR(64) NULL, details TEXT NULL,"
                    + " created_at BIGINT NOT NULL, KEY (created_at), KEY (action, actor_uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS players (uuid CHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(64) NOT NULL,"
                    + " first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, last_ip VARCHAR(64) NULL,"
                    + " protocol INT NULL, client_brand VARCHAR(64) NULL, last_server VARCHAR(64) NULL,"
                    + " playtime_ms BIGINT NOT NULL DEFAULT 0, country CHAR(2) NULL,"
                    + " KEY (name), KEY (last_seen), KEY (last_ip))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ip_history (uuid CHAR(36) NOT NULL, ip VARCHAR(64) NOT NULL,"
                    + " first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL, times INT NOT NULL,"
                    + " PRIMARY KEY (uuid, ip), KEY (ip))" + TABLE,
            "CREATE TABLE IF NOT EXISTS sessions (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " uuid CHAR(36) NOT NULL, ip VARCHAR(64) NULL, virtual_host VARCHAR(255) NULL, protocol INT NULL,"
                    + " client_brand VARCHAR(64) NULL, first_server VARCHAR(64) NULL, country CHAR(2) NULL,"
                    + " joined_at BIGINT NOT NULL, left_at BIGINT NULL, KEY (uuid, joined_at), KEY (joined_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS notes (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " target_uuid CHAR(36) NOT NULL, author_uuid CHAR(36) NULL, author_name VARCHAR(64) NOT NULL,"
                    + " note TEXT NOT NULL, created_at BIGINT NOT NULL, KEY (target_uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS reasons (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " kind VARCHAR(8) NOT NULL, name VARCHAR(64) NOT NULL, duration VARCHAR(32) NULL,"
                    + " description TEXT NULL, sort INT NOT NULL, UNIQUE KEY (kind, name))" + TABLE,
            "CREATE TABLE IF NOT EXISTS site_texts (name VARCHAR(64) NOT NULL PRIMARY KEY, body MEDIUMTEXT NOT NULL,"
                    + " updated_at BIGINT NOT NULL, updated_by VARCHAR(64) NULL)" + TABLE,
            "CREATE TABLE IF NOT EXISTS core_state (name VARCHAR(64) NOT NULL PRIMARY KEY, value TEXT NULL)" + TABLE,

            // Punishments, reports, appeals, watchlist, anticheat.
            "CREATE TABLE IF NOT EXISTS punishments (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " type VARCHAR(8) NOT NULL, target_uuid CHAR(36) NOT NULL, target_name VARCHAR(64) NOT NULL,"
                    + " target_ip VARCHAR(64) NULL, ip_based BOOLEAN NOT NULL, reason VARCHAR(512) NOT NULL,"
                    + " staff_uuid CHAR(36) NULL, staff_name VARCHAR(64) NOT NULL, server VARCHAR(64) NULL,"
                    + " created_at BIGINT NOT NULL, expires_at BIGINT NULL, active BOOLEAN NOT NULL,"
                    + " silent BOOLEAN NOT NULL, notified BOOLEAN NOT NULL,"
                    + " removed_by_uuid CHAR(36) NULL, removed_by_name VARCHAR(64) NULL, removed_at BIGINT NULL,"
                    + " removed_reason TEXT NULL, KEY (target_uuid), KEY (target_ip), KEY (staff_uuid),"
                    + " KEY (type, active, expires_at), KEY (created_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS reports (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " reporter_uuid CHAR(36) NULL, reporter_name VARCHAR(64) NOT NULL, target_uuid CHAR(36) NOT NULL,"
                    + " target_name VARCHAR(64) NOT NULL, reason VARCHAR(64) NOT NULL, details VARCHAR(512) NULL,"
                    + " server VARCHAR(64) NULL, status VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL,"
                    + " claimed_by_uuid CHAR(36) NULL, claimed_by_name VARCHAR(64) NULL, claimed_at BIGINT NULL,"
                    + " closed_by_uuid CHAR(36) NULL, closed_by_name VARCHAR(64) NULL, closed_at BIGINT NULL,"
                    + " outcome VARCHAR(32) NULL, KEY (status), KEY (target_uuid), KEY (created_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS appeals (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " punishment_id BIGINT NOT NULL, player_uuid CHAR(36) NULL, player_name VARCHAR(64) NOT NULL,"
                    + " message TEXT NOT NULL, contact VARCHAR(128) NULL, status VARCHAR(16) NOT NULL,"
                    + " created_at BIGINT NOT NULL, decided_by_uuid CHAR(36) NULL, decided_by_name VARCHAR(64) NULL,"
                    + " decided_at BIGINT NULL, response TEXT NULL, submitter_ip VARCHAR(64) NULL,"
                    + " KEY (punishment_id), KEY (status))" + TABLE,
            "CREATE TABLE IF NOT EXISTS watchlist (uuid CHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(64) NOT NULL,"
                    + " note VARCHAR(512) NULL, added_by_uuid CHAR(36) NULL, added_by_name VARCHAR(64) NOT NULL,"
                    + " created_at BIGINT NOT NULL)" + TABLE,
            "CREATE TABLE IF NOT EXISTS anticheat_flags (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, source VARCHAR(16) NOT NULL,"
                    + " check_name VARCHAR(48) NOT NULL, violations INT NOT NULL, alerts INT NOT NULL,"
                    + " details VARCHAR(255) NULL, server VARCHAR(64) NULL, created_at BIGINT NOT NULL,"
                    + " last_at BIGINT NOT NULL, KEY (uuid, last_at), KEY (last_at))" + TABLE,
            // Marks what the LibertyBans importer has already written (punishment_id is ours).
            "CREATE TABLE IF NOT EXISTS imported (source VARCHAR(32) NOT NULL, source_id BIGINT NOT NULL,"
                    + " punishment_id BIGINT NULL, PRIMARY KEY (source, source_id))" + TABLE,

            // Chat: log, filter, monitor, private messages, mail, ignores, settings, nicknames.
            "CREATE TABLE IF NOT EXISTS chat_log (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, server VARCHAR(64) NULL, message TEXT NOT NULL,"
                    + " is_command BOOLEAN NOT NULL, blocked BOOLEAN NOT NULL,"
                    + " created_at BIGINT NOT NULL, KEY (uuid, created_at), KEY (created_at))" + TABLE,
            // Patterns compare case-sensitively, so regexes such as \w and \W stay two rows.
            "CREATE TABLE IF NOT EXISTS chat_filter (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " pattern VARCHAR(255) COLLATE utf8mb4_bin NOT NULL, is_regex BOOLEAN NOT NULL,"
                    + " action VARCHAR(8) NOT NULL, created_by VARCHAR(64) NULL, created_at BIGINT NOT NULL,"
                    + " UNIQUE KEY (pattern))" + TABLE,
            "CREATE TABLE IF NOT EXISTS monitor_words (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " category VARCHAR(32) NOT NULL, pattern VARCHAR(190) COLLATE utf8mb4_bin NOT NULL,"
                    + " is_regex BOOLEAN NOT NULL, created_by VARCHAR(64) NULL, created_at BIGINT NOT NULL,"
                    + " UNIQUE KEY (category, pattern))" + TABLE,
            "CREATE TABLE IF NOT EXISTS monitor_flags (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " created_at BIGINT NOT NULL, uuid CHAR(36) NULL, name VARCHAR(64) NULL, channel VARCHAR(16) NOT NULL,"
                    + " server VARCHAR(64) NULL, target_uuid CHAR(36) NULL, target_name VARCHAR(64) NULL,"
                    + " message TEXT NOT NULL, category VARCHAR(32) NOT NULL, also VARCHAR(190) NULL,"
                    + " severity INT NOT NULL, matched VARCHAR(190) NULL, spans VARCHAR(190) NULL,"
                    + " blocked BOOLEAN NOT NULL, status VARCHAR(16) NOT NULL DEFAULT 'OPEN',"
                    + " handled_by VARCHAR(64) NULL, handled_at BIGINT NULL, note VARCHAR(255) NULL,"
                    + " KEY (status), KEY (created_at), KEY (uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS private_messages (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " created_at BIGINT NOT NULL, from_uuid CHAR(36) NULL, from_name VARCHAR(64) NOT NULL,"
                    + " to_uuid CHAR(36) NULL, to_name VARCHAR(64) NOT NULL, kind VARCHAR(8) NOT NULL,"
                    + " message TEXT NOT NULL, pair_key VARCHAR(80) NOT NULL, KEY (pair_key, created_at),"
                    + " KEY (created_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS mail (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " to_uuid CHAR(36) NOT NULL, from_uuid CHAR(36) NULL, from_name VARCHAR(64) NOT NULL,"
                    + " message TEXT NOT NULL, created_at BIGINT NOT NULL, read_at BIGINT NULL,"
                    + " KEY (to_uuid, read_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ignores (uuid CHAR(36) NOT NULL, ignored_uuid CHAR(36) NOT NULL,"
                    + " ignored_name VARCHAR(64) NOT NULL, created_at BIGINT NOT NULL,"
                    + " PRIMARY KEY (uuid, ignored_uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS player_settings (uuid CHAR(36) NOT NULL PRIMARY KEY,"
                    + " msg_off BOOLEAN NOT NULL DEFAULT FALSE, social_spy BOOLEAN NOT NULL DEFAULT FALSE,"
                    + " party_invites VARCHAR(16) NULL, updated_at BIGINT NOT NULL)" + TABLE,
            "CREATE TABLE IF NOT EXISTS nicknames (uuid CHAR(36) NOT NULL PRIMARY KEY, nick VARCHAR(16) NOT NULL,"
                    + " nick_lower VARCHAR(16) NOT NULL, set_at BIGINT NOT NULL, set_by CHAR(36) NULL,"
                    + " UNIQUE KEY (nick_lower))" + TABLE,

            // Friends.
            "CREATE TABLE IF NOT EXISTS friends (uuid CHAR(36) NOT NULL, friend_uuid CHAR(36) NOT NULL,"
                    + " since BIGINT NOT NULL, PRIMARY KEY (uuid, friend_uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS friend_requests (from_uuid CHAR(36) NOT NULL, to_uuid CHAR(36) NOT NULL,"
                    + " from_name VARCHAR(64) NOT NULL, to_name VARCHAR(64) NOT NULL, created_at BIGINT NOT NULL,"
                    + " PRIMARY KEY (from_uuid, to_uuid), KEY (to_uuid))" + TABLE,

            // Staff work: tickets, tasks, server switches, statistics, VPN cache.
            "CREATE TABLE IF NOT EXISTS tickets (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " creator_uuid CHAR(36) NOT NULL, creator_name VARCHAR(64) NOT NULL, subject VARCHAR(128) NOT NULL,"
                    + " status VARCHAR(16) NOT NULL, assigned_uuid CHAR(36) NULL,"
                    + " assigned_name VARCHAR(64) NULL, created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL,"
                    + " closed_at BIGINT NULL, creator_unread BOOLEAN NOT NULL DEFAULT FALSE,"
                    + " staff_unread BOOLEAN NOT NULL DEFAULT TRUE, KEY (creator_uuid), KEY (status))" + TABLE,
            "CREATE TABLE IF NOT EXISTS ticket_messages (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " ticket_id BIGINT NOT NULL, author_uuid CHAR(36) NULL, author_name VARCHAR(64) NOT NULL,"
                    + " staff BOOLEAN NOT NULL, message TEXT NOT NULL, created_at BIGINT NOT NULL,"
                    + " KEY (ticket_id))" + TABLE,
            "CREATE TABLE IF NOT EXISTS staff_tasks (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " title VARCHAR(120) NOT NULL, details TEXT NULL, status VARCHAR(16) NOT NULL,"
                    + " assignee_uuid CHAR(36) NOT NULL, assignee_name VARCHAR(64) NOT NULL, created_by_uuid CHAR(36) NULL,"
                    + " created_by_name VARCHAR(64) NOT NULL, due_at BIGINT NULL, created_at BIGINT NOT NULL,"
                    + " updated_at BIGINT NOT NULL, finished_at BIGINT NULL, KEY (assignee_uuid, status))" + TABLE,
            "CREATE TABLE IF NOT EXISTS staff_task_comments (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " task_id BIGINT NOT NULL, author_uuid CHAR(36) NULL, author_name VARCHAR(64) NOT NULL,"
                    + " message TEXT NOT NULL, created_at BIGINT NOT NULL, KEY (task_id))" + TABLE,
            "CREATE TABLE IF NOT EXISTS server_switches (server VARCHAR(64) NOT NULL, feature VARCHAR(40) NOT NULL,"
                    + " enabled BOOLEAN NOT NULL, updated_at BIGINT NOT NULL, updated_by VARCHAR(64) NULL,"
                    + " PRIMARY KEY (server, feature))" + TABLE,
            "CREATE TABLE IF NOT EXISTS stats_server_hours (hour_start BIGINT NOT NULL, server VARCHAR(64) NOT NULL,"
                    + " player_seconds BIGINT NOT NULL, peak INT NOT NULL,"
                    + " PRIMARY KEY (hour_start, server))" + TABLE,
            "CREATE TABLE IF NOT EXISTS vpn_cache (ip VARCHAR(64) NOT NULL PRIMARY KEY, is_vpn BOOLEAN NOT NULL,"
                    + " provider VARCHAR(128) NULL, country CHAR(2) NULL, checked_at BIGINT NOT NULL)" + TABLE,

            // Web panel: accounts, sign-in, settings.
            "CREATE TABLE IF NOT EXISTS panel_accounts (uuid CHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(64) NOT NULL,"
                    + " password_hash VARCHAR(255) NULL, password_set_at BIGINT NULL, totp_secret TEXT NULL,"
                    + " totp_confirmed_at BIGINT NULL, totp_last_step BIGINT NOT NULL DEFAULT 0, email VARCHAR(190) NULL,"
                    + " email_verified_at BIGINT NULL, email_pending VARCHAR(190) NULL, email_code_hash CHAR(64) NULL,"
                    + " email_code_expires BIGINT NULL, notify VARCHAR(255) NOT NULL DEFAULT '',"
                    + " failed_count INT NOT NULL DEFAULT 0, failed_at BIGINT NOT NULL DEFAULT 0,"
                    + " locked_until BIGINT NOT NULL DEFAULT 0, last_login_at BIGINT NOT NULL DEFAULT 0,"
                    + " created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL, KEY (name))" + TABLE,
            "CREATE TABLE IF NOT EXISTS panel_sessions (token_hash CHAR(64) NOT NULL PRIMARY KEY,"
                    + " uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, kind VARCHAR(16) NOT NULL,"
                    + " short_lived BOOLEAN NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL,"
                    + " last_used BIGINT NOT NULL, last_ip VARCHAR(64) NULL, user_agent VARCHAR(250) NULL,"
                    + " KEY (uuid), KEY (expires_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS panel_tokens (token_hash CHAR(64) NOT NULL PRIMARY KEY,"
                    + " uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, kind VARCHAR(16) NOT NULL,"
                    + " created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL, used_at BIGINT NULL, KEY (uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS panel_recovery_codes (uuid CHAR(36) NOT NULL, code_hash CHAR(64) NOT NULL,"
                    + " used_at BIGINT NULL, PRIMARY KEY (uuid, code_hash))" + TABLE,
            "CREATE TABLE IF NOT EXISTS panel_settings (name VARCHAR(64) NOT NULL PRIMARY KEY, value MEDIUMTEXT NULL,"
                    + " updated_at BIGINT NOT NULL)" + TABLE,

            // Applications, staff profiles, news.
            "CREATE TABLE IF NOT EXISTS staff_applications (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, role VARCHAR(40) NOT NULL, email VARCHAR(190) NULL,"
                    + " answers MEDIUMTEXT NOT NULL, status VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL,"
                    + " updated_at BIGINT NOT NULL, decided_by VARCHAR(64) NULL, decided_at BIGINT NULL,"
                    + " KEY (uuid, status), KEY (status, created_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS staff_application_notes (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " application_id BIGINT NOT NULL, author_uuid CHAR(36) NULL, author_name VARCHAR(64) NOT NULL,"
                    + " message TEXT NOT NULL, created_at BIGINT NOT NULL, KEY (application_id))" + TABLE,
            "CREATE TABLE IF NOT EXISTS staff_profiles (uuid CHAR(36) NOT NULL PRIMARY KEY, about VARCHAR(200) NOT NULL,"
                    + " favourite_server VARCHAR(64) NULL, team_since BIGINT NULL, updated_at BIGINT NOT NULL)" + TABLE,
            "CREATE TABLE IF NOT EXISTS news_posts (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " slug VARCHAR(80) NOT NULL, title VARCHAR(120) NOT NULL, kind VARCHAR(16) NOT NULL, body TEXT NOT NULL,"
                    + " image VARCHAR(300) NULL, author_uuid CHAR(36) NULL, author_name VARCHAR(64) NOT NULL,"
                    + " published_at BIGINT NULL, created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL,"
                    + " updated_by VARCHAR(64) NULL, KEY (slug), KEY (published_at))" + TABLE,

            // Store, votes, game wins and the rewards they run.
            "CREATE TABLE IF NOT EXISTS store_products (id VARCHAR(40) NOT NULL PRIMARY KEY, name VARCHAR(80) NOT NULL,"
                    + " category VARCHAR(16) NOT NULL, price_cents INT NOT NULL, summary VARCHAR(300) NULL, gives TEXT NULL,"
                    + " actions TEXT NULL, active BOOLEAN NOT NULL, position INT NOT NULL,"
                    + " created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL, updated_by VARCHAR(64) NULL)" + TABLE,
            "CREATE TABLE IF NOT EXISTS store_orders (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " token CHAR(32) NOT NULL, product_id VARCHAR(40) NOT NULL, product_name VARCHAR(80) NOT NULL,"
                    + " actions TEXT NULL, uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, amount_cents INT NOT NULL,"
                    + " currency CHAR(3) NOT NULL, mode VARCHAR(4) NOT NULL, status VARCHAR(16) NOT NULL,"
                    + " stripe_session VARCHAR(255) NULL, payment_intent VARCHAR(255) NULL, email VARCHAR(190) NULL,"
                    + " log MEDIUMTEXT NULL, done VARCHAR(64) NULL, created_at BIGINT NOT NULL, paid_at BIGINT NULL,"
                    + " delivered_at BIGINT NULL, refunded_at BIGINT NULL, UNIQUE KEY (token), KEY (payment_intent),"
                    + " KEY (status))" + TABLE,
            "CREATE TABLE IF NOT EXISTS store_deliveries (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " order_id BIGINT NOT NULL, action INT NOT NULL, server VARCHAR(64) NOT NULL, uuid CHAR(36) NOT NULL,"
                    + " command VARCHAR(400) NOT NULL, status VARCHAR(16) NOT NULL, tries INT NOT NULL DEFAULT 0,"
                    + " sent_at BIGINT NULL, result VARCHAR(255) NULL, created_at BIGINT NOT NULL, done_at BIGINT NULL,"
                    + " UNIQUE KEY (order_id, action), KEY (server, status), KEY (uuid))" + TABLE,
            "CREATE TABLE IF NOT EXISTS votes (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, uuid CHAR(36) NULL,"
                    + " name VARCHAR(64) NOT NULL, site VARCHAR(64) NOT NULL, server VARCHAR(64) NULL,"
                    + " created_at BIGINT NOT NULL, KEY (created_at))" + TABLE,
            "CREATE TABLE IF NOT EXISTS game_wins (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " game VARCHAR(32) NOT NULL, label VARCHAR(40) NULL, uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL,"
                    + " server VARCHAR(64) NOT NULL, money INT NOT NULL, created_at BIGINT NOT NULL)" + TABLE,
            "CREATE TABLE IF NOT EXISTS reward_runs (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " win_id BIGINT NOT NULL, uuid CHAR(36) NOT NULL, name VARCHAR(64) NOT NULL, server VARCHAR(64) NOT NULL,"
                    + " command TEXT NOT NULL, note VARCHAR(255) NULL, status VARCHAR(16) NOT NULL,"
                    + " tries INT NOT NULL DEFAULT 0, sent_at BIGINT NULL, result VARCHAR(255) NULL,"
                    + " created_at BIGINT NOT NULL, done_at BIGINT NULL, KEY (server, status))" + TABLE));

    /**
     * Reports each step applied and the case of a schema newer than STEPS.
     */
    private final Logger logger;

    public Migrator(Logger logger) {
        this.logger = logger;
    }

    /** Runs the steps not yet done and returns the schema version now in place. */
    public int migrate(Connection c) throws SQLException {
        // One Statement runs the DDL of every step and is closed when migrate() returns or throws;
        // the version bookkeeping goes through Sql on the same connection instead.
        try (Statement st = c.createStatement()) {
            // Created before anything is read, so a brand-new database has a table for the MAX
            // query below; IF NOT EXISTS makes this a no-op on every later start. The version
            // primary key lets each step number be recorded at most once.
            st.execute("CREATE TABLE IF NOT EXISTS schema_version (version INT NOT NULL PRIMARY KEY,"
                    + " applied_at BIGINT NOT NULL)" + TABLE);
            // MAX over an empty table is NULL, which COALESCE turns into 0, so a new database
            // starts at version 0 and runs every step. Sql.count reads the single row's first
            // column as a long, narrowed here to int. Example: with rows for versions 1 and 2
            // present, current is 2.
            int current = (int) Sql.count(c, "SELECT COALESCE(MAX(version), 0) FROM schema_version");
            // A database recorded by a build with more steps than STEPS holds is left untouched,
            // because this build cannot know what the extra steps changed; every step at or below
            // current is already applied in that case anyway.
            if (current > STEPS.size()) {
                logger.warn("The database schema is version {}, newer than this build knows ({}); leaving it as it is",
                        current, STEPS.size());
                // Returns the database's own version rather than STEPS.size(), so the caller can
                // see that the schema is ahead of this build.
                return current;
            }
            // Runs only the steps after current, in ascending order. Example: with three steps and
            // current 1, v takes 2 and then 3 and uses STEPS.get(1) and STEPS.get(2). Steps at or
            // below current are never run again, so a step already applied somewhere must not be
            // edited or reordered; a schema change goes into a new list appended at the end of
            // STEPS.
            for (int v = current + 1; v <= STEPS.size(); v++) {
                // A statement that throws ends migrate() before this step's version row is
                // written, so the next start retries the whole step from its first statement; that
                // is why each statement must tolerate running twice. In MariaDB each CREATE TABLE
                // commits implicitly, so tables made earlier in a failed step stay whatever the
                // connection's auto-commit mode.
                for (String sql : STEPS.get(v - 1)) st.execute(sql);
                // INSERT IGNORE: a second proxy on the same database may have finished this step too.
                Sql.update(c, "INSERT IGNORE INTO schema_version (version, applied_at) VALUES (?, ?)",
                        v, System.currentTimeMillis());
                // Logged once per step, after its version row is written.
                logger.info("Database schema updated to version {}", v);
            }
            // Reached when every step up to the end of STEPS is in place, whether just run or
            // already recorded, so the result equals the list size; when nothing was due the loop
            // body never runs and the same value comes back.
            return STEPS.size();
        }
    }
}
