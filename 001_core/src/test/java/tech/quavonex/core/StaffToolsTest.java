/*
 * Tests freeze, staff mode, invsee, staff chat and helpop on a test proxy with lobby and survival
 * servers. The checks cover player lines, console output, audit rows and the plugin messages sent
 * to servers on ChatGuard.CHANNEL. The helpers act as a server companion: hello announces one,
 * request sends a hot-bar action, and sent and sentState decode what the proxy wrote to a server.
 * Names end in RUN, which is fixed per class load, so each base maps to one name within a run.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInServer;

import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.db.Sql;

/** Freeze, staff mode (and hiding), invsee, companion requests and the re-send on connect. */
class StaffToolsTest {
    static TestNetwork net;
    /**
     * nanoTime mod 100000 written in base 36 has at most four digits, because 36^4 exceeds 100000.
     */
    static final String RUN = Long.toString(System.nanoTime() % 100000, 36);

    @BeforeAll
    static void start() throws Exception {
        // Frozen players may still use /helpop, and when a frozen player logs out the console runs
        // /find with that player's name.
        net = TestNetwork.start(Map.of("staff-tools.frozen-allowed-commands", List.of("helpop"),
                "staff-tools.freeze-logout-command", "/find <player>"));
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers a start that failed before the network existed.
        if (net != null) net.close();
    }

    static String name(String base) {
        return base + RUN;
    }

    /** The player's backend says hello as a Paper companion. */
    static void hello(StandInPlayer p) throws Exception {
        // The hello comes from the player's current server, so only that server gains a companion.
        // The future is awaited so that the proxy has handled it before the test goes on.
        net.proxy.fromBackend(p, ChatGuard.CHANNEL, ChatGuard.message(ChatGuard.HELLO, out -> {
            out.writeUTF("Paper");
            out.writeUTF("1.0");
        })).get(10, TimeUnit.SECONDS);
    }

    static StandInServer server(String name) {
        return (StandInServer) net.proxy.getServer(name).orElseThrow();
    }

    /** Messages of this type sent to the backend, each read after its type byte. */
    static List<DataInputStream> sent(String server, byte type) {
        // Every message the server received during the run is scanned, not only new ones. Each
        // call builds new streams that start just past the type byte.
        return server(server).received().stream()
                .filter(m -> m.channel().equals(ChatGuard.CHANNEL) && m.data()[0] == type)
                .map(m -> new DataInputStream(new ByteArrayInputStream(m.data(), 1, m.data().length - 1))).toList();
    }

    static boolean sentState(String server, byte type, UUID who, boolean state) {
        for (DataInputStream in : sent(server, type)) {
            try {
                // Each payload is read as the two UUID longs and then the state flag. Any matching
                // message in the history counts, so a later message with the opposite state does
                // not undo an earlier match.
                if (new UUID(in.readLong(), in.readLong()).equals(who) && in.readBoolean() == state) return true;
            } catch (IOException e) {
                // A payload too short to read fails the test.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    static long audits(String action, String target) throws Exception {
        try (var c = net.core.database().connection()) {
            return Sql.count(c, "SELECT COUNT(*) FROM audit_log WHERE action = ? AND target = ?", action, target);
        }
    }

    @Test
    void freezeHoldsAndReleases() throws Exception {
        StandInPlayer staff = net.join(name("Frz"), "shottycore.freeze");
        StandInPlayer target = net.join(name("Icy"));
        net.run(staff, "freeze");
        net.await(staff, "/freeze <player>");
        // "ss" gets the same not-online answer for a name nobody joined with.
        net.run(staff, "ss " + name("Nobody"));
        net.await(staff, name("Nobody") + " is not online.");

        // Moving the target to survival, which never said hello, makes staff get the no-companion
        // notice, while the freeze message is still sent there.
        target.createConnectionRequest(server("survival")).connect().get(10, TimeUnit.SECONDS);
        net.run(staff, "freeze " + target.getUsername());
        net.await(target, "You have been frozen by staff.");
        net.await(staff, target.getUsername() + " was frozen by " + staff.getUsername());
        net.await(staff, "Server survival has no companion");
        assertTrue(sentState("survival", ChatGuard.FREEZE, target.getUniqueId(), true));
        net.await(target, "You are frozen");
        // Both /hub and a direct connection request are blocked while frozen.
        net.run(target, "hub");
        net.await(target, "You cannot do that while frozen.");
        var moved = target.createConnectionRequest(server("lobby")).connect().get(10, TimeUnit.SECONDS);
        assertFalse(moved.isSuccessful());
        // helpop is in the allowed list, so it runs. Nobody holding the receive permission is
        // online, which explains the reply.
        net.run(target, "helpop help me");
        net.await(target, "No staff are online right now");
        Rows.waitFor(() -> audits("freeze", target.getUsername()) == 1);

        // freeze toggles: run on a frozen player, it unfreezes them, and survival is sent the
        // false state.
        net.run(staff, "freeze " + target.getUsername());
        net.await(target, "You have been unfrozen.");
        assertTrue(sentState("survival", ChatGuard.FREEZE, target.getUniqueId(), false));
        StandInPlayer exempt = net.join(name("Exm"), "shottycore.exempt");
        // An exempt target is not frozen. Staff get a reply naming them, and the exempt player
        // sees nothing about freezing.
        net.run(staff, "freeze " + exempt.getUsername());
        net.await(staff, exempt.getUsername());
        assertFalse(exempt.received().stream().anyMatch(l -> l.contains("frozen")));
        // Logging out while frozen: staff are told, the configured console command runs, the freeze stays.
        net.run(staff, "freeze " + target.getUsername());
        target.quit().get();
        net.await(staff, target.getUsername() + " logged out while frozen.");
        // The configured /find runs after the player has left, so the console shows its not-online
        // reply.
        net.awaitConsole(target.getUsername() + " is not online.");
        StandInPlayer back = net.join(target.getUsername());
        net.run(back, "hub");
        // The freeze survives the logout and applies again to the rejoined player.
        net.await(back, "You cannot do that while frozen.");
        // The last toggle unfreezes the rejoined player before everyone leaves.
        net.run(staff, "freeze " + target.getUsername());
        for (StandInPlayer p : List.of(staff, back, exempt)) p.quit().get();
    }

    @Test
    void staffModeHidesAndCompanionRequestsAct() throws Exception {
        StandInPlayer staff = net.join(name("Van"), "shottycore.staffmode", "shottycore.freeze", "shottycore.invsee",
                "shottycore.staffchat");
        StandInPlayer viewer = net.join(name("Joe"), "shottycore.find", "shottycore.stafflist");
        staff.createConnectionRequest(server("survival")).connect().get(10, TimeUnit.SECONDS);
        // On survival, which has no companion, staff mode is refused. After moving to lobby and
        // saying hello it works.
        net.run(staff, "sm");
        net.await(staff, "This server has no companion");
        staff.createConnectionRequest(server("lobby")).connect().get(10, TimeUnit.SECONDS);
        hello(staff);
        // before is the ping's online count while the staff member is still visible.
        int before = net.proxy.ping().get().getPlayers().orElseThrow().getOnline();
        net.run(staff, "staffmode");
        net.await(staff, "Staff mode on");
        net.await(staff, staff.getUsername() + " entered staff mode.");
        assertTrue(sentState("lobby", ChatGuard.STAFF_MODE, staff.getUniqueId(), true));
        var ping = net.proxy.ping().get().getPlayers().orElseThrow();
        // Staff mode takes the player out of the ping's count and sample, and out of what viewer
        // may see.
        assertEquals(before - 1, ping.getOnline());
        assertTrue(ping.getSample().stream().noneMatch(s -> s.getId().equals(staff.getUniqueId())));
        assertFalse(net.core.canSee(viewer, staff));
        assertTrue(net.core.canSee(staff, staff));
        // Tab completion for /find hides the player from viewer. The hidden player still completes
        // their own name from the lowercase prefix.
        assertFalse(net.proxy.commands().suggest(viewer, "find " + "van").contains(staff.getUsername()));
        assertTrue(net.proxy.commands().suggest(staff, "freeze " + "van").contains(staff.getUsername()));
        net.run(viewer, "staff");
        net.await(viewer, "No staff are online.");

        // The companion's hot-bar items: freeze (1), invsee (3), exit staff mode (2).
        StandInPlayer target = net.join(name("Tgt"));
        request(staff, 1, target);
        net.await(target, "You have been frozen by staff.");
        request(staff, 3, target);
        // INVSEE is sent asynchronously, so the test waits for one and reads the latest, which
        // carries the viewer's UUID and then the target's.
        Rows.waitFor(() -> !sent("lobby", ChatGuard.INVSEE).isEmpty());
        DataInputStream inv = sent("lobby", ChatGuard.INVSEE).getLast();
        assertEquals(staff.getUniqueId(), new UUID(inv.readLong(), inv.readLong()));
        assertEquals(target.getUniqueId(), new UUID(inv.readLong(), inv.readLong()));
        request(staff, 2, target);
        net.await(staff, "Staff mode off");
        assertTrue(sentState("lobby", ChatGuard.STAFF_MODE, staff.getUniqueId(), false));
        // Hiding the staff member gave before - 1. With them visible again and target joined
        // since, the count is before + 1.
        assertEquals(before + 1, net.proxy.ping().get().getPlayers().orElseThrow().getOnline());
        request(staff, 1, target); // no longer in staff mode: ignored
        // freeze toggles, so a request that got through would have unfrozen the target; 300 ms
        // pass before the check that no such line arrived.
        Thread.sleep(300);
        assertFalse(target.received().stream().anyMatch(l -> l.contains("unfrozen")));
        net.run(staff, "freeze " + target.getUsername());
        for (StandInPlayer p : List.of(staff, viewer, target)) p.quit().get();
    }

    static void request(StandInPlayer staff, int action, StandInPlayer target) throws Exception {
        // The payload is the staff member's UUID, the action byte and the target's UUID, each UUID
        // as its most- then least-significant long, sent from the staff member's server.
        net.proxy.fromBackend(staff, ChatGuard.CHANNEL, ChatGuard.message(ChatGuard.REQUEST, out -> {
            out.writeLong(staff.getUniqueId().getMostSignificantBits());
            out.writeLong(staff.getUniqueId().getLeastSignificantBits());
            out.writeByte(action);
            out.writeLong(target.getUniqueId().getMostSignificantBits());
            out.writeLong(target.getUniqueId().getLeastSignificantBits());
        })).get(10, TimeUnit.SECONDS);
    }

    @Test
    void invseeNeedsTheSameServer() throws Exception {
        StandInPlayer staff = net.join(name("Inv"), "shottycore.invsee");
        StandInPlayer target = net.join(name("Bag"));
        hello(staff);
        net.run(staff, "invsee");
        net.await(staff, "/invsee <player>");
        // The INVSEE count taken before the command lets the wait match exactly one new message.
        int was = sent("lobby", ChatGuard.INVSEE).size();
        net.run(staff, "invsee " + target.getUsername());
        Rows.waitFor(() -> sent("lobby", ChatGuard.INVSEE).size() == was + 1);
        Rows.waitFor(() -> audits("invsee", target.getUsername()) == 1);
        target.createConnectionRequest(server("survival")).connect().get(10, TimeUnit.SECONDS);
        // With the target on survival and the staff member on lobby, the inventory view is
        // refused.
        net.run(staff, "invsee " + target.getUsername());
        net.await(staff, target.getUsername() + " is on survival; join that server first.");
        // The console is refused, since only a player can view an inventory.
        net.console("invsee " + target.getUsername());
        net.awaitConsole("Only players can use this.");
        for (StandInPlayer p : List.of(staff, target)) p.quit().get();
    }

    @Test
    void connectResendsFreezeAndVanishState() throws Exception {
        StandInPlayer staff = net.join(name("Rsd"), "shottycore.staffmode");
        hello(staff);
        net.run(staff, "sm");
        net.await(staff, "Staff mode on");
        StandInPlayer comer = net.join(name("New"));
        // When a player joins while someone is in staff mode, lobby is sent that player's own
        // states: staff mode off and not frozen.
        Rows.waitFor(() -> sentState("lobby", ChatGuard.STAFF_MODE, comer.getUniqueId(), false));
        assertTrue(sentState("lobby", ChatGuard.FREEZE, comer.getUniqueId(), false));
        long vanished = sent("lobby", ChatGuard.STAFF_MODE).size();
        // On the move, survival is sent the hidden member's staff-mode state and the mover's
        // freeze state, though survival never said hello.
        comer.createConnectionRequest(server("survival")).connect().get(10, TimeUnit.SECONDS);
        assertTrue(sentState("survival", ChatGuard.STAFF_MODE, staff.getUniqueId(), true));
        assertTrue(sentState("survival", ChatGuard.FREEZE, comer.getUniqueId(), false));
        assertTrue(vanished > 0);
        staff.quit().get();
        comer.quit().get();
    }
    @Test
    void staffChatChannelToggleAndMovementNotices() throws Exception {
        StandInPlayer a = net.join(name("Sca"), "shottycore.staffchat");
        StandInPlayer b = net.join(name("Scb"), "shottycore.staffchat");
        StandInPlayer p = net.join(name("Scp"));
        // a joined first, so a hears of b's join and later of b's move, each with b's server.
        net.await(a, "[Staff] " + b.getUsername() + " joined (lobby)");
        b.createConnectionRequest(server("survival")).connect().get(10, TimeUnit.SECONDS);
        net.await(a, b.getUsername() + " moved from lobby to survival");

        net.run(a, "sc hello team");
        net.await(b, "[Staff] " + a.getUsername() + " (lobby) » hello team");
        net.awaitConsole(a.getUsername() + " (lobby) » hello team");
        assertFalse(net.proxy.commands().executeAsync(p, "sc let me in").get(10, TimeUnit.SECONDS)); // hidden: goes on to the backend
        // With no message, the console's staffchat answers with the usage line.
        net.console("staffchat");
        net.awaitConsole("Usage: /staffchat [message]");

        // The shortcut: the public line is held back and, with no companion to drop it, the sender is told.
        net.chat(a, "#quick word");
        // The leading "#" routes the line to staff and is dropped from the text.
        net.await(b, a.getUsername() + " (lobby) » quick word");
        net.await(a, "server lobby has no companion to check it");
        // staffchat with no message moves the player's chat to the staff channel; sc with no
        // message moves it back.
        net.run(a, "staffchat");
        net.await(a, "Your chat now goes to Staff. Type /staffchat again to switch back.");
        net.chat(a, "toggled line");
        net.await(b, a.getUsername() + " (lobby) » toggled line");
        net.run(a, "sc");
        net.await(a, "Your chat goes to everyone again.");
        net.chat(a, "public line");
        // p lacks the permission, so p's "#" line is not staff chat.
        net.chat(p, "#not staff");
        Thread.sleep(300);
        assertFalse(b.received().stream().anyMatch(l -> l.contains("public line") || l.contains("not staff")));
        // b got "quick word" exactly once, as the staff line only.
        assertEquals(1, b.received().stream().filter(l -> l.contains("quick word")).count());

        // A companion that acknowledges the drop: no warning.
        var chat = net.proxy.chat(b, "#acked word");
        // b is on survival, so the drop for b's held line is sent there. The chat future is
        // awaited only after the ACK is sent.
        Rows.waitFor(() -> !sent("survival", ChatGuard.CHAT_DROP).isEmpty());
        DataInputStream drop = sent("survival", ChatGuard.CHAT_DROP).getLast();
        // The fields ahead of the nonce are skipped by their fixed sizes, so that the nonce can be
        // echoed back in the ACK.
        drop.skipNBytes(16 + 32 + 4);
        int nonce = drop.readInt();
        net.proxy.fromBackend(b, ChatGuard.CHANNEL, ChatGuard.message(ChatGuard.ACK, out -> out.writeInt(nonce)));
        chat.get(10, TimeUnit.SECONDS);
        net.await(a, b.getUsername() + " (survival) » acked word");
        // The acknowledged drop sends no no-companion warning to the sender.
        assertFalse(b.received().stream().anyMatch(l -> l.contains("has no companion")));

        a.quit().get();
        net.await(b, "[Staff] " + a.getUsername() + " left");
        // p never gets the staff join, move or leave notices.
        assertFalse(p.received().stream().anyMatch(l -> l.contains("[Staff]")));
        b.quit().get();
        p.quit().get();
    }

    @Test
    void helpopReachesStaffWithCooldown() throws Exception {
        StandInPlayer p = net.join(name("Hlp"));
        net.run(p, "helpop");
        net.await(p, "Usage: /helpop <message>");
        net.run(p, "helpop anyone there?");
        // Nobody holding shottycore.helpop.receive is online yet, so the sender is told.
        net.await(p, "No staff are online right now");
        StandInPlayer staff = net.join(name("Hls"), "shottycore.helpop.receive");
        StandInPlayer q = net.join(name("Hlq"));
        net.run(q, "helpop stuck in a wall");
        // The message reaches staff and the console, tagged with the sender's server.
        net.await(staff, "[HelpOp] " + q.getUsername() + " (lobby): stuck in a wall");
        net.awaitConsole(q.getUsername() + " (lobby): stuck in a wall");
        net.await(q, "Your message was sent to the staff online.");
        net.run(q, "helpop again please");
        // A second message within the cooldown is refused and never reaches staff.
        net.await(q, "Please wait");
        assertFalse(staff.received().stream().anyMatch(l -> l.contains("again please")));
        for (StandInPlayer x : List.of(p, staff, q)) x.quit().get();
    }
}
