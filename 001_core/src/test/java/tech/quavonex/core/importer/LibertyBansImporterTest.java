/*
 * Runs LibertyBansImporter against the test database, with LibertyBans tables created and filled
 * in setUp. Six punishments cover each type, a timed mute, inactive rows, an address victim and an
 * address-plus-player victim, plus a name history. One test walks through a dry run, a real
 * import, a repeated import and a run with a missing table. It reads results through Summary
 * counts and through punishments rows joined with imported. dropAll runs before and after,
 * removing only the rows whose imported source is libertybans and the three LibertyBans tables.
 */
package tech.quavonex.core.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Migrator;
import tech.quavonex.core.db.Sql;

/** The import against the test database, with LibertyBans tables filled here. */
class LibertyBansImporterTest {

    private static final Logger LOG = LoggerFactory.getLogger("test");
    private static final UUID ALICE = UUID.fromString("6a1f0c3e-0000-4000-8000-00000000a11c");
    private static final UUID BOB = UUID.fromString("6a1f0c3e-0000-4000-8000-000000000b0b");
    private static final UUID CAROL = UUID.fromString("6a1f0c3e-0000-4000-8000-00000000ca01");
    private static final UUID STEVE = UUID.fromString("6a1f0c3e-0000-4000-8000-0000000057e0");
    /**
     * The operator of ids 1 and 5; the expected rows show it as staff name Console with no
     * staff_uuid.
     */
    private static final byte[] CONSOLE = new byte[16];
    /**
     * In seconds, like the start and end values below; the import is expected to write
     * milliseconds, so rows are checked against these times 1000.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private static Database db;
    private static LibertyBansImporter importer;

    @BeforeAll
    static void setUp() throws Exception {
        db = new Database(new Database.Settings(env("HOST", "127.0.0.1"), Integer.parseInt(env("PORT", "3306")),
                env("NAME", "quavonex_test"), env("USER", "quavonex"), env("PASSWORD", "quavonex"), 2), LOG);
        try (Connection c = db.connection()) {
            // Migrates first so that punishments and imported exist for dropAll and the import.
            new Migrator(LOG).migrate(c);
            dropAll(c);
            Sql.update(c, "CREATE TABLE libertybans_punishments (id BIGINT PRIMARY KEY, type TINYINT NOT NULL,"
                    + " victim_type TINYINT NOT NULL, victim_uuid BINARY(16) NULL, victim_address VARBINARY(16) NULL,"
                    + " operator BINARY(16) NOT NULL, reason VARCHAR(256) NOT NULL, scope VARCHAR(32) NOT NULL,"
                    + " `start` BIGINT NOT NULL, `end` BIGINT NOT NULL)");
            Sql.update(c, "CREATE TABLE libertybans_active (id BIGINT PRIMARY KEY)");
            Sql.update(c, "CREATE TABLE libertybans_names (uuid BINARY(16) NOT NULL, name VARCHAR(16) NOT NULL,"
                    + " updated BIGINT NOT NULL)");
            // Arguments are id, type, victim type, victim uuid, address, operator, reason, start
            // and end; an end of 0 is expected to come out as no expiry.
            punishment(c, 1, 0, 0, bytes(ALICE), null, CONSOLE, "Hacking", NOW - 500, 0);
            // The only row with a real end: a mute expiring a day after NOW.
            punishment(c, 2, 1, 0, bytes(BOB), null, bytes(STEVE), "Spam", NOW - 400, NOW + 86_400);
            punishment(c, 3, 2, 0, bytes(BOB), null, bytes(STEVE), "Rude", NOW - 300, 0);
            punishment(c, 4, 3, 0, bytes(ALICE), null, bytes(STEVE), "Go", NOW - 200, 0);
            // Victim type 1 has only an address; the expected row uses the address as target_name,
            // with ip_based true.
            punishment(c, 5, 0, 1, null, InetAddress.getByName("198.51.100.23").getAddress(), CONSOLE, "Alts", NOW - 100, 0);
            // Victim type 2 carries both a player and an address and is expected as a ban on that
            // player, with target_ip set and ip_based true.
            punishment(c, 6, 0, 2, bytes(CAROL), InetAddress.getByName("2001:db8::1").getAddress(), bytes(STEVE), "Bots", NOW - 50, 0);
            // Ids 3 and 4 are left out, so only they are expected with active false.
            for (long id : new long[]{1, 2, 5, 6}) Sql.update(c, "INSERT INTO libertybans_active (id) VALUES (?)", id);
            name(c, ALICE, "OldAlice", NOW - 9000);
            // The newer of the two names must win, so the imported rows name the player Alice and
            // not OldAlice.
            name(c, ALICE, "Alice", NOW - 10);
            name(c, BOB, "Bob", NOW);
            name(c, CAROL, "Carol", NOW);
            name(c, STEVE, "Steve", NOW);
        }
        // QuavonexCore is built without its first constructor argument, and its private database
        // field is set by reflection so the importer reads the test Database.
        QuavonexCore core = new QuavonexCore(null, LOG, Files.createTempDirectory("lbimport"));
        Field field = QuavonexCore.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(core, db);
        importer = new LibertyBansImporter(core);
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Connection c = db.connection()) {
            dropAll(c);
        }
        db.close();
    }

    @Test
    void dryRunThenImportThenRepeat() throws Exception {
        // get waits for the run. The dry run reads 6: bans 3 (ids 1, 5, 6), one each of mute, warn
        // and kick, active 4, ipVictims 2, nothing written and nothing already imported.
        LibertyBansImporter.Summary dry = importer.run(true).get();
        assertNull(dry.error());
        assertEquals(List.of(6, 3, 1, 1, 1, 4, 2, 0, 0), counts(dry));
        assertEquals(5, dry.samples().size());
        assertTrue(dry.samples().getFirst().contains("BAN Alice by Console"), dry.samples().getFirst());
        // A dry run must write no rows.
        assertEquals(0, imported().size());

        LibertyBansImporter.Summary real = importer.run(false).get();
        assertNull(real.error());
        // The real run writes all 6.
        assertEquals(List.of(6, 3, 1, 1, 1, 4, 2, 6, 0), counts(real));
        List<String> rows = imported();
        // Each line is columns 1 to 10 of imported(). expires_at is end times 1000, and active is
        // true only for ids listed in libertybans_active.
        assertEquals(List.of(
                "BAN " + ALICE + " Alice null false Hacking null Console null true",
                "MUTE " + BOB + " Bob null false Spam " + STEVE + " Steve " + (NOW + 86_400) * 1000 + " true",
                "WARN " + BOB + " Bob null false Rude " + STEVE + " Steve null false",
                "KICK " + ALICE + " Alice null false Go " + STEVE + " Steve null false",
                "BAN 00000000-0000-0000-0000-000000000000 198.51.100.23 198.51.100.23 true Alts null Console null true",
                "BAN " + CAROL + " Carol 2001:db8:0:0:0:0:0:1 true Bots " + STEVE + " Steve null true"), rows);

        LibertyBansImporter.Summary again = importer.run(false).get();
        assertNull(again.error());
        // The repeat writes 0, counts all 6 as already imported, has no samples and leaves the
        // rows as they were.
        assertEquals(List.of(6, 3, 1, 1, 1, 4, 2, 0, 6), counts(again));
        assertTrue(again.samples().isEmpty());
        assertEquals(rows, imported());

        try (Connection c = db.connection()) {
            Sql.update(c, "DROP TABLE libertybans_active");
        }
        // With a table gone, the run must finish with an error naming that table rather than fail
        // in get.
        LibertyBansImporter.Summary missing = importer.run(false).get();
        assertNotNull(missing.error());
        assertTrue(missing.error().contains("libertybans_active"), missing.error());
    }

    private static List<Integer> counts(LibertyBansImporter.Summary s) {
        return List.of(s.read(), s.bans(), s.mutes(), s.warns(), s.kicks(), s.active(), s.ipVictims(),
                s.written(), s.alreadyImported());
    }

    /** Our punishments rows made by the import, in LibertyBans id order, one line each. */
    private static List<String> imported() throws Exception {
        try (Connection c = db.connection()) {
            return Sql.query(c, "SELECT p.type, p.target_uuid, p.target_name, p.target_ip, p.ip_based, p.reason,"
                    + " p.staff_uuid, p.staff_name, p.expires_at, p.active, p.created_at, i.source_id"
                    + " FROM imported i JOIN punishments p ON p.id = i.punishment_id"
                    + " WHERE i.source = 'libertybans' ORDER BY i.source_id", rs -> {
                // Maps each source id back to its start offset: created_at divided by 1000 must
                // equal NOW minus that offset, so created_at is start in milliseconds.
                assertEquals(NOW - Map.of(1L, 500, 2L, 400, 3L, 300, 4L, 200, 5L, 100, 6L, 50).get(rs.getLong(12)),
                        rs.getLong(11) / 1000);
                StringBuilder b = new StringBuilder();
                // Columns 5 and 10, ip_based and active, are read as booleans and the rest as
                // strings, where a SQL NULL appends "null".
                for (int i = 1; i <= 10; i++) b.append(i == 1 ? "" : " ").append(i == 5 || i == 10 ? rs.getBoolean(i) : rs.getString(i));
                return b.toString();
            });
        }
    }

    private static void dropAll(Connection c) throws Exception {
        // Runs before the DELETE from imported, because it finds the punishment ids through those
        // rows.
        Sql.update(c, "DELETE FROM punishments WHERE id IN (SELECT punishment_id FROM imported WHERE source = 'libertybans')");
        Sql.update(c, "DELETE FROM imported WHERE source = 'libertybans'");
        Sql.update(c, "DROP TABLE IF EXISTS libertybans_punishments, libertybans_active, libertybans_names");
    }

    private static void punishment(Connection c, long id, int type, int victimType, byte[] victim, byte[] address,
                                   byte[] operator, String reason, long start, long end) throws Exception {
        // scope is always '*'; the columns follow the CREATE TABLE order, so the arguments must
        // stay in that order.
        Sql.update(c, "INSERT INTO libertybans_punishments VALUES (?, ?, ?, ?, ?, ?, ?, '*', ?, ?)",
                id, type, victimType, victim, address, operator, reason, start, end);
    }

    private static void name(Connection c, UUID uuid, String name, long updated) throws Exception {
        Sql.update(c, "INSERT INTO libertybans_names (uuid, name, updated) VALUES (?, ?, ?)", bytes(uuid), name, updated);
    }

    private static byte[] bytes(UUID uuid) {
        // Sixteen bytes, most significant half first, for the BINARY(16) uuid columns.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static String env(String key, String def) {
        String v = System.getenv("QUAVONEX_DB_" + key);
        // A blank variable counts as unset, so the default applies.
        return v == null || v.isBlank() ? def : v;
    }
}
