/*
 * Turns one punishments-table row into an immutable record. COLUMNS and MAPPER work as a pair: the
 * mapper reads columns by position in the order COLUMNS lists them. inForce and permanent derive
 * status from active and expiresAt.
 */
package tech.quavonex.core.module.punish;

import tech.quavonex.core.db.Sql;

/** One row of the punishments table. */
public record Punishment(long id, Punishment.Type type, String targetUuid, String targetName, String targetIp,
                         boolean ipBased, String reason, String staffUuid, String staffName, String server,
                         long createdAt, Long expiresAt, boolean active, boolean silent,
                         String removedByName, Long removedAt, String removedReason) {

    public enum Type { BAN, MUTE, WARN, KICK }

    /**
     * This order fixes the positions MAPPER reads, so inserting or reordering a column shifts
     * every later index.
     */
    public static final String COLUMNS = "id, type, target_uuid, target_name, target_ip, ip_based, reason,"
        + " staff_uuid, staff_name, server, created_at, expires_at, active, silent, removed_by_name,"
        + " removed_at, removed_reason";

    /**
     * Type.valueOf throws if the stored type text isn't exactly one of the four constants. The two
     * nullable timestamps are read by name, so SQL NULL becomes null rather than 0.
     */
    public static final Sql.RowMapper<Punishment> MAPPER = rs -> new Punishment(rs.getLong(1), Type.valueOf(rs.getString(2)),
        rs.getString(3), rs.getString(4), rs.getString(5), rs.getBoolean(6), rs.getString(7),
        rs.getString(8), rs.getString(9), rs.getString(10), rs.getLong(11), Sql.nullableLong(rs, "expires_at"),
        rs.getBoolean(13), rs.getBoolean(14), rs.getString(15), Sql.nullableLong(rs, "removed_at"), rs.getString(17));

    /** True while this punishment still constrains the target - live plus not past its expiry. */
    public boolean inForce() {
        // An expiry equal to now already counts as lapsed: expiresAt 1000 at time 1000 is not in
        // force.
        return active && (expiresAt == null || expiresAt > System.currentTimeMillis());
    }

    /**
     * Looks only at expiresAt, so a lifted punishment with no expiry still reports permanent.
     */
    public boolean permanent() { return expiresAt == null; }
}
