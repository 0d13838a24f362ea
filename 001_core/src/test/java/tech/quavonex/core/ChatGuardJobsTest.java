/*
 * Checks chat logging, the filter rule commands, and the blocking or flagging of chat, commands,
 * mail and party chat. Most tests share one network and one staff player with log and filter
 * permissions, and they remove the rules they add so that later tests see no leftover rules. The
 * last test starts its own network with an empty command list to show which paths screen their
 * text without that list.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.proxy.standin.StandInPlayer;

/** The chat and command log, /chatlog, filter rules, /chatfilter test, filtering and screening. */
class ChatGuardJobsTest {
    static TestNetwork n;
    static StandInPlayer staff;

    @BeforeAll
    static void start() throws Exception {
        n = TestNetwork.start();
        staff = n.join(Rows.name("Cgs"), "shottycore.chatlog", "shottycore.chatfilter", "shottycore.chatfilter.alerts");
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
    }

    /**
     * Fires the chat event and waits for every listener, then returns whether the final result
     * still allows the message.
     */
    static boolean chatAllowed(TestNetwork net, StandInPlayer p, String text) throws Exception {
        return net.proxy.events().fire(new PlayerChatEvent(p, text)).get().getResult().isAllowed();
    }

    @Test
    void chatAndCommandsAreLoggedAndShown() throws Exception {
        StandInPlayer p = n.join(Rows.name("Log"));
        n.chat(p, "hello there");
        n.chat(p, "/spawn now");
        // This /login line must never be logged: only two rows are expected below, and the
        // password must never reach staff.
        n.chat(p, "/login secret123");
        // Rows come back in id order, with is_command 0 for chat and 1 for the /spawn line.
        assertEquals(List.of(List.of("hello there", "0", "lobby"), List.of("/spawn now", "1", "lobby")), Rows.await(n, 2,
                "SELECT message, is_command, server FROM chat_log WHERE uuid = ? ORDER BY id", p.getUniqueId().toString()));
        n.run(staff, "chatlog " + p.getUsername());
        n.await(staff, "Chat log of " + p.getUsername());
        n.await(staff, "[lobby] hello there");
        n.await(staff, "[lobby] /spawn now");
        n.run(staff, "chatlog");
        n.await(staff, "Usage: /chatlog <player> [page]");
        assertEquals(0, Rows.count(staff.received(), "secret123"));
    }

    @Test
    void rulesAreManagedAndTested() throws Exception {
        String word = Rows.name("zorp");
        n.run(staff, "chatfilter add block " + word);
        n.await(staff, "Added a filter rule to block: " + word);
        // Adding the same rule a second time is refused.
        n.run(staff, "chatfilter add block " + word);
        n.await(staff, "That filter rule already exists.");
        // A pattern that does not compile is refused when it is added, not when it is used.
        n.run(staff, "chatfilter addregex flag ([unclosed");
        n.await(staff, "That is not a valid regular expression.");
        // A subcommand with no arguments answers with the usage text, which begins with list.
        n.run(staff, "chatfilter add");
        n.await(staff, "Usage: /chatfilter list");
        // The rule id is read from the table, because the add reply does not show it.
        String id = Rows.of(n, "SELECT id FROM chat_filter WHERE pattern = ?", word).getFirst().getFirst();
        n.run(staff, "chatfilter list");
        n.await(staff, "#" + id + " block " + word + " (text, by " + staff.getUsername() + ")");
        // A rule matches a word inside a longer message, even one followed by punctuation.
        n.run(staff, "chatfilter test you are a " + word + "!");
        n.await(staff, "Matches rule #" + id + " (block): " + word);
        n.run(staff, "chatfilter test a friendly message");
        n.await(staff, "That message passes the filter.");
        n.run(staff, "chatfilter remove " + id);
        n.await(staff, "Filter rule #" + id + " was removed.");
        n.run(staff, "chatfilter remove " + id);
        n.await(staff, "There is no filter rule #" + id + ".");
        // Only the successful add and remove are audited, so the refused attempts add no rows.
        assertEquals(2, Rows.await(n, 2, "SELECT id FROM audit_log WHERE actor_name = ? AND action IN ('filter.add', 'filter.remove')",
                staff.getUsername()).size());
    }

    @Test
    void chatAndListedCommandsAreFiltered() throws Exception {
        String bad = Rows.name("blok"), odd = Rows.name("flg");
        n.run(staff, "chatfilter add block " + bad);
        n.await(staff, "Added a filter rule to block: " + bad);
        // The Java string escapes to the pattern \d+, so the name followed by one or more digits
        // matches.
        n.run(staff, "chatfilter addregex flag " + odd + "\\d+");
        n.await(staff, "Added a filter rule to flag");
        StandInPlayer p = n.join(Rows.name("Chr")), q = n.join(Rows.name("Rcv"));
        // A block rule denies the event, tells the sender and alerts staff with the server and the
        // full text.
        assertFalse(chatAllowed(n, p, "well " + bad + " you"));
        n.await(p, "Your message was blocked by the chat filter.");
        n.await(staff, "[Filter] Blocked " + p.getUsername() + " (lobby): well " + bad + " you");
        // A flag rule lets the message through but still alerts staff.
        assertTrue(chatAllowed(n, p, "see " + odd + "42"));
        n.await(staff, "[Filter] Flagged " + p.getUsername() + " (lobby): see " + odd + "42");
        // A listed command that carries a blocked word is stopped, and executeAsync reports false.
        assertFalse(n.proxy.commands().executeAsync(p, "msg " + q.getUsername() + " you " + bad).get());
        n.await(staff, "Blocked " + p.getUsername() + " (lobby): /msg " + q.getUsername() + " you " + bad);
        n.chat(p, "/msg " + q.getUsername() + " all fine");
        n.await(q, "all fine");
        // The recipient never saw the blocked word, only the clean message.
        assertEquals(0, Rows.count(q.received(), bad));
        // Exactly one of this player's logged lines is marked blocked.
        assertEquals(1, Rows.await(n, 1, "SELECT id FROM chat_log WHERE uuid = ? AND blocked", p.getUniqueId().toString()).size());
        // Party chat is screened by the party module alone: one line, one alert.
        PartyTest.form(n, p, q);
        n.run(q, "pc that " + odd + "7 again");
        n.await(staff, "[Filter] Flagged " + q.getUsername() + " (lobby): /pc that " + odd + "7 again");
        // Only one alert is raised, though the party line could be screened both as a command and
        // by the party module.
        assertEquals(1, Rows.count(staff.received(), "Flagged " + q.getUsername()));
        // The rules are removed so that later tests on this shared network are unaffected.
        for (List<String> rule : Rows.of(n, "SELECT id FROM chat_filter WHERE pattern IN (?, ?)", bad, odd + "\\d+")) {
            n.run(staff, "chatfilter remove " + rule.getFirst());
        }
    }

    @Test
    void msgMailAndPartyChatAreScreened() throws Exception {
        // With check-commands empty, /msg, /mail and /pc are still screened, so these commands run
        // the filter themselves.
        try (TestNetwork m = TestNetwork.start(Map.of("chat-filter.check-commands", List.of()))) {
            StandInPlayer admin = m.join(Rows.name("Cga"), "shottycore.chatfilter", "shottycore.chatfilter.alerts");
            String bad = Rows.name("scrn");
            m.run(admin, "chatfilter add block " + bad);
            m.await(admin, "Added a filter rule");
            StandInPlayer p = m.join(Rows.name("Snd")), q = m.join(Rows.name("Rcv"));
            m.run(p, "msg " + q.getUsername() + " hey " + bad);
            m.await(p, "Your message was blocked by the chat filter.");
            m.await(admin, "Blocked " + p.getUsername() + " (lobby): /msg " + q.getUsername() + " hey " + bad);
            // Clearing the messages keeps the next wait for the blocked notice from matching the
            // earlier one.
            p.clearReceived();
            m.run(p, "mail send " + q.getUsername() + " note " + bad);
            m.await(p, "Your message was blocked by the chat filter.");
            m.run(p, "party invite " + q.getUsername());
            m.run(q, "party accept");
            m.await(p, q.getUsername() + " joined the party.");
            p.clearReceived();
            m.run(p, "pc go " + bad);
            m.await(p, "Your message was blocked by the chat filter.");
            m.await(admin, "Blocked " + p.getUsername() + " (lobby): /pc go " + bad);
            assertEquals(0, Rows.count(q.received(), bad));
            // Removes the rule before this extra network closes.
            m.run(admin, "chatfilter remove " + Rows.of(m, "SELECT id FROM chat_filter WHERE pattern = ?", bad).getFirst().getFirst());
        }
    }
}
