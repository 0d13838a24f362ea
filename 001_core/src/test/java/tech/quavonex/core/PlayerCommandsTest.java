package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInServer;

import tech.quavonex.core.content.SiteRules;

/** /seen, /playtime, /list, /ping, /broadcast, /lobby, text commands, /rules, the MOTD. */
class PlayerCommandsTest {

    /** Lookups of others need a friendship, read from the friends module. */
    @Test
    void seenPlaytimeAndPingNeedAFriend() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Sa")), b = n.join(Rows.name("Sb"));
            // This player holds lookup.others and skips the friendship check, so it can look up
            // names that do not exist.
            StandInPlayer staff = n.join(Rows.name("Ss"), "shottycore.lookup.others");
            n.await(a, "Welcome to the network");
            n.await(b, "Welcome to the network");
            String bn = b.getUsername();
            n.run(a, "seen");
            n.await(a, "Usage: /seen <player>");
            n.run(a, "seen " + bn);
            n.await(a, "You can only look up your friends; " + bn + " is not one.");
            n.run(a, "friend add " + bn);
            n.await(b, "wants to be friends");
            n.run(b, "friend accept " + a.getUsername());
            n.await(a, "are now friends");
            n.run(a, "seen " + bn);
            n.await(a, bn + " is online on lobby.");
            n.run(a, "ping " + bn);
            n.await(a, "The ping of " + bn + " is 0 ms.");
            n.run(a, "ping");
            n.await(a, "Your ping is 0 ms.");
            n.run(a, "playtime");
            // Only the prefix is matched, since the played time varies.
            n.await(a, "You have played ");
            b.quit().get();
            // The short pause lets the quit be recorded, so seen reports a last-seen time, not
            // online.
            Thread.sleep(500);
            n.run(a, "seen " + bn);
            n.await(a, bn + " was last seen ");
            // pt is the short form of playtime.
            n.run(a, "pt " + bn);
            n.await(a, bn + " has played ");
            // The Nope prefix gives a name no player has, so lookups report it as unknown.
            n.run(staff, "seen Nope" + bn);
            n.await(staff, "No player named Nope" + bn + " was found.");
            n.run(staff, "ping Nope" + bn);
            n.await(staff, "Nope" + bn + " is not online.");
        }
    }

    @Test
    void onlineListAndBroadcast() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer staff = n.join(Rows.name("Ls"), "shottycore.list", "shottycore.broadcast");
            StandInPlayer p = n.join(Rows.name("Lp"));
            n.run(p, "list");
            n.await(p, "You do not have permission to do that.");
            // who lists online players like list.
            n.run(staff, "who");
            n.await(staff, "Online players (2)");
            // Names under a server are sorted ignoring case, so the expected order is built the
            // same way.
            String both = staff.getUsername().compareToIgnoreCase(p.getUsername()) < 0
                    ? staff.getUsername() + ", " + p.getUsername() : p.getUsername() + ", " + staff.getUsername();
            n.await(staff, "lobby (2): " + both);
            n.run(p, "broadcast hi");
            n.await(p, "You do not have permission to do that.");
            n.run(staff, "bc");
            n.await(staff, "Usage: /bc <message>");
            // Formatting tags are rendered for players and the console, leaving plain text, while
            // the audit row keeps the raw input with its tags.
            n.run(staff, "alert Restart in <bold>5</bold> minutes");
            n.await(p, "[Broadcast] Restart in 5 minutes");
            n.awaitConsole("[Broadcast] Restart in 5 minutes");
            assertEquals(List.of(List.of("Restart in <bold>5</bold> minutes")), Rows.await(n, 1,
                    "SELECT details FROM audit_log WHERE action = 'broadcast' AND actor_name = ?", staff.getUsername()));
        }
    }

    @Test
    void lobbyTextCommandsRulesAndMotd() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer a = n.join(Rows.name("Ra"));
            n.await(a, "Welcome to the network, " + a.getUsername() + "!");
            n.await(a, "There are 1 players online. Type /rules to read the rules.");
            n.run(a, "rules");
            n.await(a, "Server rules");
            n.await(a, "2. No cheating or unfair mods.");
            // The rules and website lines point at the test network's own web port.
            n.await(a, "Full rules: 127.0.0.1:" + n.webPort + "/rules");
            n.run(a, "website");
            n.await(a, "Join us on our website: 127.0.0.1:" + n.webPort);

            n.run(a, "lobby");
            n.await(a, "You are already in the lobby.");
            // The cast gives setUp, used below to take the lobby down.
            StandInServer survival = (StandInServer) n.proxy.getServer("survival").orElseThrow();
            a.createConnectionRequest(survival).connect().get();
            n.run(a, "hub");
            n.await(a, "Sending you to the lobby...");
            Backends.awaitServer(a, "lobby");
            // a leaves the lobby again and the lobby is marked down, so /lobby must report it
            // unavailable, not send a.
            a.createConnectionRequest(survival).connect().get();
            ((StandInServer) n.proxy.getServer("lobby").orElseThrow()).setUp(false);
            n.run(a, "lobby");
            n.await(a, "The lobby is not available right now.");
        }
        try (TestNetwork n = TestNetwork.start(Map.of("site-rules.in-game", true))) {
            n.core.siteRules().save(List.of(new SiteRules.Section("chat", "Chat", List.of("Be kind.", "No spam.")),
                    new SiteRules.Section("play", "Play", List.of("No cheats."))), "Tester");
            StandInPlayer a = n.join(Rows.name("Rb"));
            n.run(a, "rules");
            n.await(a, "Server rules");
            n.await(a, "1. Chat");
            n.await(a, "1.2 No spam.");
            n.await(a, "2.1 No cheats.");
            n.await(a, "Full rules: ");
        }
    }
}
