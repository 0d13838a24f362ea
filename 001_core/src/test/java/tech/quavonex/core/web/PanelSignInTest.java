package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.Rows;
import tech.quavonex.core.TestNetwork;

/** Signing in to the panel from the game, the event feed, static pages. */
class PanelSignInTest {
    static TestNetwork n;

    @BeforeAll
    static void start() throws Exception {
        // The high sign-in limit keeps the repeated failed sign-ins in these tests from locking
        // anyone out.
        n = TestNetwork.start(Map.of("web-panel.sign-in-tries", 1000, "network-name", "Testland"));
        // The stand-in player keeps plain text only, so the link is shown as the text of the click.
        java.nio.file.Path messages = n.dataDir.resolve("messages.yml");
        java.nio.file.Files.writeString(messages, java.nio.file.Files.readString(messages).replace("<u>sign in</u>", "<u><link></u>"));
        // The messages must be reloaded, or the edited text would not be used.
        n.core.lang().load();
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
    }

    /** A name unique to this run whose stand-in port stays valid (see Rows.name). */
    static String name(String prefix) {
        String name;
        // The suffix is the current nanosecond count modulo 10^9 in base 36, so names from one run
        // hardly ever repeat.
        do name = prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        while ((name.hashCode() & 0x3fff) > 15535);
        return name;
    }

    static String code(StandInPlayer p) throws Exception {
        // Clearing the received messages makes await match the code from this /panel login and not
        // an older one.
        p.clearReceived();
        n.run(p, "panel login");
        Matcher m = Pattern.compile("\\(code (\\d{6})").matcher(n.await(p, "(code "));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void newAccountSignsInFromTheGameAndAgainWithPasswordAndCode() throws Exception {
        StandInPlayer staff = n.join(name("Pnl"), "shottycore.panel");
        PanelClient web = new PanelClient(n);
        assertEquals(401, web.call("GET", "/api/me", null, true).status());
        String code = code(staff);
        // The message must carry the panel's address when the link text shows it, which the
        // messages edit in start makes visible.
        assertTrue(n.await(staff, "(code ").contains("or go to http://127.0.0.1:" + n.webPort));
        String who = "{\"name\":\"" + staff.getUsername() + "\",\"code\":\"";
        // A malformed code answers 401, but the same request with a good code and without the
        // panel's header answers 403.
        assertEquals(401, web.call("POST", "/api/login/game", who + "000000x\"}", true).status());
        assertEquals(403, web.call("POST", "/api/login/game", who + code + "\"}", false).status());
        var setup = web.call("POST", "/api/login/game", who + code + "\"}", true);
        // An account with no password yet gets the setup step instead of a full session.
        assertEquals("setup", setup.json().get("step").getAsString(), setup.body());
        // a setup session reaches only the setup steps
        assertEquals(403, web.call("GET", "/api/dashboard", null, true).status());
        assertEquals("Choose a password first.", web.call("POST", "/api/account/setup/totp", "{}", true).error());
        // password123 is refused as too weak, with 400.
        assertEquals(400, web.call("POST", "/api/account/setup/password", "{\"password\":\"password123\"}", true).status());
        web.post("/api/account/setup/password", "{\"password\":\"" + PanelClient.PASSWORD + "\"}");
        var totp = web.post("/api/account/setup/totp", "{}").getAsJsonObject();
        web.secret = totp.get("secret").getAsString();
        // The authenticator URI carries the network name followed by Staff, with the space
        // encoded, and then the player's name.
        assertTrue(totp.get("uri").getAsString().startsWith("otpauth://totp/Testland%20Staff:" + staff.getUsername()), totp.toString());
        // A five-digit code is refused as bad input, not as a wrong code.
        assertEquals(400, web.call("POST", "/api/account/setup/confirm", "{\"code\":\"12345\"}", true).status());
        String first = web.totp(0);
        var done = web.post("/api/account/setup/confirm", "{\"code\":\"" + first + "\"}").getAsJsonObject();
        // Setup gives ten recovery codes, and the player is told in game that the account was
        // signed in.
        assertEquals(10, done.getAsJsonArray("recovery").size());
        assertEquals(staff.getUsername(), done.getAsJsonObject("me").get("name").getAsString());
        n.await(staff, "Your panel account was just signed in");
        var me = web.get("/api/me").getAsJsonObject();
        // The signed-in player holds only shottycore.panel, so the admin permission shows as
        // false.
        assertFalse(me.getAsJsonObject("permissions").get("shottycore.admin").getAsBoolean());
        web.get("/api/dashboard");
        // sign out here, then in again by name, password and the app's code; a code is taken once
        assertEquals(403, web.call("POST", "/api/logout", null, false).status());
        // Logout answers with a cookie that has Max-Age=0, which ends the session in the browser;
        // the next /api/me answers 401.
        assertTrue(web.call("POST", "/api/logout", null, true).response().headers().firstValue("Set-Cookie").orElseThrow().contains("Max-Age=0"));
        assertEquals(401, web.call("GET", "/api/me", null, true).status());
        String login = "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"";
        assertEquals(401, web.call("POST", "/api/login", login + "Wrong-Kettle-Sings-42\"}", true).status());
        String ticket = web.post("/api/login", login + PanelClient.PASSWORD + "\"}").getAsJsonObject().get("ticket").getAsString();
        // The code already used to confirm setup is refused, because each code is taken once.
        assertEquals(401, web.call("POST", "/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + first + "\"}", true).status());
        String next = web.totp(1);
        web.post("/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + next + "\"}");
        web.get("/api/dashboard");
        PanelClient other = new PanelClient(n);
        ticket = other.post("/api/login", login + PanelClient.PASSWORD + "\"}").getAsJsonObject().get("ticket").getAsString();
        // Another browser trying the code just used in the previous sign-in is refused as well.
        assertEquals(401, other.call("POST", "/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + next + "\"}", true).status());
        // a recovery code works once
        String recovery = done.getAsJsonArray("recovery").get(0).getAsString();
        var in = other.post("/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + recovery + "\"}").getAsJsonObject();
        assertTrue(in.get("recovery_used").getAsBoolean());
        // Using a recovery code leaves nine of the ten.
        assertEquals(9, in.get("recovery_left").getAsInt());
        ticket = new PanelClient(n).post("/api/login", login + PanelClient.PASSWORD + "\"}").getAsJsonObject().get("ticket").getAsString();
        // The same recovery code is refused a second time, even with a new ticket.
        assertEquals(401, other.call("POST", "/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + recovery + "\"}", true).status());
        // from the game once set up: a ticket for step two, by the code or once by the link
        var game = new PanelClient(n).post("/api/login/game", who + code(staff) + "\"}").getAsJsonObject();
        assertEquals("code", game.get("step").getAsString());
        assertEquals("game", game.get("via").getAsString());
        // The game message also carries a link whose token follows "/#/in/"; it is read from the
        // player's chat.
        Matcher link = Pattern.compile("/#/in/([\\w-]+)").matcher(n.await(staff, "/#/in/"));
        assertTrue(link.find());
        String token = "{\"token\":\"" + link.group(1) + "\"";
        // Peek tells whose token this is and whether their account is set up, without using the
        // token.
        var peek = new PanelClient(n).post("/api/login/peek", token + ",\"kind\":\"game\"}").getAsJsonObject();
        assertEquals(staff.getUsername(), peek.get("name").getAsString());
        assertTrue(peek.get("set_up").getAsBoolean());
        assertEquals("game", new PanelClient(n).post("/api/login/game", token + "}").getAsJsonObject().get("via").getAsString());
        // The link token signs in once; a second use answers 401.
        assertEquals(401, new PanelClient(n).call("POST", "/api/login/game", token + "}", true).status());
        // /panel logout ends every browser
        n.run(staff, "panel logout");
        n.await(staff, "You are signed out of the panel everywhere.");
        // The sign-out may reach the sessions a moment after the message, so the test waits until
        // the first browser answers 401.
        Rows.waitFor(() -> web.call("GET", "/api/me", null, true).status() == 401);
        assertEquals(401, web.call("GET", "/api/me", null, true).status());
        assertEquals(401, other.call("GET", "/api/me", null, true).status());
        // Only the distinct actions are compared, sorted by name, so repeated sign-ins give one
        // panel.login row beside panel.setup.
        assertEquals(List.of(List.of("panel.login"), List.of("panel.setup")), Rows.await(n, 2,
                "SELECT DISTINCT action FROM audit_log WHERE actor_name = ? ORDER BY action", staff.getUsername()));
    }

    @Test
    void noPanelPermissionNoSignIn() throws Exception {
        StandInPlayer player = n.join(name("Nop"));
        n.run(player, "panel login");
        // A player without shottycore.panel gets no code, and the console is refused because only
        // players can sign in.
        assertTrue(player.received().stream().noneMatch(l -> l.contains("(code ")));
        n.console("panel login");
        n.awaitConsole("Only players can use this.");
        StandInPlayer staff = n.join(name("Use"), "shottycore.panel");
        n.run(staff, "panel dance");
        // An unknown subcommand answers with the usage line.
        n.await(staff, "/panel login | logout | reset <player>");
        n.run(staff, "panel reset " + player.getUsername());
        // shottycore.panel alone is not enough to reset another player's account.
        n.await(staff, "You do not have permission to do that.");
    }

    @Test
    void staffResetAnotherAccount() throws Exception {
        StandInPlayer staff = n.join(name("Rst"), "shottycore.panel");
        PanelClient web = PanelClient.signIn(n, staff);
        // shottycore.accounts is the extra permission that lets this player reset accounts.
        StandInPlayer admin = n.join(name("Adm"), "shottycore.panel", "shottycore.accounts");
        n.run(admin, "panel reset " + staff.getUsername());
        n.await(admin, "The panel account of " + staff.getUsername() + " was reset.");
        n.await(staff, "Your panel account was reset by " + admin.getUsername());
        // The reset ends the staff member's running session at once.
        assertEquals(401, web.call("GET", "/api/me", null, true).status());
        n.console("panel reset Nobody" + System.nanoTime() % 1000);
        n.awaitConsole("has no panel account.");
        // the same from the panel, by uuid
        web = PanelClient.signIn(n, staff);
        PanelClient boss = PanelClient.signIn(n, admin);
        // The staff member without shottycore.accounts gets 403 resetting the admin by uuid, while
        // the admin's reset of the staff member succeeds.
        assertEquals(403, web.call("POST", "/api/accounts/" + admin.getUniqueId() + "/reset", null, true).status());
        boss.post("/api/accounts/" + staff.getUniqueId() + "/reset", "{}");
        assertEquals(401, web.call("GET", "/api/me", null, true).status());
        // After a reset no password is left stored for the account.
        assertEquals(List.of(), n.core.database().query("SELECT password_hash FROM panel_accounts WHERE uuid = ? AND password_hash IS NOT NULL",
                rs -> rs.getString(1), staff.getUniqueId().toString()).get());
    }

    @Test
    void eventFeedStreamsNewReports() throws Exception {
        // This staff member can manage reports but holds no ticket permission.
        StandInPlayer staff = n.join(name("Sse"), "shottycore.panel", "shottycore.report.manage");
        PanelClient web = PanelClient.signIn(n, staff);
        PanelClient.Feed feed = web.events();
        StandInPlayer reporter = n.join(name("Rpt")), target = n.join(name("Bad"));
        // ticket events reach only staff who handle tickets
        n.run(reporter, "ticket new where is the shop");
        n.await(reporter, "was opened");
        n.run(reporter, "report " + target.getUsername() + " flying around");
        String data = feed.await("report.new");
        // The line after the event names its data, a JSON object that includes the reported
        // player.
        assertTrue(data.startsWith("data: {") && data.contains(target.getUsername()), feed.lines().toString());
        assertFalse(feed.lines().contains("event: ticket.new"), feed.lines().toString());
    }

    @Test
    void staticPagesAndApply() throws Exception {
        PanelClient web = new PanelClient(n);
        var index = web.call("GET", "/", null, false);
        assertEquals(200, index.status());
        assertTrue(index.body().contains("Testland") && !index.body().contains("{{network}}"));
        // /tickets answers with the same page as /, so the page itself handles its own routes.
        assertEquals(index.body(), web.call("GET", "/tickets", null, false).body());
        var appeal = web.call("GET", "/appeal", null, false);
        assertTrue(appeal.body().contains("appeal.js"), appeal.body());
        for (String js : List.of("/app.js", "/common.js", "/screens.js", "/appeal.js", "/panel.css")) {
            assertEquals(200, web.call("GET", js, null, false).status(), js);
        }
        // A file the panel does not serve answers 404.
        assertEquals(404, web.call("GET", "/nothing.js", null, false).status());
        // A body of about 70,000 characters is refused as too large, with 413.
        assertEquals(413, web.call("POST", "/api/login", "{\"name\":\"" + "x".repeat(70_000) + "\"}", true).status());
        StandInPlayer player = n.join(name("App"));
        n.run(player, "apply");
        // With applications closed, /apply answers with a message instead of opening one.
        n.await(player, "Staff applications are closed right now.");
    }
}
