/*
 * Covers the player-data module on one network shared by every test, started with the VPN check
 * off. Tests join players from chosen IPs, then wait for rows in players, sessions, ip_history and
 * audit_log. They also check alt alerts, the staff look-up commands, the daily purge, and
 * permission-gated command and suggestion behaviour. Names get the RUN suffix and IPs a varying
 * octet so each run works with its own rows. Row writes happen on background tasks, so tests poll
 * with Rows.waitFor or Rows.await before asserting.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.playerdata.PlayerDataModule;

/** Player records, alts alert, retention clean-up and the staff look-up commands. */
class PlayerDataTest {
    /**
     * Shared by all tests, so each test filters by its own names and uuids and quits its players.
     */
    static TestNetwork net;
    /**
     * The nanoTime remainder in base 36. Example: 12345 gives "9ix".
     */
    static final String RUN = Long.toString(System.nanoTime() % 100000, 36);
    /**
     * The remainder 0 to 249 plus 1 gives 1 to 250 for a non-negative nanoTime, a valid address
     * octet.
     */
    static final int IP = (int) (System.nanoTime() % 250) + 1;

    @BeforeAll
    static void start() throws Exception {
        net = TestNetwork.start(Map.of("modules.vpn-check", false));
    }

    @AfterAll
    static void stop() throws Exception {
        // net stays null if start threw, so close is skipped then.
        if (net != null) net.close();
    }

    static String name(String base) {
        return base + RUN;
    }

    /**
     * Opens a connection per call and maps the first row, giving null when the query matches
     * nothing. Waits therefore compare against a literal, as in "lobby".equals(...).
     */
    static <T> T sql(Sql.RowMapper<T> read, String query, Object... params) throws Exception {
        try (var c = net.core.database().connection()) {
            return Sql.one(c, query, read, params).orElse(null);
        }
    }

    @Test
    void recordsIdentityIpsSessionsBrandAndPlaytime() throws Exception {
        // Bus events may arrive on other threads while the test reads the list, hence the
        // concurrent list.
        List<String> bus = new CopyOnWriteArrayList<>();
        // Only events carrying this test's player name are kept, since other tests' players share
        // the bus.
        net.core.bus().subscribe((type, data) -> {
            if (data.has("name") && data.get("name").getAsString().equals(name("Rec"))) bus.add(type);
        });
        StandInPlayer p = net.joinFrom(name("Rec"), "10.50." + IP + ".7");
        String id = p.getUniqueId().toString();
        // Each server's write is a task of its own; the lobby one must land before the survival one, on the
        // player and on the session, though the player reached lobby before the login's rows were written.
        Rows.waitFor(() -> "lobby".equals(sql(rs -> rs.getString(1), "SELECT last_server FROM players WHERE uuid = ?", id)));
        Rows.waitFor(() -> "lobby".equals(sql(rs -> rs.getString(1), "SELECT first_server FROM sessions WHERE uuid = ?", id)));
        p.createConnectionRequest(net.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        // The 30 ms on survival is the least playtime the assertion below accepts.
        Thread.sleep(30);
        p.quit().get();
        // left_at being set marks the quit's session write as done.
        Rows.waitFor(() -> sql(rs -> rs.getObject("left_at") != null, "SELECT left_at FROM sessions WHERE uuid = ?", id));
        // The brand and the server switch are written by tasks of their own, not before the quit's.
        Rows.await(net, 1, "SELECT 1 FROM players WHERE uuid = ? AND client_brand IS NOT NULL AND last_server = 'survival'", id);
        assertEquals(List.of(name("Rec"), "10.50." + IP + ".7", "vanilla", "survival"),
                sql(rs -> List.of(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)),
                        "SELECT name, last_ip, client_brand, last_server FROM players WHERE uuid = ?", id));
        assertTrue(sql(rs -> rs.getLong(1), "SELECT playtime_ms FROM players WHERE uuid = ?", id) >= 30);
        // The session keeps first_server as lobby, though the player ended on survival.
        assertEquals(List.of("10.50." + IP + ".7", "vanilla", "lobby"), sql(rs -> List.of(rs.getString(1), rs.getString(2), rs.getString(3)),
                "SELECT ip, client_brand, first_server FROM sessions WHERE uuid = ?", id));
        assertEquals(1, Rows.count(net, "SELECT times FROM ip_history WHERE uuid = ?", id));
        // The join, server switch and quit each publish one bus event.
        Rows.waitFor(() -> bus.containsAll(List.of("player.join", "player.server", "player.quit")));
    }

    @Test
    void bannedAltJoiningAlertsStaff() throws Exception {
        StandInPlayer staff = net.join(name("Alr"), "shottycore.alts.alerts");
        String ip = "10.51." + IP + ".9";
        // The first account joins and quits from the shared IP, and the test waits until
        // ip_history links it to that IP.
        StandInPlayer first = net.joinFrom(name("Ban"), ip);
        first.quit().get();
        Rows.waitFor(() -> sql(rs -> true, "SELECT 1 FROM ip_history WHERE uuid = ?", first.getUniqueId().toString()));
        try (var c = net.core.database().connection()) {
            // An active ban is written straight into punishments, so the alt check finds a banned
            // account on that IP.
            Sql.insert(c, "INSERT INTO punishments (type, target_uuid, target_name, ip_based, reason, staff_name,"
                    + " created_at, active, silent, notified) VALUES ('BAN', ?, ?, FALSE, 'test', 'Console', ?, TRUE, FALSE, TRUE)",
                    first.getUniqueId(), first.getUsername(), System.currentTimeMillis());
        }
        // The alt's join from the same IP alerts staff holding alts.alerts and the console.
        StandInPlayer alt = net.joinFrom(name("Alt"), ip);
        net.await(staff, "[Alts] " + alt.getUsername() + " shares an IP with banned " + first.getUsername());
        net.awaitConsole(alt.getUsername() + " shares an IP with banned");
        // /alts, /profile and /sessions on the alt.
        StandInPlayer viewer = net.joinFrom(name("Vw"), "10.52." + IP + ".1", "shottycore.alts", "shottycore.profile", "shottycore.sessions",
                "shottycore.sessions.ip");
        net.run(viewer, "alts " + alt.getUsername());
        net.await(viewer, "Alts of " + alt.getUsername() + " (1)");
        net.await(viewer, first.getUsername());
        net.run(viewer, "checkalts " + viewer.getUsername());
        net.await(viewer, viewer.getUsername() + " has no known alts.");
        net.run(viewer, "profile " + alt.getUsername());
        net.await(viewer, "Profile of " + alt.getUsername());
        net.await(viewer, "Online on lobby");
        net.await(viewer, "IP: " + ip);
        net.await(viewer, "Alts (1)");
        net.run(viewer, "whois " + name("Nobody"));
        net.await(viewer, "No player named " + name("Nobody") + " was found.");
        net.run(viewer, "sessions " + alt.getUsername());
        net.await(viewer, "Sessions of " + alt.getUsername());
        net.await(viewer, "online now on");
        net.run(viewer, "sessions " + first.getUsername());
                // The banned account's session list shows its IP to this viewer.
                net.await(viewer, ip);
        // first already quit, and the rest leave so they do not linger on the shared network.
        for (StandInPlayer p : List.of(staff, alt, viewer)) p.quit().get();
    }

    @Test
    void findGotoAndStaffList() throws Exception {
        StandInPlayer staff = net.join(name("Fnd"), "shottycore.find", "shottycore.goto", "shottycore.stafflist",
                "shottycore.staffchat");
        StandInPlayer target = net.join(name("Far"));
        target.createConnectionRequest(net.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        net.run(staff, "find " + target.getUsername());
        net.await(staff, target.getUsername() + " is on survival.");
        net.run(staff, "find " + name("Nobody"));
        net.await(staff, name("Nobody") + " is not online.");
        net.run(staff, "goto " + target.getUsername());
        net.await(staff, "Sending you to survival, where " + target.getUsername() + " is.");
        // goto moves the staff player asynchronously, so the test waits until the proxy shows it
        // on survival.
        Rows.waitFor(() -> staff.getCurrentServer().map(s -> s.getServerInfo().getName().equals("survival")).orElse(false));
        net.run(staff, "goto " + target.getUsername());
        net.await(staff, "You are already on survival with " + target.getUsername());
        // The console has no server to be sent to, so goto is refused.
        net.console("goto " + target.getUsername());
        net.awaitConsole("Only players can use this.");
        net.run(staff, "stafflist");
        net.await(staff, "Staff online (");
        net.await(staff, staff.getUsername() + " on survival");
        staff.quit().get();
        target.quit().get();
    }

    @Test
    void notesAreAddedAndRead() throws Exception {
        StandInPlayer staff = net.join(name("Nts"), "shottycore.notes");
        StandInPlayer target = net.join(name("Nted"));
        net.run(staff, "note " + target.getUsername());
        net.await(staff, "Usage: /note <player> <note>");
        net.run(staff, "notes " + target.getUsername());
        net.await(staff, "No notes for " + target.getUsername());
        net.run(staff, "note " + target.getUsername() + " keeps asking for op");
        net.await(staff, "Note added for " + target.getUsername() + ".");
        net.run(staff, "notes " + target.getUsername());
        net.await(staff, "Notes on " + target.getUsername() + " (1)");
        net.await(staff, staff.getUsername() + ": keeps asking for op");
        Rows.waitFor(() -> sql(rs -> true, "SELECT 1 FROM audit_log WHERE action = 'note.add' AND target = ?", target.getUsername()));
        staff.quit().get();
        target.quit().get();
    }

    @Test
    void dailyCleanUpDropsOldRowsOnly() throws Exception {
        // 91 days back, older than the purge keeps, as the assertions below expect.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(91);
        // A uuid-shaped string of 31 fixed characters plus five digits. Example: IP 42 and
        // remainder 7 give 4207, padded to "04207".
        String who = "00000000-0000-0000-0000-0000000" + String.format("%05d", IP * 100 + (int) (System.nanoTime() % 100));
        try (var c = net.core.database().connection()) {
            // One old closed session and one recent open one, so the purge must leave exactly one.
            Sql.update(c, "INSERT INTO sessions (uuid, ip, joined_at, left_at) VALUES (?, '1.1.1.1', ?, ?)", who, old, old);
            Sql.update(c, "INSERT INTO sessions (uuid, ip, joined_at) VALUES (?, '1.1.1.2', ?)", who, System.currentTimeMillis());
            Sql.update(c, "INSERT INTO ip_history (uuid, ip, first_seen, last_seen, times) VALUES (?, '1.1.1.1', ?, ?, 1)", who, old, old);
            Sql.update(c, "INSERT INTO chat_log (uuid, name, message, is_command, blocked, created_at) VALUES (?, 'x', 'hi', FALSE, FALSE, ?)", who, old);
            Sql.update(c, "INSERT INTO private_messages (created_at, from_uuid, from_name, to_name, kind, message, pair_key)"
                    + " VALUES (?, ?, 'x', 'y', 'msg', 'hi', ?)", old, who, who);
            // Flags in both statuses: the purge removes the reviewed old flag but keeps the open
            // one.
            for (String status : List.of("OPEN", "REVIEWED")) {
                Sql.update(c, "INSERT INTO monitor_flags (created_at, uuid, channel, message, category, severity, blocked, status)"
                        + " VALUES (?, ?, 'chat', 'hi', 'slurs', 3, FALSE, ?)", old, who, status);
            }
            // An expired panel session, with a token hash unique to who.
            Sql.update(c, "INSERT INTO panel_sessions (token_hash, uuid, name, kind, short_lived, created_at, expires_at, last_used)"
                    + " VALUES (?, ?, 'x', 'web', FALSE, ?, ?, ?)", who + "0000000000000000000000000000", who, old, old + 1, old);
        }
        PlayerDataModule module = net.core.modules().get("player-data", PlayerDataModule.class).orElseThrow();
        // purgeOldLogs is private, so it is invoked by reflection instead of waiting for the daily
        // run.
        var purge = PlayerDataModule.class.getDeclaredMethod("purgeOldLogs");
        purge.setAccessible(true);
        purge.invoke(module);
        // Waiting for panel_sessions to empty gives the purge time to run before the other tables
        // are asserted.
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM panel_sessions WHERE uuid = ?", who) == 0);
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM sessions WHERE uuid = ?", who));
        for (String table : List.of("ip_history", "chat_log")) {
            assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM " + table + " WHERE uuid = ?", who), table);
        }
        assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM private_messages WHERE from_uuid = ?", who));
        // GROUP_CONCAT joins the remaining statuses, so "OPEN" alone means only the open flag
        // survived.
        assertEquals("OPEN", sql(rs -> rs.getString(1), "SELECT GROUP_CONCAT(status) FROM monitor_flags WHERE uuid = ?", who));
    }

    @Test
    void sharedCommandBehaviour() throws Exception {
        StandInPlayer player = net.join(name("Plain"));
        // Without the permission the command reports false and is left out of suggestions.
        assertFalse(net.proxy.commands().executeAsync(player, "profile " + player.getUsername()).get(10, TimeUnit.SECONDS));
        assertFalse(net.proxy.commands().suggest(player, "prof").contains("profile"));
        StandInPlayer staff = net.join(name("Cmd"), "shottycore.profile", "shottycore.sessions");
        assertTrue(net.proxy.commands().suggest(staff, "prof").contains("profile"));
        // Suggestions match the name ignoring case and return it as stored.
        assertEquals(List.of(player.getUsername()), net.proxy.commands().suggest(staff, "whois " + player.getUsername().toLowerCase()));
        net.run(staff, "whois");
        net.await(staff, "Usage: /whois <player>");
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM sessions WHERE uuid = ?", player.getUniqueId().toString()) == 1);
        // An extra argument does not stop the sessions listing.
        net.run(staff, "sessions " + player.getUsername() + " x");
        net.await(staff, "Sessions of " + player.getUsername());
        // An offline player is found through the stored players row.
        player.quit().get();
        // Waiting until the session is closed makes sure the lookup sees the player as offline.
        Rows.waitFor(() -> sql(rs -> true, "SELECT 1 FROM sessions WHERE uuid = ? AND left_at IS NOT NULL", player.getUniqueId().toString()));
        // The lookup finds the offline player through the stored players row.
        var found = net.core.lookup().find(player.getUsername()).get(10, TimeUnit.SECONDS);
        assertTrue(found.isPresent());
        assertFalse(found.get().online());
        net.run(staff, "profile " + player.getUsername());
        net.await(staff, "Offline, last seen");
        staff.quit().get();
    }
}
