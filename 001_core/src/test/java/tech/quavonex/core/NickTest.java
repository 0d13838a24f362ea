/*
 * Tests /nick and /realname. A player sets and removes their own nickname, and staff holding
 * shottycore.nick.others set nicknames on online and offline players. After each change the test
 * reads what the backend servers were sent. nickOnBackend scans a server's type-9 messages in
 * order and keeps the last shown name for the player, so an empty name sent later means the nick
 * was cleared.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

/** /nick for self and others, /realname, the nick sent to the backend. */
class NickTest {

    /** The shown name in the newest type-9 message about this player on the backend (null if none). */
    static String nickOnBackend(TestNetwork n, String server, StandInPlayer p) throws Exception {
        String last = null;
        // Each message starts with the player's UUID as two longs, most significant first,
        // followed by the shown name as UTF.
        for (DataInputStream in : Backends.sent(n, server, 9)) {
            UUID who = new UUID(in.readLong(), in.readLong());
            String shown = in.readUTF();
            if (who.equals(p.getUniqueId())) last = shown;
        }
        return last;
    }

    @Test
    void ownNickRealnameAndBackend() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ka")), b = n.join(Rows.name("Kb"));
            String nick = Rows.name("Nk");
            n.run(a, "nick");
            n.await(a, "Usage: /nick [player] <nick|off>");
            n.run(a, "nick bad-nick!");
            // bad-nick! contains - and !, which are neither letters, digits nor _, so it is
            // refused.
            n.await(a, "A nickname is 3 to 16 letters, digits or _.");
            n.run(a, "nick " + nick);
            n.await(a, "Your nickname is now ~" + nick + ".");
            // The nick is stored as typed together with a lower-case copy. The upper-case attempt
            // below clashes with it, so uniqueness ignores case.
            assertEquals(List.of(List.of(nick, nick.toLowerCase())), Rows.await(n, 1,
                    "SELECT nick, nick_lower FROM nicknames WHERE uuid = ?", a.getUniqueId().toString()));
            assertEquals("~" + nick, nickOnBackend(n, "lobby", a));
            n.run(b, "nickname " + nick.toUpperCase());
            n.await(b, "That nickname is already taken.");
            // Cleared so the next await cannot match the line left by the previous attempt.
            b.clearReceived();
            // A nick equal to another player's real name also counts as taken.
            n.run(b, "nick " + a.getUsername());
            n.await(b, "That nickname is already taken.");
            // realname accepts the nick with its ~ prefix.
            n.run(b, "realname ~" + nick);
            n.await(b, "~" + nick + " is " + a.getUsername() + ".");
            n.run(b, "realname NoSuch" + nick);
            n.await(b, "Nobody uses the nickname NoSuch" + nick + ".");

            // After both players move to survival, that backend is sent the nick as well.
            b.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get();
            a.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get();
            assertEquals("~" + nick, nickOnBackend(n, "survival", a));
            n.run(a, "nick off");
            n.await(a, "Your nickname was removed.");
            // Removing the nick sends an empty shown name, not null.
            assertEquals("", nickOnBackend(n, "survival", a));
            assertTrue(Rows.of(n, "SELECT 1 FROM nicknames WHERE uuid = ?", a.getUniqueId().toString()).isEmpty());
        }
    }

    @Test
    void nickOfOthersOnlineAndOffline() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer staff = n.join(Rows.name("Ks"), "shottycore.nick.others");
            StandInPlayer p = n.join(Rows.name("Kp"));
            String off = Rows.name("Ko"), nick = Rows.name("Nn"), nick2 = Rows.name("No");
            n.join(off).quit().get();
            Rows.await(n, 1, "SELECT 1 FROM players WHERE name = ?", off);
            n.run(p, "nick " + staff.getUsername() + " " + nick);
            // Setting someone else's nick needs the shottycore.nick.others permission.
            n.await(p, "You do not have permission to do that.");
            n.run(staff, "nick " + p.getUsername() + " " + nick);
            n.await(staff, "The nickname of " + p.getUsername() + " is now ~" + nick + ".");
            assertEquals("~" + nick, nickOnBackend(n, "lobby", p));
            // The offline player's nick is stored and reaches the backend once they join. The loop
            // below polls for up to 10 s in 50 ms steps.
            n.run(staff, "nick " + off + " " + nick2);
            n.await(staff, "The nickname of " + off + " is now ~" + nick2 + ".");
            StandInPlayer o = n.join(off);
            long end = System.currentTimeMillis() + 10_000;
            while (!("~" + nick2).equals(nickOnBackend(n, "lobby", o)) && System.currentTimeMillis() < end) Thread.sleep(50);
            assertEquals("~" + nick2, nickOnBackend(n, "lobby", o));
            n.run(staff, "nick " + p.getUsername() + " off");
            n.await(staff, "The nickname of " + p.getUsername() + " was removed.");
            assertEquals("", nickOnBackend(n, "lobby", p));
            // The audit log holds one set and one clear by this staff member on p.
            assertEquals(2, Rows.await(n, 2, "SELECT action FROM audit_log WHERE actor_name = ? AND target = ?"
                    + " AND action IN ('nick.set', 'nick.clear')", staff.getUsername(), p.getUsername()).size());
        }
    }
}
