/*
 * Reads every LibertyBans punishment in the same database in one pass and writes the ones not yet
 * imported into punishments; a dry run only counts them and builds preview lines. run() hands
 * importAll() to the database executor. importAll() checks that the three source tables exist,
 * loads names, active ids, already imported ids and all punishment rows into memory, then calls
 * write() for each new row inside one transaction. write() resolves the target, address, staff and
 * times, adds a sample line and inserts the punishment with its imported marker.
 */
package tech.quavonex.core.importer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.punish.Punishment;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.util.Durations;
import tech.quavonex.core.util.Times;

/**
 * {@code /shottycore import libertybans}: copies the punishments LibertyBans keeps in this same
 * MariaDB database (when it is set to use it, with its {@code libertybans_} table prefix) into our
 * {@code punishments} table, the way PunishmentsModule writes its own.
 *
 * <p>Tables and columns read:
 * <ul>
 * <li>{@code libertybans_punishments}: {@code id} BIGINT; {@code type} (0 ban, 1 mute, 2 warn,
 * 3 kick); {@code victim_type} (0 player, 1 address, 2 player and address); {@code victim_uuid}
 * BINARY(16); {@code victim_address} VARBINARY(16) (4 bytes IPv4, 16 bytes IPv6);
 * {@code operator} BINARY(16), all zero for the console; {@code reason}; {@code start} and
 * {@code end} in epoch seconds, end 0 = permanent. Its {@code scope} is not read: ours are
 * network-wide.</li>
 * <li>{@code libertybans_active}: {@code id}, one row per punishment still in force.</li>
 * <li>{@code libertybans_names}: {@code uuid} BINARY(16), {@code name}, {@code updated} (epoch
 * seconds); the latest name of a UUID wins.</li>
 * </ul>
 * An address-only victim is put on the player our {@code players} table last saw on that address,
 * or on the all-zero UUID named by the address. Each imported punishment gets a row in
 * {@code imported} (source 'libertybans', its id), so a second run writes nothing again.
 */
public final class LibertyBansImporter {

    private static final String SOURCE = "libertybans";
    private static final List<String> TABLES =
            List.of("libertybans_punishments", "libertybans_active", "libertybans_names");
    private static final Punishment.Type[] TYPES =
            {Punishment.Type.BAN, Punishment.Type.MUTE, Punishment.Type.WARN, Punishment.Type.KICK};
    private static final UUID NIL = new UUID(0, 0);
    private static final int SAMPLES = 5;

    /** What a run read and wrote; {@code error} is null on success. */
    public record Summary(String error, int read, int bans, int mutes, int warns, int kicks,
                          int active, int ipVictims, List<String> samples, int written,
                          int alreadyImported) {
        static Summary failed(String error) {
            return new Summary(error, 0, 0, 0, 0, 0, 0, 0, List.of(), 0, 0);
        }
    }

    private record Row(long id, int type, int victimType, byte[] victimUuid, byte[] victimAddress,
                       byte[] operator, String reason, long start, long end) {}

    private final QuavonexCore core;

    public LibertyBansImporter(QuavonexCore core) {
        this.core = core;
    }

    /** Runs on the database executor; the future always completes normally. */
    public CompletableFuture<Summary> run(boolean dryRun) {
        // Failures arrive here wrapped; the loop unwraps to the innermost cause so the logged and
        // returned message is the original one, and some exceptions have no message, hence the
        // toString fallback.
        return core.database().async(c -> importAll(c, dryRun)).exceptionally(e -> {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            core.logger().error("LibertyBans import failed", cause);
            return Summary.failed(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        });
    }

    private Summary importAll(Connection c, boolean dryRun) throws SQLException {
        List<String> missing = new ArrayList<>();
        for (String table : TABLES) {
            // Matches exact table names in the current schema only, so tables with another prefix
            // or in another database count as missing.
            if (Sql.count(c, "SELECT COUNT(*) FROM information_schema.tables"
                    + " WHERE table_schema = DATABASE() AND table_name = ?", table) == 0) {
                missing.add(table);
            }
        }
        if (!missing.isEmpty()) {
            return Summary.failed("No LibertyBans tables in this database (missing "
                    + String.join(", ", missing) + ") - LibertyBans must use this MariaDB database"
                    + " with the table prefix libertybans_");
        }

        Map<UUID, String> names = new HashMap<>();
        // Rows come oldest first by updated and each put overwrites the earlier entry, so the map
        // ends with the newest name for each UUID; the list query() returns is discarded.
        Sql.query(c, "SELECT uuid, name FROM libertybans_names ORDER BY updated",
                rs -> names.put(uuid(rs.getBytes(1)), rs.getString(2)));
        Set<Long> active = new HashSet<>(Sql.query(c, "SELECT id FROM libertybans_active", rs -> rs.getLong(1)));
        // Ids that have a marker row from an earlier run; those rows are counted as already
        // imported and skipped.
        Set<Long> done = new HashSet<>(Sql.query(c,
                "SELECT source_id FROM imported WHERE source = ?", rs -> rs.getLong(1), SOURCE));
        List<Row> rows = Sql.query(c, "SELECT id, type, victim_type, victim_uuid, victim_address, operator,"
                        + " reason, `start`, `end` FROM libertybans_punishments ORDER BY id",
                rs -> new Row(rs.getLong(1), rs.getInt(2), rs.getInt(3), rs.getBytes(4), rs.getBytes(5),
                        rs.getBytes(6), rs.getString(7), rs.getLong(8), rs.getLong(9)));

        int[] byType = new int[TYPES.length];
        int inForce = 0;
        int ipVictims = 0;
        int written = 0;
        int already = 0;
        List<String> samples = new ArrayList<>();
        // A real run puts every insert into one transaction, so a failure part-way leaves neither
        // punishments nor marker rows behind; a dry run only reads and leaves auto-commit alone.
        if (!dryRun) c.setAutoCommit(false);
        try {
            for (Row row : rows) {
                // The numeric type indexes TYPES and byType directly, which relies on type being 0
                // to 3 as the class comment lists.
                Punishment.Type type = TYPES[row.type()];
                byType[row.type()]++;
                boolean isActive = active.contains(row.id());
                if (isActive) inForce++;
                if (row.victimType() != 0) ipVictims++;
                // The totals above are counted before this check, so the read, type and active
                // figures describe the whole source table, not just the new rows.
                if (done.contains(row.id())) {
                    already++;
                    continue;
                }
                written += write(c, row, type, isActive, names, samples, dryRun);
            }
            if (!dryRun) c.commit();
        } catch (SQLException | RuntimeException e) {
            // Rolls back everything this run wrote, then rethrows so run() reports the failure;
            // RuntimeException is caught too because address() can throw IllegalArgumentException.
            if (!dryRun) c.rollback();
            throw e;
        } finally {
            if (!dryRun) c.setAutoCommit(true);
        }
        return new Summary(null, rows.size(), byType[0], byType[1], byType[2], byType[3], inForce,
                ipVictims, samples, written, already);
    }

    /** Writes one punishment (unless dry) and returns the rows written, 0 or 1. */
    private int write(Connection c, Row row, Punishment.Type type, boolean isActive, Map<UUID, String> names,
                      List<String> samples, boolean dryRun) throws SQLException {
        String ip = row.victimAddress() == null ? null : address(row.victimAddress());
        UUID target;
        String targetName;
        if (row.victimType() == 1) {
            // Address only: the player last seen on it, if we know one.
            String[] seen = Sql.one(c, "SELECT uuid, name FROM players WHERE last_ip = ? ORDER BY last_seen DESC LIMIT 1",
                    rs -> new String[]{rs.getString(1), rs.getString(2)}, ip).orElse(null);
            // With no player seen on the address, the punishment goes on NIL and the address text
            // serves as the name.
            target = seen == null ? NIL : UUID.fromString(seen[0]);
            targetName = seen == null ? ip : seen[1];
        } else {
            // Covers victim types 0 and 2; type 2 keeps the address from the row, while type 0
            // replaces it with our last known address for the player.
            target = uuid(row.victimUuid());
            targetName = nameOf(c, target, names);
            // A player-only punishment still records the player's last address, as ours do.
            if (row.victimType() == 0) {
                ip = Sql.one(c, "SELECT last_ip FROM players WHERE uuid = ?", rs -> rs.getString(1), target).orElse(null);
            }
        }
        UUID op = uuid(row.operator());
        // An operator equal to NIL is stored as the console, with no staff uuid and
        // Actor.CONSOLE's name.
        String staffUuid = op.equals(NIL) ? null : op.toString();
        String staffName = op.equals(NIL) ? Actor.CONSOLE.name() : nameOf(c, op, names);
        // Null or blank reasons take the configured default; longer ones are cut to 512 characters
        // to fit punishments.reason.
        String reason = row.reason() == null || row.reason().isBlank()
                ? core.config().string("punishments.default-reason", "No reason given")
                : row.reason().length() > 512 ? row.reason().substring(0, 512) : row.reason();
        // Seconds to milliseconds: a start of 120 becomes 120000.
        long created = row.start() * 1000;
        // Kicks never expire and an end of 0 means permanent; otherwise an end of 180 gives
        // 180000, a 60000 ms punishment for a start of 120.
        Long expires = type == Punishment.Type.KICK || row.end() == 0 ? null : row.end() * 1000;
        boolean ipBased = row.victimType() != 0;

        // Only the first SAMPLES new rows get a preview line, in dry and real runs alike, so a dry
        // run previews what a real one would write.
        if (samples.size() < SAMPLES) {
            samples.add("#" + row.id() + " " + type + " " + targetName + (ipBased ? " (IP " + ip + ")" : "")
                    + " by " + staffName + ", " + Times.date(created) + ", "
                    + (type == Punishment.Type.KICK ? "kick" : expires == null ? "permanent"
                    : Durations.format(expires - created)) + (isActive ? ", active" : "") + ": " + reason);
        }
        if (dryRun) return 0;
        // Sql.bind stores the type by enum name and target as UUID text; server is null since ours
        // are network-wide, silent is false, notified is true, and a kick is never stored as
        // active.
        long id = Sql.insert(c, """
                INSERT INTO punishments (type, target_uuid, target_name, target_ip, ip_based, reason,
                                         staff_uuid, staff_name, server, created_at, expires_at,
                                         active, silent, notified)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                type, target, targetName, ip, ipBased, reason, staffUuid, staffName, null, created, expires,
                isActive && type != Punishment.Type.KICK, false, true);
        // Links the LibertyBans id to our generated id; together with the done set, this marker
        // keeps a later run from importing the row again.
        Sql.update(c, "INSERT INTO imported (source, source_id, punishment_id) VALUES (?, ?, ?)",
                SOURCE, row.id(), id);
        return 1;
    }

    /** The name LibertyBans recorded, else the one our players table has, else the UUID. */
    private static String nameOf(Connection c, UUID uuid, Map<UUID, String> names) throws SQLException {
        String name = names.get(uuid);
        if (name != null) return name;
        return Sql.one(c, "SELECT name FROM players WHERE uuid = ?", rs -> rs.getString(1), uuid)
                .orElse(uuid.toString());
    }

    private static UUID uuid(byte[] bytes) {
        // Reads two big-endian longs, the first 8 bytes as the most significant half; a BINARY(16)
        // column supplies exactly 16 bytes.
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return new UUID(b.getLong(), b.getLong());
    }

    private static String address(byte[] bytes) {
        try {
            // Accepts 4 bytes as IPv4 and 16 as IPv6; any other length throws, and the rethrown
            // unchecked exception rolls back the whole run.
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address of " + bytes.length + " bytes", e);
        }
    }
}
