/*
 * Wraps the JDBC prepare, bind, execute and close sequence, so callers pass SQL with ?
 * placeholders and plain Java values. Each method prepares its own statement on the given
 * connection and closes it, and any result set, before returning. None of them commits, rolls back
 * or closes the connection, so transactions stay with the caller. A RowMapper turns rows into
 * objects and is called once per row while the cursor sits on it.
 */
package tech.quavonex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Small static helpers around JDBC. Every method binds its parameters the same way (see
 * {@link #bind}); the connection stays the caller's.
 */
public final class Sql {

    private Sql() {}

    @FunctionalInterface
    public interface RowMapper<T> {
        /**
         * Called with the cursor already on a row; it should only read columns, since moving the
         * cursor would make query() skip rows.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /** Every row mapped, in a mutable list that may hold nulls. */
    public static <T> List<T> query(Connection c, String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<T> out = new ArrayList<>();
                while (rs.next()) out.add(mapper.map(rs));
                return out;
            }
        }
    }

    /** The first row only; a null mapped value reads as empty. */
    public static <T> Optional<T> one(Connection c, String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Reads at most one row, so without ORDER BY which row comes first is up to the
                // database; a mapper returning null cannot be told apart from no row.
                return rs.next() ? Optional.ofNullable(mapper.map(rs)) : Optional.empty();
            }
        }
    }

    /** The number of rows changed. */
    public static int update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the generated id, or -1 when none came back. */
    public static long insert(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Only the first generated key is read, as a long from column 1.
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    /** The first column of the first row as a long, 0 when there is no row. */
    public static long count(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Suits single-value queries such as COUNT(*) or MAX; a NULL in that column also
                // reads as 0, since getLong returns 0 for NULL.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    public static Long nullableLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what separates a stored 0 from a missing
        // value.
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    /**
     * Binds values at 1..n: null as SQL NULL, a UUID as its text form, an enum by name, and
     * anything else as itself.
     */
    public static void bind(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            // JDBC parameter indexes start at 1, so values[0] binds to the first ?.
            int at = i + 1;
            if (v == null) ps.setNull(at, Types.NULL);
            else if (v instanceof UUID u) ps.setString(at, u.toString());
            else if (v instanceof Enum<?> e) ps.setString(at, e.name());
            else if (v instanceof Boolean b) ps.setBoolean(at, b);
            else if (v instanceof Integer n) ps.setInt(at, n);
            else if (v instanceof Long n) ps.setLong(at, n);
            else if (v instanceof String s) ps.setString(at, s);
            else ps.setObject(at, v);
        }
    }
}
