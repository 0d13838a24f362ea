/*
 * Exercises the panel's moderation API against one running network shared by every test. Two staff
 * sessions are set up once: boss belongs to a player holding every permission and help to one
 * holding only shottycore.panel, so most tests run an action as boss and repeat it as help to get
 * 403. Each test joins fresh players with unique names and acts on ids it gets from game messages
 * or from API lists, so tests don't see each other's rows. Expected statuses follow one pattern:
 * 400 for bad input, 403 for missing permission or header, 404 for an unknown id and 409 when the
 * thing is already in the wanted state.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.Rows;
import tech.quavonex.core.TestNetwork;

/** Dashboard, reports, punishments, players, notes, watchlist, tickets, chat log, appeals, audit, reasons, filter, parties. */
class PanelModerationTest {
    static TestNetwork n;
    static StandInPlayer admin, helper;
    static PanelClient boss, help;

    @BeforeAll
    static void start() throws Exception {
        // The high sign-in limit keeps the many sign-ins of this class and of the shared helpers
        // from being refused.
        n = TestNetwork.start(Map.of("web-panel.sign-in-tries", 1000));
        // The "*" permission is what lets boss reach the routes that help is refused.
        admin = n.join(PanelSignInTest.name("Adm"), "*");
        helper = n.join(PanelSignInTest.name("Hlp"), "shottycore.panel");
        boss = PanelClient.signIn(n, admin);
        help = PanelClient.signIn(n, helper);
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
    }

    static String name(String prefix) {
        return PanelSignInTest.name(prefix);
    }

    static long id(String text, String prefix) {
        // Pattern.quote makes a prefix such as "#" match literally, and the first digits after it
        // are taken; for "report #42 filed" with "#", the answer is 42.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+)").matcher(text);
        assertTrue(m.find(), text);
        return Long.parseLong(m.group(1));
    }

    @Test
    void dashboardAndReports() throws Exception {
        StandInPlayer reporter = n.join(name("Rpt")), target = n.join(name("Bad"));
        n.run(reporter, "report " + target.getUsername() + " x-ray mining");
        long id = id(n.await(admin, "reported " + target.getUsername()), "#");
        JsonObject dash = boss.get("/api/dashboard").getAsJsonObject();
        // Other tests on the shared network may also leave reports open, so the count is only
        // required to be at least one.
        assertTrue(dash.getAsJsonObject("counts").get("open_reports").getAsInt() >= 1, dash.toString());
        assertTrue(dash.toString().contains(admin.getUsername()), dash.toString());
        assertEquals(403, help.call("GET", "/api/reports", null, true).status());
        assertTrue(boss.get("/api/reports?status=open").toString().contains("x-ray mining"));
        // The first claim must succeed, so that the second claim on the same report gets 409 with
        // an "already claimed" error.
        boss.post("/api/reports/" + id + "/claim", "{}");
        var again = boss.call("POST", "/api/reports/" + id + "/claim", "{}", true);
        assertEquals(409, again.status());
        assertTrue(again.error().contains("already claimed"), again.body());
        // Closing stores the outcome text, which is then looked for among the closed reports.
        boss.post("/api/reports/" + id + "/close", "{\"outcome\":\"warned him\"}");
        assertTrue(boss.get("/api/reports?status=closed").toString().contains("warned him"));
    }

    @Test
    void punishFromThePanelHistoryAndLift() throws Exception {
        StandInPlayer target = n.join(name("Pun"));
        String body = "{\"type\":\"MUTE\",\"player\":\"" + target.getUsername() + "\",\"reason\":\"spam in chat\",\"duration\":\"1d\"}";
        // Without the panel's header even the all-permission client gets 403, so the header is
        // checked whatever the caller's rights.
        assertEquals(403, boss.call("POST", "/api/punishments", body, false).status());
        assertEquals(403, help.call("POST", "/api/punishments", body, true).status());
        // JAIL is not a punishment type the panel takes, so the body is rejected as bad input.
        assertEquals(400, boss.call("POST", "/api/punishments", body.replace("MUTE", "JAIL"), true).status());
        // The name is "NoSuch" plus a number below 1000; no joined player has it, so the panel
        // answers 404.
        assertEquals(404, boss.call("POST", "/api/punishments", body.replace(target.getUsername(), "NoSuch" + System.nanoTime() % 1000), true).status());
        long id = boss.post("/api/punishments", body).getAsJsonObject().get("id").getAsLong();
        n.await(target, "muted");
        var history = boss.get("/api/punishments?type=MUTE&state=active&q=" + target.getUsername()).toString();
        // The history must show the reason but never a target_ip field, even to a client holding
        // every permission.
        assertTrue(history.contains("spam in chat") && !history.contains("target_ip"), history);
        boss.post("/api/punishments/" + id + "/revoke", "{\"reason\":\"served\"}");
        // A revoke that was already done answers 409, and the database row must then show the
        // punishment as no longer active.
        assertEquals(409, boss.call("POST", "/api/punishments/" + id + "/revoke", "{\"reason\":\"again\"}", true).status());
        assertEquals(List.of(false), n.core.database().query("SELECT active FROM punishments WHERE id = ?", rs -> rs.getBoolean(1), id).get());
    }

    @Test
    void playersProfilesNotesWatchlistAndChatLog() throws Exception {
        StandInPlayer p = n.join(name("Prf"));
        n.chat(p, "hello from the profile test");
        String uuid = p.getUniqueId().toString();
        // The player row is written after the join, so the test waits for it before searching by
        // name.
        Rows.await(n, 1, "SELECT 1 FROM players WHERE uuid = ?", uuid);
        assertTrue(boss.get("/api/players?q=" + p.getUsername()).toString().contains(uuid));
        assertEquals(403, help.call("GET", "/api/players/" + uuid, null, true).status());
        // A path that is not a UUID is refused as bad input before any lookup.
        assertEquals(400, boss.call("GET", "/api/players/not-a-uuid", null, true).status());
        boss.post("/api/players/" + uuid + "/notes", "{\"text\":\"seen near the spawn grief\"}");
        boss.post("/api/players/" + uuid + "/watch", "{\"note\":\"keep an eye\"}");
        assertTrue(boss.get("/api/watchlist").toString().contains("keep an eye"));
        JsonObject profile = boss.get("/api/players/" + uuid).getAsJsonObject();
        assertEquals(p.getUsername(), profile.getAsJsonObject("player").get("name").getAsString());
        assertTrue(profile.get("notes").toString().contains("seen near the spawn grief"), profile.toString());
        assertTrue(profile.get("watch").toString().contains("keep an eye"), profile.toString());
        // Removing the watch entry must take the player off the watchlist entirely, which is
        // checked by uuid.
        boss.call("DELETE", "/api/players/" + uuid + "/watch", null, true);
        assertFalse(boss.get("/api/watchlist").toString().contains(uuid));
        // Chat lines reach the log some time after they are sent, so the log is polled every 200
        // ms for up to 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!boss.get("/api/chatlog?player=" + p.getUsername()).toString().contains("hello from the profile test")) {
            assertTrue(System.currentTimeMillis() < end, "the chat line never reached the chat log");
            Thread.sleep(200);
        }
    }

    @Test
    void staffAnswerTickets() throws Exception {
        StandInPlayer p = n.join(name("Tkt"));
        n.run(p, "ticket new my house was griefed");
        // The ticket id comes from the message the player gets when the ticket opens, read after
        // its "#".
        long id = id(n.await(p, "was opened"), "#");
        assertTrue(boss.get("/api/tickets?status=open").toString().contains("my house was griefed"));
        boss.post("/api/tickets/" + id + "/claim", "{}");
        boss.post("/api/tickets/" + id + "/reply", "{\"message\":\"we are on it\"}");
        // A staff reply from the panel must also reach the player in game.
        n.await(p, "we are on it");
        assertTrue(boss.get("/api/tickets/" + id).toString().contains("we are on it"));
        boss.post("/api/tickets/" + id + "/close", "{}");
        // A closed ticket takes no more replies (409), and an id with no ticket answers 404.
        assertEquals(409, boss.call("POST", "/api/tickets/" + id + "/reply", "{\"message\":\"late\"}", true).status());
        assertEquals(404, boss.call("GET", "/api/tickets/999999999", null, true).status());
    }

    @Test
    void bannedPlayerAppealsAndStaffDecide() throws Exception {
        StandInPlayer p = n.join(name("Apl"));
        long id = boss.post("/api/punishments", "{\"type\":\"BAN\",\"player\":\"" + p.getUsername()
                + "\",\"reason\":\"griefing\",\"duration\":\"7d\"}").getAsJsonObject().get("id").getAsLong();
        // A client that never signed in stands for the banned player using the public appeal page.
        PanelClient visitor = new PanelClient(n);
        // The name is sent in lower case, so the lookup must match names without regard to case;
        // the id is written with its "#", as players see it.
        String who = "{\"id\":\"#" + id + "\",\"name\":\"" + p.getUsername().toLowerCase() + "\"";
        // A right id with the wrong name answers 404.
        assertEquals(404, visitor.call("POST", "/api/public/appeal/lookup", "{\"id\":\"#" + id + "\",\"name\":\"Someone\"}", true).status());
        assertEquals("griefing", visitor.post("/api/public/appeal/lookup", who + "}").getAsJsonObject().get("reason").getAsString());
        var sent = visitor.post("/api/public/appeal", who + ",\"message\":\"I did not grief, it was my brother on my account\",\"contact\":\"\"}");
        assertEquals("OPEN", sent.getAsJsonObject().getAsJsonObject("appeal").get("status").getAsString());
        // A second appeal against the same ban answers 409.
        assertEquals(409, visitor.call("POST", "/api/public/appeal", who + ",\"message\":\"Please, I really did not grief anything\"}", true).status());
        n.await(admin, "New appeal from " + p.getUsername());
        long appeal = -1;
        // The open appeal is found through its punishment id; if none matches, appeal stays -1 and
        // the checks below fail.
        for (var a : boss.get("/api/appeals?status=open").getAsJsonArray()) {
            if (a.getAsJsonObject().get("punishment_id").getAsLong() == id) appeal = a.getAsJsonObject().get("id").getAsLong();
        }
        assertEquals(403, help.call("POST", "/api/appeals/" + appeal + "/decide", "{\"decision\":\"accept\"}", true).status());
        boss.post("/api/appeals/" + appeal + "/decide", "{\"decision\":\"accept\",\"response\":\"ok, welcome back\"}");
        // Once decided, an appeal cannot be decided again, and accepting it has already lifted the
        // ban in the database.
        assertEquals(409, boss.call("POST", "/api/appeals/" + appeal + "/decide", "{\"decision\":\"deny\"}", true).status());
        assertEquals(List.of(false), n.core.database().query("SELECT active FROM punishments WHERE id = ?", rs -> rs.getBoolean(1), id).get());
        assertEquals("ACCEPTED", visitor.post("/api/public/appeal/lookup", who + "}").getAsJsonObject().getAsJsonObject("appeal").get("status").getAsString());
        Rows.await(n, 1, "SELECT id FROM audit_log WHERE action = 'appeal.accept' AND actor_name = ?", admin.getUsername()); // written async
        assertTrue(boss.get("/api/audit?q=appeal.accept").toString().contains(admin.getUsername()));
        assertEquals(403, help.call("GET", "/api/audit", null, true).status());
    }

    @Test
    void reasonsAndChatFilterRules() throws Exception {
        // Names with '+', '%' and a space, removed as the page sends them (encodeURIComponent).
        String reason = name("Rsn") + "+Ads 100%";
        // A KICK reason with a duration is refused as bad input, while the BAN below with a
        // duration is taken.
        assertEquals(400, boss.call("POST", "/api/reasons", "{\"kind\":\"KICK\",\"name\":\"" + reason + "\",\"duration\":\"1d\"}", true).status());
        boss.post("/api/reasons", "{\"kind\":\"BAN\",\"name\":\"" + reason + "\",\"duration\":\"7d\",\"description\":\"test\"}");
        assertTrue(help.get("/api/reasons").toString().contains(reason));
        assertEquals(403, help.call("POST", "/api/reasons", "{\"kind\":\"BAN\",\"name\":\"x\"}", true).status());
        // URLEncoder turns a space into "+" but a literal "+" into "%2B", so replacing "+"
        // afterwards changes only spaces: "Rsn1a+Ads 100%" becomes "Rsn1a%2BAds%20100%25".
        String path = "/api/reasons/BAN/" + URLEncoder.encode(reason, StandardCharsets.UTF_8).replace("+", "%20");
        assertEquals(200, boss.call("DELETE", path, null, true).status());
        assertFalse(boss.get("/api/reasons").toString().contains(reason));
        // Deleting the same reason again answers 404, which shows the first delete removed it.
        assertEquals(404, boss.call("DELETE", path, null, true).status());

        // A numeric suffix below 100000 keeps the word from clashing with one left over from
        // another run.
        String word = "badword" + System.nanoTime() % 100000;
        boss.post("/api/filter", "{\"pattern\":\"" + word + "\",\"regex\":false,\"action\":\"block\"}");
        // The same plain pattern a second time is refused, and so is a regex that does not
        // compile.
        assertEquals(400, boss.call("POST", "/api/filter", "{\"pattern\":\"" + word + "\",\"regex\":false,\"action\":\"block\"}", true).status());
        assertEquals(400, boss.call("POST", "/api/filter", "{\"pattern\":\"(unclosed\",\"regex\":true,\"action\":\"flag\"}", true).status());
        long rule = -1;
        // The new rule's id is found by its pattern; if none matches, rule stays -1 and the second
        // delete still answers 404.
        for (var f : boss.get("/api/filter").getAsJsonArray()) {
            if (f.getAsJsonObject().get("pattern").getAsString().equals(word)) rule = f.getAsJsonObject().get("id").getAsLong();
        }
        boss.call("DELETE", "/api/filter/" + rule, null, true);
        assertEquals(404, boss.call("DELETE", "/api/filter/" + rule, null, true).status());
    }

    @Test
    void staffSeeAndDisbandParties() throws Exception {
        StandInPlayer a = n.join(name("Pa")), b = n.join(name("Pb"));
        n.run(a, "party invite " + b.getUsername());
        // The party exists only once the invite is accepted, which the join message confirms
        // before the list is read.
        n.run(b, "party accept " + a.getUsername());
        n.await(a, "joined the party");
        long id = -1;
        for (var p : boss.get("/api/parties").getAsJsonObject().getAsJsonArray("parties")) {
            // The party holding player a is picked out of the list by name, and its id must be
            // found.
            if (p.toString().contains(a.getUsername())) id = p.getAsJsonObject().get("id").getAsLong();
        }
        assertTrue(id >= 0);
        assertEquals(403, help.call("POST", "/api/parties/" + id + "/disband", "{}", true).status());
        // The disband answer must no longer contain the party, and the other member is told in
        // game.
        assertFalse(boss.post("/api/parties/" + id + "/disband", "{}").toString().contains(a.getUsername()));
        n.await(b, "disbanded");
        assertEquals(404, boss.call("POST", "/api/parties/" + id + "/disband", "{}", true).status());
    }
}
