/*
 * Drives a started TestNetwork through private messages, replies, ignore lists, message toggles,
 * social spy, offline mail and hidden staff. It checks both the chat lines each player receives
 * and the rows written to the database. Each test opens its own network in try-with-resources and
 * joins players under names from Rows.name. n.run sends a command as a player, and n.await waits
 * for a line to reach that player. Rows.await waits until a query returns the given number of
 * rows, so writes that land after a command returns are still seen.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.chatguard.ChatGuard;

/** Private messages, reply, ignore, msgtoggle, social spy, mail, hidden staff. */
class MessagingTest {

    @Test
    void messageReplyAndSocialSpy() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ma")), b = n.join(Rows.name("Mb"));
            StandInPlayer spy = n.join(Rows.name("Ms"), "shottycore.socialspy");
            // The toggle is sent only after the join's welcome line has arrived, so the command is
            // not run while the join is still being handled.
            n.await(spy, "Welcome to the network");
            n.run(spy, "socialspy");
            n.await(spy, "Social spy is on.");
            // Rows come back as lists of column strings, so a stored social spy setting reads back
            // as "1".
            assertEquals(List.of(List.of("1")), Rows.await(n, 1,
                    "SELECT social_spy FROM player_settings WHERE uuid = ?", spy.getUniqueId().toString()));
            // A target with no message text gets the usage line instead of an empty message being
            // sent.
            n.run(a, "msg " + b.getUsername());
            n.await(a, "Usage: /msg <player> <message>");
            // Replying before anyone has messaged this player has no target.
            n.run(a, "r too early");
            n.await(a, "You have nobody to reply to.");
            // tell, whisper and pm act like msg. The one message shows three ways: to the sender,
            // to the receiver and, with both names, to the spy.
            n.run(a, "tell " + b.getUsername() + " hello there");
            n.await(a, "[me → " + b.getUsername() + "] hello there");
            n.await(b, "[" + a.getUsername() + " → me] hello there");
            n.await(spy, "[Spy] " + a.getUsername() + " → " + b.getUsername() + ": hello there");
            // r goes to the last player who messaged b, here a.
            n.run(b, "r hi back");
            n.await(a, "[" + b.getUsername() + " → me] hi back");
            n.run(a, "whisper " + a.getUsername() + " me");
            n.await(a, "You cannot message yourself.");
            // Prefixing a joined player's name gives a name nobody online has, and the not-online
            // line repeats it as typed.
            n.run(a, "pm Nobody" + b.getUsername() + " x");
            n.await(a, "Nobody" + b.getUsername() + " is not online.");
            // Running socialspy a second time flips the setting back off.
            n.run(spy, "socialspy");
            n.await(spy, "Social spy is off.");
        }
    }

    @Test
    void ignoreToggleAndMsgToggle() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ia")), b = n.join(Rows.name("Ib"));
            String me = a.getUniqueId().toString();
            n.await(a, "Welcome to the network");
            // With an empty list, ignore alone reports that nobody is ignored.
            n.run(a, "ignore");
            n.await(a, "You are not ignoring anyone.");
            n.run(a, "ignore " + b.getUsername());
            n.await(a, "You are now ignoring " + b.getUsername() + ".");
            assertEquals(1, Rows.await(n, 1, "SELECT ignored_name FROM ignores WHERE uuid = ?", me).size());
            n.run(b, "msg " + a.getUsername() + " hey");
            // To the sender, being ignored looks the same as a receiver who has turned messages
            // off with msgtoggle further down.
            n.await(b, a.getUsername() + " is not taking messages.");
            n.run(a, "msg " + b.getUsername() + " hey");
            // The ignoring side cannot message the ignored player either.
            n.await(a, "You are ignoring " + b.getUsername() + ".");
            n.run(a, "ignore");
            n.await(a, "Ignored: " + b.getUsername());
            n.run(a, "ignore " + a.getUsername());
            n.await(a, "You cannot ignore yourself.");
            // The same command on a name already ignored removes it, and its row is deleted.
            n.run(a, "ignore " + b.getUsername());
            n.await(a, "You no longer ignore " + b.getUsername() + ".");
            assertTrue(Rows.awaitNone(n, "SELECT 1 FROM ignores WHERE uuid = ?", me).isEmpty());

            n.run(a, "msgtoggle");
            n.await(a, "You no longer receive private messages.");
            assertEquals(List.of(List.of("1")), Rows.await(n, 1, "SELECT msg_off FROM player_settings WHERE uuid = ?", me));
            n.run(b, "msg " + a.getUsername() + " again");
            // Two matches: one from the ignore earlier in this test and one from the toggle now,
            // since b's received lines are not cleared in this test.
            assertEquals(2, Rows.count(b.received(), "is not taking messages."));
            n.run(a, "msgtoggle");
            n.await(a, "You receive private messages again.");
            n.run(b, "msg " + a.getUsername() + " third");
            n.await(a, "[" + b.getUsername() + " → me] third");
        }
    }

    @Test
    void mailToAnOfflinePlayerReadAndCleared() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ma"));
            String bob = Rows.name("Mb");
            // Joining and quitting once leaves a players row, so mail can be addressed to a name
            // that is offline.
            n.join(bob).quit().get();
            Rows.await(n, 1, "SELECT 1 FROM players WHERE name = ?", bob);
            n.run(a, "mail send " + bob);
            n.await(a, "Usage: /mail [read | send <player> <message> | clear]");
            n.run(a, "mail send " + bob + " see you at spawn");
            n.await(a, "Mail sent to " + bob + ".");
            // A second send right after the first is refused with a wait notice, so the receiver
            // has only one unread row.
            n.run(a, "mail send " + bob + " second");
            n.await(a, "Please wait");
            assertEquals(1, Rows.await(n, 1, "SELECT message FROM mail m JOIN players p ON p.uuid = m.to_uuid"
                    + " WHERE p.name = ? AND m.read_at IS NULL", bob).size());

            StandInPlayer b = n.join(bob);
            // The unread count is shown when the receiver joins.
            n.await(b, "You have 1 unread mail. Type /mail read.");
            n.run(b, "mail read");
            n.await(b, "Mail (1)");
            n.await(b, a.getUsername() + ", ");
            n.await(b, "see you at spawn");
            n.await(b, "That is all.");
            // Plain /mail reports only unread mail, so after reading it says none, yet the read
            // row stays until clear deletes it.
            n.run(b, "mail");
            n.await(b, "You have no mail.");
            n.run(b, "mail clear");
            n.await(b, "Deleted 1 mail.");
            assertTrue(Rows.of(n, "SELECT 1 FROM mail WHERE to_uuid = ?", b.getUniqueId().toString()).isEmpty());
        }
    }

    /** A hidden staff member who messaged a player stays reachable by them; ignore also stops party invites. */
    @Test
    void hiddenStaffCanBeAnsweredAndIgnoresReachOtherModules() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer staff = n.join(Rows.name("Hs"), "shottycore.staffmode");
            StandInPlayer p = n.join(Rows.name("Hp"));
            // Builds a message of the byte ChatGuard.HELLO and two UTF strings and delivers it on
            // ChatGuard.CHANNEL as if the staff player's backend sent it. get() waits for the
            // delivery before staff mode is turned on.
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(hello)) {
                out.writeByte(ChatGuard.HELLO);
                out.writeUTF("Paper");
                out.writeUTF("test");
            }
            n.proxy.fromBackend(staff, ChatGuard.CHANNEL, hello.toByteArray()).get();
            n.run(staff, "staffmode");
            n.await(staff, "Staff mode on");
            n.run(p, "msg " + staff.getUsername() + " hi");
            // In staff mode the player is hidden, so a message to them fails as if they were
            // offline.
            n.await(p, staff.getUsername() + " is not online.");
            n.run(staff, "msg " + p.getUsername() + " can I help?");
            // Only the end of the line is matched, so the check does not depend on the name shown
            // for the hidden sender.
            n.await(p, "→ me] can I help?");
            n.run(p, "r yes please");
            n.await(staff, "[" + p.getUsername() + " → me] yes please");
            // Having been messaged by the hidden staff member, p can now reach them directly too.
            n.run(p, "msg " + staff.getUsername() + " thanks");
            n.await(staff, "thanks");
            // Staff mode is turned off and on again; the count of two confirms the second time it
            // was turned on.
            n.run(staff, "staffmode");
            n.run(staff, "staffmode");
            assertEquals(2, Rows.count(staff.received(), "Staff mode on"));
            n.run(p, "msg " + staff.getUsername() + " still there?");
            // The new staff mode hides them again. The count is two: the not-online line from
            // before, plus this one.
            assertEquals(2, Rows.count(p.received(), staff.getUsername() + " is not online."), "forgotten on a new staff mode");

            StandInPlayer q = n.join(Rows.name("Hq"));
            n.await(q, "Welcome to the network");
            n.run(q, "ignore " + p.getUsername());
            Rows.await(n, 1, "SELECT 1 FROM ignores WHERE uuid = ?", q.getUniqueId().toString());
            // q ignoring p also refuses p's party invite.
            n.run(p, "party " + q.getUsername());
            n.await(p, q.getUsername() + " is not taking party invites.");
            // The sender is told the request went out, yet q gets no notice and no friend_requests
            // row is stored. The 300 ms pause gives any notice time to arrive before the check.
            n.run(p, "friend add " + q.getUsername());
            n.await(p, "Friend request sent to " + q.getUsername() + ".");
            Thread.sleep(300);
            assertEquals(0, Rows.count(q.received(), "wants to be friends"));
            assertTrue(Rows.of(n, "SELECT 1 FROM friend_requests WHERE from_uuid = ?", p.getUniqueId().toString()).isEmpty());
        }
    }
}
