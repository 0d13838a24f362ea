/*
 * Keeps player balances, homes, nicknames, single key-value meta entries and per-kit cooldown and
 * ownership records in one SQLite database, and acts as the Ledger's Backing, so each balance
 * change is written as the Ledger makes it. The constructor opens the connection, sets the journal
 * options and creates any missing tables, so every other method depends on it having succeeded;
 * close ends the connection. Each read builds a fresh map or value from a query, and each SQL
 * failure is rethrown as an IllegalStateException carrying the SQLException. pack and unpack turn
 * a Spot into one semicolon-separated line and back.
 */
package tech.quavonex.core.companion.paper.ess;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One SQLite file for the balances, homes, nicknames, small meta values and kit records.
 *
 * <p>Every method is {@code synchronized} on the one connection. The journal runs in WAL mode with
 * {@code synchronous=FULL}, and every mutation is written on its own.
 */
final class Store implements Ledger.Backing, AutoCloseable {

    /** A home as plain numbers, without Bukkit types. */
    record Spot(String world, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * The one connection behind every statement; because the methods that use it synchronize on
     * this Store, no two statements run on it at the same time.
     */
    private final Connection db;

    Store(File file) throws SQLException {
        // Load the driver by hand so that DriverManager knows it.
        try {
            // When the driver class is absent, the constructor fails here with an SQLException,
            // before any connection is tried.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("This server has no SQLite driver", e);
        }
        // The absolute path keeps the URL independent of the server's working directory; SQLite
        // creates the file when it does not exist yet.
        this.db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement s = db.createStatement()) {
            // JDBC auto-commit makes each executeUpdate its own transaction, so with
            // synchronous=FULL each single write is synced to disk as part of that call.
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            // IF NOT EXISTS lets the constructor run against an existing file; tables already
            // there keep their rows and their columns as they are.
            s.execute("CREATE TABLE IF NOT EXISTS accounts"
                    + " (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, cents INTEGER NOT NULL)");
            // The (uuid, name) key allows one home per name per player, which is what lets setHome
            // overwrite a home by reusing its name.
            s.execute("CREATE TABLE IF NOT EXISTS homes"
                    + " (uuid TEXT NOT NULL, name TEXT NOT NULL, world TEXT NOT NULL,"
                    + " x REAL NOT NULL, y REAL NOT NULL, z REAL NOT NULL,"
                    + " yaw REAL NOT NULL, pitch REAL NOT NULL, PRIMARY KEY (uuid, name))");
            s.execute("CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS nicks (uuid TEXT PRIMARY KEY, nick TEXT NOT NULL)");
            // One row per player and kit, so only the latest use time of each kit is kept.
            s.execute("CREATE TABLE IF NOT EXISTS kit_use"
                    + " (uuid TEXT NOT NULL, kit TEXT NOT NULL, used_at INTEGER NOT NULL,"
                    + " PRIMARY KEY (uuid, kit))");
            // A row here means the player owns the kit; the time is kept only as the value, and a
            // positive one at that.
            s.execute("CREATE TABLE IF NOT EXISTS kit_access"
                    + " (uuid TEXT NOT NULL, kit TEXT NOT NULL, bought_at INTEGER NOT NULL,"
                    + " PRIMARY KEY (uuid, kit))");
        }
    }

    @Override
    public synchronized Map<UUID, Ledger.Account> loadAccounts() {
        Map<UUID, Ledger.Account> out = new HashMap<>();
        try (Statement s = db.createStatement();
             ResultSet rs = s.executeQuery("SELECT uuid, name, cents FROM accounts")) {
            while (rs.next()) {
                // The uuid primary key means each player appears once, so no entry in the map
                // replaces another.
                out.put(UUID.fromString(rs.getString(1)),
                        new Ledger.Account(rs.getString(2), rs.getLong(3)));
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the balances", e);
        }
    }

    /** Writes one account at once. */
    @Override
    public synchronized void saveAccount(UUID player, Ledger.Account account) {
        // An upsert: a new player gets a row, and an existing one has name and cents changed in
        // place on the same row.
        try (PreparedStatement p = db.prepareStatement(
                "INSERT INTO accounts (uuid, name, cents) VALUES (?,?,?)"
                        + " ON CONFLICT(uuid) DO UPDATE SET name = excluded.name,"
                        + " cents = excluded.cents")) {
            p.setString(1, player.toString());
            p.setString(2, account.name());
            p.setLong(3, account.cents());
            p.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save a balance", e);
        }
    }

    synchronized Map<String, Spot> homes(UUID player) {
        // A TreeMap returns the homes sorted by name in String order, which is case-sensitive:
        // "Base" comes before "bed".
        Map<String, Spot> out = new TreeMap<>();
        try (PreparedStatement p = db.prepareStatement(
                "SELECT name, world, x, y, z, yaw, pitch FROM homes WHERE uuid = ?")) {
            p.setString(1, player.toString());
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getString(1), new Spot(rs.getString(2), rs.getDouble(3),
                            rs.getDouble(4), rs.getDouble(5), rs.getFloat(6), rs.getFloat(7)));
                }
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the homes", e);
        }
    }

    synchronized void setHome(UUID player, String name, Spot at) {
        // INSERT OR REPLACE removes any row with the same uuid and name first, so saving an
        // existing home's name moves that home.
        try (PreparedStatement p = db.prepareStatement(
                "INSERT OR REPLACE INTO homes (uuid, name, world, x, y, z, yaw, pitch)"
                        + " VALUES (?,?,?,?,?,?,?,?)")) {
            p.setString(1, player.toString());
            p.setString(2, name);
            p.setString(3, at.world());
            p.setDouble(4, at.x());
            p.setDouble(5, at.y());
            p.setDouble(6, at.z());
            p.setFloat(7, at.yaw());
            p.setFloat(8, at.pitch());
            p.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save a home", e);
        }
    }

    synchronized boolean delHome(UUID player, String name) {
        try (PreparedStatement p = db.prepareStatement("DELETE FROM homes WHERE uuid = ? AND name = ?")) {
            p.setString(1, player.toString());
            p.setString(2, name);
            // The count of deleted rows is 0 when the player has no home by that exact name, so
            // the caller learns whether anything was removed.
            return p.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete a home", e);
        }
    }

    /**
     * Single values by key that need no table of their own.
     */
    synchronized String meta(String key) {
        try (PreparedStatement p = db.prepareStatement("SELECT v FROM meta WHERE k = ?")) {
            p.setString(1, key);
            try (ResultSet rs = p.executeQuery()) {
                // v is NOT NULL, so a null return always means the key has no row.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read " + key, e);
        }
    }

    /**
     * A null value breaks the NOT NULL rule on v and comes back as an IllegalStateException.
     */
    synchronized void meta(String key, String value) {
        try (PreparedStatement p =
                 db.prepareStatement("INSERT OR REPLACE INTO meta (k, v) VALUES (?,?)")) {
            p.setString(1, key);
            p.setString(2, value);
            p.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save " + key, e);
        }
    }

    synchronized Map<UUID, String> nicks() {
        Map<UUID, String> out = new HashMap<>();
        try (Statement s = db.createStatement();
             ResultSet rs = s.executeQuery("SELECT uuid, nick FROM nicks")) {
            while (rs.next()) {
                out.put(UUID.fromString(rs.getString(1)), rs.getString(2));
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the nicknames", e);
        }
    }

    /** Writes a nickname, or deletes it when {@code null}. */
    synchronized void nick(UUID player, String nick) {
        // The statement is chosen before binding: the delete has only the uuid placeholder, so the
        // nick is bound only for the insert.
        try (PreparedStatement p = db.prepareStatement(nick == null
                ? "DELETE FROM nicks WHERE uuid = ?"
                : "INSERT OR REPLACE INTO nicks (uuid, nick) VALUES (?,?)")) {
            p.setString(1, player.toString());
            if (nick != null) {
                p.setString(2, nick);
            }
            p.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save a nickname", e);
        }
    }

    // Kit state: two tables, so that the cooldown and ownership of a kit are kept apart.

    /** Time a kit was last used, {@code 0} when the player has not used it. */
    synchronized long kitUsed(UUID player, String kit) {
        // 0 can stand for "never used" because the write side only stores positive times.
        return stamp("SELECT used_at FROM kit_use WHERE uuid = ? AND kit = ?", player, kit);
    }

    /** Writes the time of use, or deletes it when not positive. */
    synchronized void kitUsed(UUID player, String kit, long whenMillis) {
        // A time of 0 or less deletes the row, so kitUsed(player, kit, 0) clears the cooldown
        // record and the next read gives 0.
        write(whenMillis > 0
                        ? "INSERT OR REPLACE INTO kit_use (uuid, kit, used_at) VALUES (?,?,?)"
                        : "DELETE FROM kit_use WHERE uuid = ? AND kit = ?",
                player, kit, whenMillis);
    }

    synchronized boolean kitAccess(UUID player, String kit) {
        // Only positive times are ever stored, so a result above 0 simply means a row exists.
        return stamp("SELECT bought_at FROM kit_access WHERE uuid = ? AND kit = ?", player, kit) > 0;
    }

    /** Grants access to one kit, or revokes it when the time is not positive. */
    synchronized void kitAccess(UUID player, String kit, long whenMillis) {
        write(whenMillis > 0
                        ? "INSERT OR REPLACE INTO kit_access (uuid, kit, bought_at) VALUES (?,?,?)"
                        : "DELETE FROM kit_access WHERE uuid = ? AND kit = ?",
                player, kit, whenMillis);
    }

    /**
     * Shared by both kit tables: the SQL must take uuid then kit as its parameters and select one
     * integer column, and a missing row gives 0.
     */
    private long stamp(String sql, UUID player, String kit) {
        try (PreparedStatement p = db.prepareStatement(sql)) {
            p.setString(1, player.toString());
            p.setString(2, kit);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read a kit record", e);
        }
    }

    private void write(String sql, UUID player, String kit, long whenMillis) {
        try (PreparedStatement p = db.prepareStatement(sql)) {
            p.setString(1, player.toString());
            p.setString(2, kit);
            // The delete form has only two placeholders, so the time is bound only for the insert
            // form.
            if (whenMillis > 0) {
                p.setLong(3, whenMillis);
            }
            p.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save a kit record", e);
        }
    }

    /** A spot as one line of text: {@code world;x;y;z;yaw;pitch}. */
    static String pack(Spot s) {
        // Spot("world", 1.5, 64.0, -3.25, 90.0f, 0.0f) becomes "world;1.5;64.0;-3.25;90.0;0.0";
        // Double and Float text reads back to the same values.
        return s.world() + ';' + s.x() + ';' + s.y() + ';' + s.z() + ';'
                + s.yaw() + ';' + s.pitch();
    }

    static Spot unpack(String text) {
        if (text == null) {
            return null;
        }
        // split drops trailing empty parts, so "world;1;2;3" or a text with a sixth field left
        // empty gives fewer than six parts and null.
        String[] p = text.split(";");
        if (p.length != 6) {
            return null;
        }
        try {
            // A malformed number gives null instead of an exception, so callers of unpack must
            // handle null for both bad and absent text.
            return new Spot(p[0], Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public synchronized void close() {
        try {
            // Closing is the last call; any method run after it fails on the closed connection
            // with an IllegalStateException.
            db.close();
        } catch (SQLException ignored) {
            // Nothing is lost here; every mutation has been saved on its own.
        }
    }
}
