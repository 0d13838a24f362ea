/*
 * Checks maintenance mode and the watch list on one shared network with one staff player who may
 * toggle, bypass and watch. Maintenance keeps its enabled flag and its lowercased allowlist in
 * core_state rows that are saved in the background, so the test waits for each save before the
 * next change. Watch alerts are checked for moves, chat, reports, quits and joins, with chat
 * alerts switched on in the network settings.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.proxy.standin.StandInPlayer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Maintenance, and the watch list. */
class MaintenanceWatchTest {
    static TestNetwork n;
    static StandInPlayer staff;

    @BeforeAll
    static void start() throws Exception {
        n = TestNetwork.start(Map.of("watchlist.alert-on-chat", true));
        staff = n.join(Rows.name("Mnt"), "shottycore.maintenance", "shottycore.maintenance.bypass",
                "shottycore.watchlist", "shottycore.watchlist.alerts");
        n.await(staff, "Welcome to the network"); // the modules' start-up loads of the allowlist and watch list are done
    }

    @AfterAll
    static void stop() throws Exception {
        // Maintenance is turned off through the console first, so that closing finds no joins
        // still blocked.
        n.console("maintenance off");
        n.close();
    }

    @Test
    void maintenanceKeepsOutAllButAllowedPlayers() throws Exception {
        StandInPlayer guest = n.join(Rows.name("Gst"));
        String friend = Rows.name("Frd");
        n.run(staff, "maintenance");
        // The bare command reports the current state, and maintenance starts off.
        n.await(staff, "Maintenance is off (");
        n.run(staff, "maintenance add " + friend);
        n.await(staff, friend + " may join during maintenance.");
        // Each change saves both rows async; the next change waits for this save, or an older save could land last.
        Rows.waitFor(() -> Rows.of(n, "SELECT value FROM core_state WHERE name = 'maintenance.allowed'").toString().contains(friend.toLowerCase()));
        n.run(staff, "maintenance on");
        n.await(staff, "Maintenance is on; only staff and allowed players can join.");
        n.await(staff, staff.getUsername() + " turned maintenance on.");
        // A guest who is already online is kicked when maintenance is switched on.
        n.await(guest, "The network is under maintenance.");
        assertFalse(guest.isActive());
        n.run(staff, "maintenance on");
        n.await(staff, "Maintenance is already on.");
        n.run(staff, "maintenance list");
        n.await(staff, "Allowed during maintenance: ");
        // Allowlist names are stored lowercased.
        n.await(staff, friend.toLowerCase());

        // A new player who is not allowed cannot join, which makes join throw an AssertionError.
        assertThrows(AssertionError.class, () -> n.join(Rows.name("Gst")));
        // The allowed player gets in while maintenance is on.
        n.join(friend).quit().get();
        ServerPing ping = n.proxy.ping().get(10, TimeUnit.SECONDS);
        assertEquals("Under maintenance\nWe will be back soon.", PlainTextComponentSerializer.plainText().serialize(ping.getDescriptionComponent()));
        assertEquals("Maintenance", ping.getVersion().getName());
        // While maintenance is on, the ping shows the maintenance text and version name, with
        // protocol 1.
        assertEquals(1, ping.getVersion().getProtocol());
        Rows.waitFor(() -> Rows.of(n, "SELECT value FROM core_state WHERE name = 'maintenance.enabled'").equals(List.of(List.of("true"))));

        n.run(staff, "maintenance remove " + friend);
        n.await(staff, friend + " may no longer join during maintenance.");
        Rows.waitFor(() -> !Rows.of(n, "SELECT value FROM core_state WHERE name = 'maintenance.allowed'").toString().contains(friend.toLowerCase()));
        n.run(staff, "maintenance off");
        n.await(staff, "Maintenance is off.");
        Rows.waitFor(() -> Rows.of(n, "SELECT value FROM core_state WHERE name = 'maintenance.enabled'").equals(List.of(List.of("false"))));
        // After maintenance is off, a guest can join again.
        n.join(Rows.name("Gst"));
        // Four changes are audited: the allowlist add, on, the allowlist remove and off.
        assertEquals(4, Rows.await(n, 4, "SELECT action FROM audit_log WHERE actor_name = ? AND action LIKE 'maintenance.%'",
                staff.getUsername()).size());
    }

    @Test
    void watchedPlayersRaiseAlerts() throws Exception {
        StandInPlayer t = n.join(Rows.name("Wch"));
        String name = t.getUsername();
        n.run(staff, "watch");
        // /watch with no name shows the usage.
        n.await(staff, "Usage: /watch");
        n.run(staff, "watch " + name + " possible alt");
        n.await(staff, name + " is on the watch list (possible alt).");
        n.run(staff, "watchlist");
        n.await(staff, "Watch list (");
        n.await(staff, name + " on lobby - possible alt (by " + staff.getUsername());

        t.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        n.await(staff, "[Watch] " + name + " moved to survival - possible alt");
        // This chat alert appears only because alert-on-chat is switched on for this network.
        n.chat(t, "anyone selling diamonds");
        n.await(staff, "[Watch] " + name + " (survival): anyone selling diamonds");
        StandInPlayer reporter = n.join(Rows.name("Rpt"));
        n.run(reporter, "report " + name + " x-ray mining");
        // A report against a watched player alerts staff, with the watch reason appended.
        n.await(staff, "[Watch] " + name + " was reported for x-ray mining - possible alt");
        t.quit().get();
        n.await(staff, "[Watch] " + name + " left - possible alt");
        n.join(name);
        // The rejoin is announced too, so the watch entry survives the player leaving.
        n.await(staff, "[Watch] " + name + " joined lobby - possible alt");

        n.run(staff, "unwatch " + name);
        n.await(staff, name + " is off the watch list.");
        n.run(staff, "unwatch " + name);
        // A second unwatch finds the player already off the list.
        n.await(staff, name + " is not on the watch list.");
        assertEquals(0, Rows.of(n, "SELECT uuid FROM watchlist WHERE uuid = ?", t.getUniqueId().toString()).size());
        // Only the watch and the first unwatch are audited, so the count is 2.
        assertEquals(2, Rows.await(n, 2, "SELECT action FROM audit_log WHERE actor_name = ? AND action LIKE 'watchlist.%'",
                staff.getUsername()).size());
    }
}
