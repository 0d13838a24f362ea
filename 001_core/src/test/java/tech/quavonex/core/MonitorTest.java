/*
 * Exercises chat monitoring on one network shared by every test. Words from the seeded list flag
 * public chat, private messages, mail, party chat and staff chat, and the chat filter's blocks are
 * filed as flags too. Staff holding the alert permission are told, reviewers get a count when they
 * log in, and the web panel handles flags and edits words. The network starts once, with staff
 * chat monitoring on and the VPN check off, and start waits until the monitor's matcher holds
 * words. Because the network and its tables are shared, player names carry the RUN suffix and
 * checks filter by uuid or name.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.module.monitor.WordMatcher;
import tech.quavonex.core.web.PanelClient;

/** Chat monitoring: the watched words, flags from every channel, staff alerts and the login summary. */
class MonitorTest {
    static TestNetwork net;
    /**
     * A base-36 suffix of System.nanoTime() modulo 100000, at most four characters long; for
     * example, 12345 gives "9ix".
     */
    static final String RUN = Long.toString(System.nanoTime() % 100000, 36);

    @BeforeAll
    static void start() throws Exception {
        net = TestNetwork.start(Map.of("monitor.staff-chat", true, "modules.vpn-check", false));
        // The word list is seeded and loaded off-thread at enable; until then nothing is flagged.
        MonitorModule monitor = net.core.modules().get("monitor", MonitorModule.class).orElseThrow();
        // matcher is private, so it is read through reflection; its size becomes positive once the
        // words have loaded.
        var matcher = MonitorModule.class.getDeclaredField("matcher");
        matcher.setAccessible(true);
        Rows.waitFor(() -> ((WordMatcher) matcher.get(monitor)).size() > 0);
    }

    @AfterAll
    static void stop() throws Exception {
        if (net != null) net.close();
    }

    static String name(String base) {
        return base + RUN;
    }

    /**
     * Counts this player's flags in one channel and category. Rows.count returns the first value
     * of the result as a number.
     */
    static long flags(StandInPlayer p, String channel, String category) throws Exception {
        return Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ? AND channel = ? AND category = ?",
                p.getUniqueId().toString(), channel, category);
    }

    @Test
    void wordListIsInstalled() throws Exception {
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM core_state WHERE name = 'monitor.seeded'"));
        // Rows.count reads the single value here, so this asserts that the stored words version is
        // 2.
        assertEquals(2, Rows.count(net, "SELECT value FROM core_state WHERE name = 'monitor.words-version'"));
        // kys must be stored as a plain pattern under threats, because the chat tests below rely
        // on it.
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM monitor_words WHERE category = 'threats' AND pattern = 'kys'"));
        assertTrue(Rows.count(net, "SELECT COUNT(*) FROM monitor_words") >= 13);
    }

    @Test
    void publicChatIsFlaggedAndStaffAlertedOnce() throws Exception {
        List<String> bus = new CopyOnWriteArrayList<>();
        net.core.bus().subscribe((type, data) -> {
            // The shared bus also carries other tests' events, so only this test's player is
            // recorded. A CopyOnWriteArrayList lets the callback add entries while the test reads
            // them.
            if (type.equals("monitor.flag") && data.get("name").getAsString().equals(name("Chy"))) bus.add(data.get("category").getAsString());
        });
        StandInPlayer staff = net.join(name("Mal"), "shottycore.monitor.alerts");
        StandInPlayer p = net.join(name("Chy"));
        net.chat(p, "just KYS already");
        // The alert gives the category, player, channel and server, and quotes the message as
        // typed even though kys is stored in lower case.
        net.await(staff, "[Monitor] threats: " + p.getUsername() + " in chat on lobby: just KYS already");
        net.awaitConsole("threats: " + p.getUsername());
        Rows.waitFor(() -> flags(p, "chat", "threats") == 1);
        // The flag stores the lower-case match and the lobby server, and starts as OPEN.
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ? AND matched = 'kys' AND server = 'lobby'"
                + " AND status = 'OPEN'", p.getUniqueId().toString()));
        // Spaced letters still match threats, which raises that count to two. The greeting is
        // never flagged, and the address line counts as personal-info.
        net.chat(p, "k y s");
        net.chat(p, "hello there, nice weather");
        net.chat(p, "my home address is secret");
        Rows.waitFor(() -> flags(p, "chat", "personal-info") == 1);
        Rows.waitFor(() -> flags(p, "chat", "threats") == 2);
        assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ? AND message LIKE 'hello%'", p.getUniqueId().toString()));
        // Three flagged messages from one player bring the staff member a single [Monitor] line.
        assertEquals(1, staff.received().stream().filter(l -> l.contains("[Monitor]")).count());
        Rows.waitFor(() -> bus.containsAll(List.of("threats", "personal-info")));
        staff.quit().get();
        p.quit().get();
    }

    @Test
    void privateMessagesMailPartyAndStaffChatAreScanned() throws Exception {
        StandInPlayer staff = net.join(name("Mst"), "shottycore.monitor.alerts", "shottycore.staffchat");
        StandInPlayer p = net.join(name("Pmr"));
        StandInPlayer q = net.join(name("Pmq"));
        // The private message is delivered, flagged in the private channel and logged to
        // private_messages with kind msg.
        net.run(p, "msg " + q.getUsername() + " tell me your home address");
        net.await(q, "tell me your home address");
        Rows.waitFor(() -> flags(p, "private", "personal-info") == 1);
        assertEquals(1, Rows.await(net, 1, "SELECT 1 FROM private_messages WHERE from_uuid = ? AND to_uuid = ? AND kind = 'msg'",
                p.getUniqueId().toString(), q.getUniqueId().toString()).size());

        // Mail is flagged in the mail channel, and the staff alert names that channel.
        net.run(p, "mail send " + q.getUsername() + " i will find you");
        Rows.waitFor(() -> flags(p, "mail", "threats") == 1);
        net.await(staff, "threats: " + p.getUsername() + " in mail");
        assertEquals(1, Rows.await(net, 1, "SELECT 1 FROM private_messages WHERE from_uuid = ? AND kind = 'mail'", p.getUniqueId().toString()).size());

        // q must be in the party before pc reaches it, and each await confirms a step before the
        // next one runs.
        net.run(p, "party invite " + q.getUsername());
        net.await(q, p.getUsername());
        net.run(q, "party accept");
        net.await(p, q.getUsername());
        net.run(q, "pc thinking about suicide");
        Rows.waitFor(() -> flags(q, "party", "self-harm") == 1);
        net.await(staff, "self-harm: " + q.getUsername() + " in ");

        net.run(staff, "sc someone said kys");
        Rows.waitFor(() -> flags(staff, "staff", "threats") == 1);
        // Each message is flagged once, by its own module, and not again as a monitored command.
        assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE uuid IN (?, ?) AND channel = 'command'",
                p.getUniqueId().toString(), q.getUniqueId().toString()));
        for (StandInPlayer x : List.of(staff, p, q)) x.quit().get();
    }

    @Test
    void chatFilterCatchesAreFiled() throws Exception {
        // The RUN suffix makes the word unique, so only the filter rule added here can match it.
        String word = "zorp" + RUN;
        StandInPlayer staff = net.join(name("Flt"), "shottycore.chatfilter");
        StandInPlayer p = net.join(name("Fcp"));
        net.run(staff, "chatfilter add block " + word);
        net.await(staff, word);
        net.chat(p, "buy " + word + " now");
        Rows.waitFor(() -> flags(p, "chat", "filter") == 1);
        // A filter catch is filed under category filter, marked blocked, with severity 1 and the
        // word as the match.
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ? AND blocked AND matched = ? AND severity = 1",
                p.getUniqueId().toString(), word));
        // Sent through /msg, the same word is filed under channel command.
        net.run(p, "msg " + staff.getUsername() + " " + word);
        Rows.waitFor(() -> flags(p, "command", "filter") == 1);
        staff.quit().get();
        p.quit().get();
    }

    @Test
    void staffLoginSummaryCountsOpenFlags() throws Exception {
        StandInPlayer p = net.join(name("Sum"));
        net.chat(p, "kys");
        Rows.waitFor(() -> flags(p, "chat", "threats") == 1);
        // Open flags from every test count, so the expected number is read after this test's flag
        // is stored and just before the reviewer joins.
        long open = Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE status = 'OPEN'");
        StandInPlayer staff = net.join(name("Rev"), "shottycore.monitor");
        net.await(staff, open + " flagged messages wait for review.");
        StandInPlayer plain = net.join(name("Nrv"));
        // The plain player, who lacks shottycore.monitor, gets 4.5 s in which no summary line may
        // arrive.
        Thread.sleep(4500);
        assertFalse(plain.received().stream().anyMatch(l -> l.contains("flagged messages")));
        for (StandInPlayer x : List.of(staff, p, plain)) x.quit().get();
    }

    @Test
    void panelHandlesFlagsAndEditsWords() throws Exception {
        String word = "grumble" + RUN;
        StandInPlayer admin = net.join(name("Mpa"), "shottycore.panel", "shottycore.monitor", "shottycore.monitor.manage");
        StandInPlayer p = net.join(name("Mpp"));
        PanelClient panel = PanelClient.signIn(net, admin);
        // The identical second post must fail, and PanelClient reports that failure as an
        // AssertionError.
        panel.post("/api/monitor/words", "{\"category\":\"threats\",\"pattern\":\"" + word + "\",\"regex\":false}");
        assertThrows(AssertionError.class, () -> panel.post("/api/monitor/words",
                "{\"category\":\"threats\",\"pattern\":\"" + word + "\",\"regex\":false}"));
        net.chat(p, "i " + word + " at you");
        Rows.waitFor(() -> flags(p, "chat", "threats") == 1);
        // Here Rows.count returns the flag's id.
        long id = Rows.count(net, "SELECT id FROM monitor_flags WHERE uuid = ?", p.getUniqueId().toString());
        assertTrue(panel.get("/api/flags/" + id).toString().contains(word));
        // handle returns how many flags changed. The status is stored in upper case along with the
        // note and the handler.
        assertEquals(1, panel.post("/api/flags/handle", "{\"ids\":[" + id + "],\"status\":\"reviewed\",\"note\":\"talked\"}")
                .getAsJsonObject().get("changed").getAsInt());
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE id = ? AND status = 'REVIEWED' AND note = 'talked'"
                + " AND handled_by IS NOT NULL", id));

        long wordId = Rows.count(net, "SELECT id FROM monitor_words WHERE pattern = ?", word);
        // Once the word is deleted, the matcher must drop it: the next chat using it gets 500 ms,
        // and the flag count stays at one.
        assertEquals(200, panel.delete("/api/monitor/words/" + wordId));
        assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM monitor_words WHERE pattern = ?", word));
        net.chat(p, word + " again");
        Thread.sleep(500);
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM monitor_flags WHERE uuid = ?", p.getUniqueId().toString()));
        admin.quit().get();
        p.quit().get();
    }
}
