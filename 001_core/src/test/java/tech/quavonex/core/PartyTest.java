package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.module.party.PartyModule;
import tech.quavonex.core.web.PanelClient;

/** Parties from invite to disband, travel, privacy, chat, grace, backend state, help. */
class PartyTest {

    /** Leader then members of the newest type-14 message about this player on the backend, or [] when cleared. */
    static List<String> partyOnBackend(TestNetwork n, String server, StandInPlayer p) throws Exception {
        // Stays null when no type-14 message names this player, so an assertion against a list
        // fails rather than passing on a missing record.
        List<String> last = null;
        for (DataInputStream in : Backends.sent(n, server, 14)) {
            // Each record is read in a fixed order: the subject's id, the leader (empty when the
            // party is gone), one unsigned byte of member count, then that many member ids. An
            // empty leader with count 0 yields the empty list tests expect after a disband.
            String who = in.readUTF();
            List<String> party = new ArrayList<>();
            String leader = in.readUTF();
            if (!leader.isEmpty()) party.add(leader);
            for (int i = in.readUnsignedByte(); i > 0; i--) party.add(in.readUTF());
            // Every record is read in full even when it is about someone else, because the stream
            // would otherwise be out of step. Only the latest match is kept.
            if (who.equals(p.getUniqueId().toString())) last = party;
        }
        return last;
    }

    static String id(StandInPlayer p) {
        return p.getUniqueId().toString();
    }

    /** a invites each of the others and they accept. */
    static void form(TestNetwork n, StandInPlayer a, StandInPlayer... others) throws Exception {
        // Each invite is followed by an accept and two awaits before the next one, so members join
        // in the order given and a stays leader.
        for (StandInPlayer o : others) {
            n.run(a, "party invite " + o.getUsername());
            n.await(o, a.getUsername() + " invited you to their party");
            n.run(o, "party accept " + a.getUsername());
            n.await(o, "You joined the party of " + a.getUsername());
            // The pause keeps a's next invite clear of the invite cooldown that
            // denyAndInviteExpiry also waits out.
            Thread.sleep(1600);
        }
    }

    @Test
    void inviteAcceptListChatAndHelp() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Pa")), b = n.join(Rows.name("Pb"));
            // The spy holds the socialspy permission but never joins the party, which is what lets
            // it see party chat and still be refused /pc.
            StandInPlayer spy = n.join(Rows.name("Ps"), "shottycore.socialspy");
            n.await(spy, "Welcome to the network");
            String an = a.getUsername(), bn = b.getUsername();
            n.run(a, "party help");
            n.await(a, "Party commands");
            // Invite with no name falls back to the usage line.
            n.run(a, "party invite");
            n.await(a, "Usage: /party help");
            // "p <name>" acts as an invite. "party accept" with no name then takes the one pending
            // invite.
            n.run(a, "p " + bn);
            n.await(a, an + " invited " + bn + "; the invite lasts 60 seconds.");
            n.await(b, an + " invited you to their party (1 members).");
            n.run(b, "party accept");
            n.await(b, "You joined the party of " + an + " (2 members).");
            n.await(a, bn + " joined the party.");
            // The leader appears twice, once as leader and once as the first member. Example: a
            // party of a and b arrives as [a, a, b].
            assertEquals(List.of(id(a), id(a), id(b)), partyOnBackend(n, "lobby", b));
            assertEquals(List.of(id(a), id(a), id(b)), partyOnBackend(n, "lobby", a));
            n.run(a, "party");
            // Asking for the party with no subcommand lists it, the leader first and marked as
            // leader.
            n.await(a, "Party of " + an + " (2/12)");
            n.await(a, an + " on lobby leader");
            n.await(a, bn + " on lobby");

            // Spy mode is turned on before b chats, so the spy line at 84 names both the sender
            // and the leader whose party it is.
            n.run(spy, "socialspy");
            n.run(b, "pc");
            n.await(b, "Usage: /pc <message>");
            n.run(b, "pc hello team");
            n.await(a, "[Party] " + bn + ": hello team");
            n.await(b, "[Party] " + bn + ": hello team");
            n.await(spy, "[Party Spy] " + bn + " (party of " + an + "): hello team");
            n.run(spy, "pc anyone?");
            n.await(spy, "You are not in a party.");

            // A console reload must not drop live parties, which the backend record confirms
            // afterwards.
            n.console("shottycore reload");
            n.awaitConsole("reloaded");
            assertEquals(List.of(id(a), id(a), id(b)), partyOnBackend(n, "lobby", b), "still a party after a reload");
        }
    }

    @Test
    void denyAndInviteExpiry() throws Exception {
        // Invites last 10 seconds here, so the expiry case needs about ten seconds instead of
        // sixty.
        try (TestNetwork n = TestNetwork.start(Map.of("party.invite-seconds", 10))) {
            StandInPlayer a = n.join(Rows.name("Da")), b = n.join(Rows.name("Db")), c = n.join(Rows.name("Dc"));
            String an = a.getUsername();
            n.run(b, "party deny");
            n.await(b, "You have no party invites.");
            // b joins and leaves while c's invite waits, so a alone is the party the backend knows.
            form(n, a, b);
            n.run(a, "party invite " + c.getUsername());
            n.run(b, "party leave");
            n.run(c, "party deny " + an);
            n.await(c, "You turned down the invite from " + an + ".");
            n.await(a, c.getUsername() + " turned down the party invite.");
            // With b gone and c's invite refused, a is alone and the party ends, so the backend
            // gets the empty record.
            assertEquals(List.of(), partyOnBackend(n, "lobby", a), "the party ended with the last invite");

            Thread.sleep(1600); // past the invite cooldown, and only new lines count from here
            b.clearReceived();
            c.clearReceived();
            form(n, a, b);
            n.run(a, "party invite " + c.getUsername());
            // The invite text carries the configured lifetime, 10s here.
            n.await(c, "(10s)");
            n.run(b, "party leave");
            // Nine seconds plus the time already spent gets near the 10-second limit. The awaits
            // that follow then see both expiry lines.
            Thread.sleep(9000);
            n.await(a, "The party invite to " + c.getUsername() + " expired.");
            n.await(c, "The party invite from " + an + " expired.");
            assertEquals(List.of(), partyOnBackend(n, "lobby", a), "the party ended with the last invite");
            // Once expired, the invite cannot be accepted by name.
            n.run(c, "party accept " + an);
            n.await(c, "You have no party invite from " + an + ".");
        }
    }

    @Test
    void transferKickLeaveAndDisband() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ta")), b = n.join(Rows.name("Tb"));
            StandInPlayer c = n.join(Rows.name("Tc")), d = n.join(Rows.name("Td"));
            form(n, a, b, c, d);
            n.run(a, "party transfer " + b.getUsername());
            n.await(d, b.getUsername() + " is the new party leader.");
            // getFirst is the leader, now b on every member's record.
            assertEquals(id(b), partyOnBackend(n, "lobby", d).getFirst());
            n.run(a, "party kick " + c.getUsername());
            // After the transfer a is a plain member, and the refusal names the current leader.
            n.await(a, "Only the party leader (" + b.getUsername() + ") can do that.");
            n.run(b, "party kick " + c.getUsername());
            n.await(c, b.getUsername() + " removed you from the party.");
            n.await(d, c.getUsername() + " was removed from the party.");
            assertEquals(List.of(), partyOnBackend(n, "lobby", c));
            n.run(b, "party leave");
            n.await(b, "You left the party.");
            n.await(d, b.getUsername() + " left the party.");
            // When leader b leaves, leadership goes to a, the original leader who is still in the
            // party.
            n.await(d, a.getUsername() + " is the new party leader.");
            n.run(d, "party disband");
            n.await(d, "Only the party leader (" + a.getUsername() + ") can do that.");
            n.run(a, "party disband");
            n.await(d, a.getUsername() + " disbanded the party.");
            assertEquals(List.of(), partyOnBackend(n, "lobby", d));
            // After the disband a holds no party, so leave reports none.
            n.run(a, "party leave");
            n.await(a, "You are not in a party.");
        }
    }

    @Test
    void warpAndFollowTheLeader() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Wa")), b = n.join(Rows.name("Wb"));
            form(n, a, b);
            // a moves to survival directly, not by command, and b, following by default, is taken
            // along.
            a.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get();
            n.await(b, "Following " + a.getUsername() + " to survival.");
            Backends.awaitServer(b, "survival");
            // Anything but a recognised follow setting gets the usage line.
            n.run(b, "party follow maybe");
            n.await(b, "Usage: /party help");
            n.run(b, "party follow off");
            n.await(b, "You no longer follow the party leader.");
            a.createConnectionRequest(n.proxy.getServer("lobby").orElseThrow()).connect().get();
            // Warp still moves b though following is off, and reports the count of members moved.
            n.run(a, "party warp");
            n.await(b, a.getUsername() + " warped you to lobby.");
            n.await(a, "Warped 1 members to lobby.");
            Backends.awaitServer(b, "lobby");
            // A second warp straight away is throttled.
            n.run(a, "party warp");
            n.await(a, "Slow down a little.");
        }
    }

    /** Who may invite me, with friendship read from the friends module. */
    @Test
    void invitePrivacyFollowsFriendship() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Va")), b = n.join(Rows.name("Vb"));
            n.await(b, "Welcome to the network");
            n.run(b, "party invites");
            n.await(b, "Party invites are accepted from: anyone.");
            n.run(b, "party invites sometimes");
            n.await(b, "Usage: /party help");
            // "privacy" sets the same setting "invites" reads, and the value is stored in
            // player_settings.
            n.run(b, "party privacy friends");
            n.await(b, "Party invites are now accepted from: friends.");
            assertEquals(List.of(List.of("friends")), Rows.await(n, 1,
                    "SELECT party_invites FROM player_settings WHERE uuid = ?", id(b)));
            // "party <name>" invites, and is refused while b accepts only friends and a is not
            // one.
            n.run(a, "party " + b.getUsername());
            n.await(a, b.getUsername() + " is not taking party invites.");
            n.run(a, "friend add " + b.getUsername());
            n.await(b, "wants to be friends");
            n.run(b, "friend accept " + a.getUsername());
            n.await(a, "are now friends");
            // The wait clears the invite cooldown started by the refused attempt.
            Thread.sleep(1600);
            n.run(a, "party " + b.getUsername());
            n.await(b, a.getUsername() + " invited you to their party");
        }
    }

    @Test
    void disconnectGraceAwayBackAndDropped() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ga")), b = n.join(Rows.name("Gb")), c = n.join(Rows.name("Gc"));
            form(n, a, b, c);
            b.quit().get();
            n.await(a, b.getUsername() + " disconnected; they stay in the party for 5 minutes.");
            // Rejoining by the same name returns a new player object, so b is reassigned before
            // use.
            b = n.join(b.getUsername());
            n.await(a, b.getUsername() + " is back.");
            n.await(b, "You are still in the party of " + a.getUsername() + " (3 members).");

            // Away for longer than the grace, then the module's timer runs.
            c.quit().get();
            // Reaches the module's private parties field to mark c as away in the past instead of
            // waiting out the grace.
            PartyModule party = n.core.modules().get("party", PartyModule.class).orElseThrow();
            var parties = field(party, "parties");
            Method away = parties.getClass().getDeclaredMethod("away", UUID.class, long.class);
            away.setAccessible(true);
            // Backdating by 6 minutes puts the absence 360000 ms ago, past the 5-minute (300000
            // ms) grace announced at 209.
            away.invoke(parties, c.getUniqueId(), System.currentTimeMillis() - 6 * 60_000L);
            Method tick = PartyModule.class.getDeclaredMethod("tick");
            tick.setAccessible(true);
            // Running tick once applies the grace check at once, dropping c and sending the
            // smaller party to the backend.
            tick.invoke(party);
            n.await(a, c.getUsername() + " did not come back in time and left the party.");
            assertEquals(List.of(id(a), id(a), id(b)), partyOnBackend(n, "lobby", b));
        }
        // With zero away minutes there is no grace, so b quitting leaves a alone and the party is
        // disbanded at once.
        try (TestNetwork n = TestNetwork.start(Map.of("party.away-minutes", 0))) {
            StandInPlayer a = n.join(Rows.name("Ga")), b = n.join(Rows.name("Gb"));
            form(n, a, b);
            b.quit().get();
            n.await(a, b.getUsername() + " left and the party was disbanded.");
        }
    }

    /** The panel lists parties and staff disband one. */
    @Test
    void panelListsAndDisbandsParties() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            // The staff player needs panel access, profile and party manage permissions to list
            // and disband through the panel.
            StandInPlayer staff = n.join(Rows.name("Js"), "shottycore.panel", "shottycore.profile", "shottycore.party.manage");
            StandInPlayer a = n.join(Rows.name("Ja")), b = n.join(Rows.name("Jb"));
            form(n, a, b);
            PanelClient panel = PanelClient.signIn(n, staff);
            // The list may hold other parties, so the test picks the one led by a.
            JsonObject party = panel.get("/api/parties").getAsJsonObject().getAsJsonArray("parties").asList().stream()
                    .map(JsonElement::getAsJsonObject)
                    .filter(p -> p.get("leader").getAsString().equals(id(a))).findFirst().orElseThrow();
            assertEquals(a.getUsername(), party.get("leader_name").getAsString());
            assertEquals(List.of(a.getUsername(), b.getUsername()), party.getAsJsonArray("members").asList().stream()
                    .map(m -> m.getAsJsonObject().get("name").getAsString()).toList());
            // Member 1 is b, on lobby, since members are listed leader first.
            assertEquals("lobby", party.getAsJsonArray("members").get(1).getAsJsonObject().get("server").getAsString());
            // The party is addressed by its numeric id from the list.
            panel.post("/api/parties/" + party.get("id").getAsLong() + "/disband", "{}");
            n.await(b, "Your party was disbanded by staff.");
            assertEquals(List.of(), partyOnBackend(n, "lobby", b));
            // The disband is audited with source PANEL and the leader's name as target.
            assertEquals(1, Rows.await(n, 1, "SELECT 1 FROM audit_log WHERE action = 'party.disband' AND source = 'PANEL'"
                    + " AND target = ?", a.getUsername()).size());
            n.run(a, "party");
            n.await(a, "You are not in a party.");
        }
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so the field must be declared
     * there, not inherited.
     */
    static Object field(Object o, String name) throws Exception {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
