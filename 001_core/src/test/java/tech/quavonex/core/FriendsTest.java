/*
 * Checks friend requests and their accept, deny and remove paths, the join, switch and quit
 * notices, and the friend lists the proxy pushes to the lobby backend. friendsOnBackend decodes
 * those pushed messages, so each assertion on it checks the newest list the backend received after
 * the change above it. Each test starts its own network, so requests and the rate limit carry over
 * from no other test.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

/** Friend requests, list, removal, notices, the friends list sent to the backend. */
class FriendsTest {

    /** The friends in the newest type-15 message about this player that the lobby backend got. */
    static List<UUID> friendsOnBackend(TestNetwork n, StandInPlayer p) throws Exception {
        // Stays null when no message about the player has arrived yet.
        List<UUID> last = null;
        for (DataInputStream in : Backends.sent(n, "lobby", 15)) {
            UUID who = new UUID(in.readLong(), in.readLong());
            List<UUID> friends = new ArrayList<>();
            // A message holds the player's UUID as two longs, an unsigned short count, then that
            // many UUIDs.
            for (int i = in.readUnsignedShort(); i > 0; i--) friends.add(new UUID(in.readLong(), in.readLong()));
            // Messages come oldest first, so the last match is the newest list.
            if (who.equals(p.getUniqueId())) last = friends;
        }
        return last;
    }

    @Test
    void requestAcceptDenyListAndRemove() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Fa")), b = n.join(Rows.name("Fb")), c = n.join(Rows.name("Fc"));
            String an = a.getUsername(), bn = b.getUsername(), cn = c.getUsername();
            // Waiting for the welcome line makes sure each join has finished before commands run.
            for (StandInPlayer p : List.of(a, b, c)) n.await(p, "Welcome to the network");
            n.run(a, "friend add");
            n.await(a, "Usage: /friend list | requests");
            n.run(a, "friend add " + bn);
            n.await(a, "Friend request sent to " + bn + ".");
            n.await(b, an + " wants to be friends.");
            n.run(a, "friend add " + cn);
            // A second request straight after the first is refused by the rate limit.
            n.await(a, "Slow down a little.");
            n.run(a, "friend requests");
            n.await(a, "Sent and waiting: " + bn);
            // Clearing lets the wait below match the listing from /fr requests, not the first
            // notice.
            b.clearReceived();
            n.run(b, "fr requests");
            n.await(b, an + " wants to be friends.");
            n.run(b, "friend accept " + an);
            n.await(b, "You and " + an + " are now friends.");
            n.await(a, "You and " + bn + " are now friends.");
            // A friendship is stored as two rows, one for each side.
            assertEquals(2, Rows.await(n, 2, "SELECT 1 FROM friends WHERE uuid IN (?, ?)",
                    a.getUniqueId().toString(), b.getUniqueId().toString()).size());
            // Accepting pushes an updated list for both players to the backend.
            assertEquals(List.of(b.getUniqueId()), friendsOnBackend(n, a));
            assertEquals(List.of(a.getUniqueId()), friendsOnBackend(n, b));

            n.run(c, "friend add " + an);
            n.await(a, cn + " wants to be friends.");
            n.run(a, "friend deny " + cn);
            n.await(a, "You denied the request from " + cn + ".");
            n.run(a, "friend deny " + cn);
            // A second deny finds no request left, and the table shows the denied request deleted.
            n.await(a, "You have no friend request from " + cn + ".");
            assertTrue(Rows.of(n, "SELECT 1 FROM friend_requests WHERE from_uuid = ?", c.getUniqueId().toString()).isEmpty());

            n.run(a, "friends");
            n.await(a, "Friends (1/1 online)");
            n.await(a, bn + " on lobby");
            n.run(a, "friend remove " + bn);
            n.await(a, bn + " is no longer your friend.");
            // Removal also pushes the other player's now empty list.
            assertEquals(List.of(), friendsOnBackend(n, b));
            n.run(a, "friend remove " + bn);
            n.await(a, "You are not friends with " + bn + ".");
            n.run(a, "friend list");
            n.await(a, "You have no friends yet.");
            assertTrue(Rows.of(n, "SELECT 1 FROM friends WHERE uuid = ?", a.getUniqueId().toString()).isEmpty());
        }
    }

    @Test
    void joinSwitchQuitNoticesAndGreetings() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Na")), b = n.join(Rows.name("Nb"));
            String an = a.getUsername(), bn = b.getUsername(), dn = Rows.name("Nd");
            n.await(a, "Welcome to the network");
            n.await(b, "Welcome to the network");
            n.run(a, "friend add " + bn);
            n.await(b, "wants to be friends");
            n.run(b, "friend accept " + an);
            n.await(a, "are now friends");
            // The player joins and quits so that it is known but offline; the request below waits
            // for its next join.
            n.join(dn).quit().get();
            Rows.await(n, 1, "SELECT 1 FROM players WHERE name = ?", dn);
            n.run(b, "friend add " + dn);
            n.await(b, "Friend request sent to " + dn + ".");

            b.quit().get();
            n.await(a, "Your friend " + bn + " left.");
            b = n.join(bn);
            n.await(a, "Your friend " + bn + " joined lobby.");
            // On rejoining, the player is greeted with the friends who are online and where they
            // are.
            n.await(b, "Friends online (1): " + an + " (lobby)");
            // The list is pushed again when a player joins.
            assertEquals(List.of(a.getUniqueId()), friendsOnBackend(n, b));
            b.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get();
            n.await(a, "Your friend " + bn + " moved to survival.");

            StandInPlayer d = n.join(dn);
            // Pending requests are announced on join.
            n.await(d, "You have 1 friend requests. Type /friend requests.");
        }
    }
}
