/*
 * Drives the staff web panel's account features against a running test network and a local
 * GreenMail SMTP server. The features covered are password, authenticator and recovery-code
 * changes, session listing and removal, mail settings and notification choices, the five-try name
 * lock, the mailed password reset, and mail to applicants. Shared static state is built once in
 * start: the SMTP server, the network with web-panel.sign-in-tries set to 1000, and an admin
 * client that points the panel's mail settings at that server. Tests read mail through mail, which
 * polls the server's inbox, and verifyEmail, which confirms an address with the code taken from a
 * mail subject.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velocitypowered.proxy.standin.StandInPlayer;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import tech.quavonex.core.Rows;
import tech.quavonex.core.TestNetwork;

/** The account page, the name lock, the forgotten password by mail, applicant mail. */
class PanelAccountTest {
    /**
     * Bound to port 0 with dynamicPort so a free port is picked; start reads the chosen port back
     * when it saves the mail settings.
     */
    static GreenMail smtp;
    static TestNetwork n;
    static StandInPlayer admin;
    /**
     * Signed in as a player holding the wildcard permission; the mail-settings and application
     * tests act through it.
     */
    static PanelClient boss;

    @BeforeAll
    static void start() throws Exception {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        n = TestNetwork.start(Map.of("web-panel.sign-in-tries", 1000));
        admin = n.join(PanelSignInTest.name("Adm"), "*");
        boss = PanelClient.signIn(n, admin);
        // Mail is enabled with no security and an empty username; the port goes as a string, so
        // the panel sends to GreenMail before any test waits for mail.
        boss.post("/api/email/settings", "{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":\"" + smtp.getSmtp().getPort()
                + "\",\"security\":\"none\",\"username\":\"\",\"from\":\"staff@network.test\",\"from_name\":\"\",\"daily_limit\":\"\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the email.* settings rows written in start so the mail configuration does not
        // outlive this class; it runs before close because it still needs the database.
        n.core.database().update("DELETE FROM panel_settings WHERE name LIKE 'email.%'").get(10, TimeUnit.SECONDS);
        n.close();
        smtp.stop();
    }

    /**
     * Signs a second browser in two steps: the password post returns a ticket, and the ticket plus
     * a code finishes the sign-in. The last step goes through call and its body is returned as is.
     */
    static String signInWithCode(PanelClient web, StandInPlayer staff, String code) throws Exception {
        String ticket = web.post("/api/login", "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"" + PanelClient.PASSWORD + "\"}")
                .getAsJsonObject().get("ticket").getAsString();
        return web.call("POST", "/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + code + "\"}", true).body();
    }

    @Test
    void accountPageChangesPasswordAuthenticatorRecoveryAndSessions() throws Exception {
        StandInPlayer staff = n.join(PanelSignInTest.name("Acc"), "shottycore.panel");
        PanelClient web = PanelClient.signIn(n, staff), other = new PanelClient(n);
        // Gives the account a second session, so the account page below lists two.
        signInWithCode(other, staff, web.totp(1));
        // The plain panel permission does not reach the mail settings.
        assertEquals(403, web.call("GET", "/api/email/settings", null, true).status());
        JsonObject page = web.get("/api/account").getAsJsonObject();
        // A fresh account starts with ten recovery codes.
        assertEquals(10, page.get("recovery_left").getAsInt());
        assertEquals(2, page.getAsJsonArray("sessions").size(), page.toString());
        assertTrue(page.get("mail_ready").getAsBoolean());
        String mine = null, theirs = null;
        for (var s : page.getAsJsonArray("sessions")) {
            if (s.getAsJsonObject().get("current").getAsBoolean()) mine = s.getAsJsonObject().get("id").getAsString();
            else theirs = s.getAsJsonObject().get("id").getAsString();
        }
        // A session cannot delete itself (400); deleting the other one signs it out (401), and
        // deleting the same id again gives 404.
        assertEquals(400, web.call("DELETE", "/api/account/sessions/" + mine, null, true).status());
        web.call("DELETE", "/api/account/sessions/" + theirs, null, true);
        assertEquals(401, other.call("GET", "/api/me", null, true).status());
        assertEquals(404, web.call("DELETE", "/api/account/sessions/" + theirs, null, true).status());
        // a new password ends the other browsers
        signInWithCode(other, staff, web.recovery.getAsJsonArray().get(0).getAsString());
        assertEquals(403, web.call("POST", "/api/account/password", "{\"current\":\"Not-My-Password-9\",\"password\":\"Green-Door-Opens-77\"}", true).status());
        // The reply counts the sessions ended: only other's, so 1; web stays signed in, as its
        // later posts show.
        assertEquals(1, web.post("/api/account/password", "{\"current\":\"" + PanelClient.PASSWORD + "\",\"password\":\"Green-Door-Opens-77\"}")
                .getAsJsonObject().get("signed_out").getAsInt());
        assertEquals(401, other.call("GET", "/api/me", null, true).status());
        // a new authenticator; the old one's codes no longer work
        String old = web.secret;
        // Storing the new secret makes web.totp produce codes for the confirm step.
        web.secret = web.post("/api/account/totp/start", "{\"current\":\"Green-Door-Opens-77\"}").getAsJsonObject().get("secret").getAsString();
        assertEquals(10, web.post("/api/account/totp/confirm", "{\"code\":\"" + web.totp(0) + "\"}").getAsJsonObject().getAsJsonArray("recovery").size());
        // Replaces the ten codes from the confirm step, so fresh holds the only valid set.
        var fresh = web.post("/api/account/recovery", "{\"current\":\"Green-Door-Opens-77\"}").getAsJsonObject().getAsJsonArray("recovery");
        String ticket = other.post("/api/login", "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"Green-Door-Opens-77\"}")
                .getAsJsonObject().get("ticket").getAsString();
        // Current step is epoch millis divided by 30 000; at 1 000 000 000 000 ms that is step 33
        // 333 333, so this code belongs to step 33 333 334 of the old secret.
        String oldCode = Totp.code(Totp.decode(old), System.currentTimeMillis() / 30_000 + 1);
        assertEquals(401, other.call("POST", "/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + oldCode + "\"}", true).status());
        // An original recovery code is refused as well, since the set was replaced twice.
        assertEquals(401, other.call("POST", "/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\""
                + web.recovery.getAsJsonArray().get(1).getAsString() + "\"}", true).status());
        other.post("/api/login/code", "{\"ticket\":\"" + ticket + "\",\"code\":\"" + fresh.get(0).getAsString() + "\"}");
        assertEquals(200, other.call("GET", "/api/account", null, true).status());
        // Expects exactly three distinct audit actions, one for each change made above.
        assertEquals(3, Rows.await(n, 3, "SELECT DISTINCT action FROM audit_log WHERE actor_name = ? AND action IN "
                + "('panel.password', 'panel.authenticator', 'panel.recovery')", staff.getUsername()).size());
    }

    @Test
    void mailSettingsTestMailAddressAndNotificationChoices() throws Exception {
        JsonObject settings = boss.get("/api/email/settings").getAsJsonObject();
        // has_password is false because the settings posted in start carried no password field.
        assertTrue(settings.get("ready").getAsBoolean() && !settings.get("has_password").getAsBoolean(), settings.toString());
        assertEquals(400, boss.call("POST", "/api/email/settings", "{\"enabled\":true,\"host\":\"127.0.0.1\",\"security\":\"ssl3\"}", true).status());
        assertEquals("someone@network.test", boss.post("/api/email/test", "{\"to\":\"someone@network.test\"}").getAsJsonObject().get("to").getAsString());
        // The test mail is found by recipient and a subject containing "Test from ".
        mail("someone@network.test", "Test from ");
        StandInPlayer staff = n.join(PanelSignInTest.name("Ntf"), "shottycore.panel", "shottycore.report.manage", "shottycore.notify.email");
        PanelClient web = PanelClient.signIn(n, staff);
        // Choosing notifications before an address is verified is refused.
        assertEquals(400, web.call("POST", "/api/account/notify", "{\"events\":[\"reports\"]}", true).status());
        assertEquals(400, web.call("POST", "/api/account/email", "{\"email\":\"not an address\"}", true).status());
        String address = verifyEmail(web, staff);
        // Of the three requested events only reports is kept; store and nope are dropped.
        assertEquals("[\"reports\"]", web.post("/api/account/notify", "{\"events\":[\"reports\",\"store\",\"nope\"]}")
                .getAsJsonObject().get("chosen").toString());
        JsonObject page = web.get("/api/account").getAsJsonObject();
        assertEquals(address, page.get("email").getAsString());
        assertEquals("[\"reports\"]", page.getAsJsonObject("notify").get("chosen").toString());
        // Removing the address also clears the chosen notifications.
        web.call("DELETE", "/api/account/email", null, true);
        assertEquals("[]", web.get("/api/account").getAsJsonObject().getAsJsonObject("notify").get("chosen").toString());
    }

    @Test
    void fiveWrongTriesLockTheNameAndTellTheOwner() throws Exception {
        StandInPlayer staff = n.join(PanelSignInTest.name("Lck"), "shottycore.panel");
        PanelClient web = PanelClient.signIn(n, staff);
        String address = verifyEmail(web, staff);
        PanelClient thief = new PanelClient(n);
        // Each of the five wrong passwords fails with 401; the sixth try gets 429 even with the
        // right password.
        for (int i = 0; i < 5; i++) {
            assertEquals(401, thief.call("POST", "/api/login", "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"Guess-Number-" + i + "x\"}", true).status());
        }
        assertEquals(429, thief.call("POST", "/api/login", "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"" + PanelClient.PASSWORD + "\"}", true).status());
        n.await(staff, "Someone tried to sign in to your panel account too often");
        // The lock mail reaches the verified address, which is why the address is verified first.
        mail(address, "sign-in is locked");
        assertEquals(1, Rows.await(n, 1, "SELECT id FROM audit_log WHERE action = 'panel.locked' AND target = ?",
                staff.getUsername()).size());
    }

    @Test
    void wrongTriesSentAtTheSameTimeAllCount() throws Exception {
        StandInPlayer staff = n.join(PanelSignInTest.name("Par"), "shottycore.panel");
        PanelClient.signIn(n, staff);
        List<Callable<Integer>> tries = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String body = "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"Guess-Number-" + i + "x\"}";
            tries.add(() -> new PanelClient(n).call("POST", "/api/login", body, true).status());
        }
        // invokeAll returns only after every task is done, so all five statuses are in before the
        // sixth try.
        try (ExecutorService together = Executors.newVirtualThreadPerTaskExecutor()) {
            for (Future<Integer> status : together.invokeAll(tries)) assertEquals(401, status.get());
        }
        assertEquals(429, new PanelClient(n).call("POST", "/api/login", "{\"name\":\"" + staff.getUsername()
                + "\",\"password\":\"" + PanelClient.PASSWORD + "\"}", true).status());
    }

    @Test
    void forgottenPasswordIsSetAgainFromTheMailedLink() throws Exception {
        StandInPlayer staff = n.join(PanelSignInTest.name("Fgt"), "shottycore.panel");
        PanelClient web = PanelClient.signIn(n, staff);
        String address = verifyEmail(web, staff);
        PanelClient lost = new PanelClient(n);
        assertTrue(lost.post("/api/login/forgot", "{\"name\":\"" + staff.getUsername() + "\"}").getAsJsonObject().get("mail").getAsBoolean());
        // The token is the link path after /#/reset/, up to the first character outside letters,
        // digits, underscore and hyphen.
        Matcher link = Pattern.compile("/#/reset/([A-Za-z0-9_-]+)").matcher(text(mail(address, "Set a new password for")));
        assertTrue(link.find());
        String token = link.group(1);
        assertEquals(staff.getUsername(), lost.post("/api/login/peek", "{\"token\":\"" + token + "\",\"kind\":\"reset\"}")
                .getAsJsonObject().get("name").getAsString());
        String reset = "{\"token\":\"" + token + "\",\"password\":\"Quiet-River-Flows-31\",\"code\":\"";
        // A reset also needs a valid authenticator code; 000000 is refused.
        assertEquals(401, lost.call("POST", "/api/login/reset", reset + "000000\"}", true).status());
        lost.post("/api/login/reset", reset + web.totp(1) + "\"}");
        // A successful reset signs the lost client in and ends web's session, and the token cannot
        // be used a second time.
        assertEquals(200, lost.call("GET", "/api/account", null, true).status());
        assertEquals(401, web.call("GET", "/api/me", null, true).status());
        assertEquals(401, new PanelClient(n).call("POST", "/api/login/reset", reset + web.totp(1) + "\"}", true).status());
        new PanelClient(n).post("/api/login", "{\"name\":\"" + staff.getUsername() + "\",\"password\":\"Quiet-River-Flows-31\"}");
        // Signing in with the new password sends a new-sign-in mail to the verified address.
        mail(address, "New sign-in to ");
    }

    @Test
    void applicantIsMailedWhenTheApplicationIsDecided() throws Exception {
        String name = PanelSignInTest.name("Apl");
        // The row is inserted directly with status NEW and an email address, so deciding it
        // through the panel has someone to mail.
        long id = n.core.database().insert("INSERT INTO staff_applications (uuid, name, role, email, answers, status, created_at, updated_at)"
                + " VALUES (?, ?, 'Helper', ?, '{}', 'NEW', ?, ?)", java.util.UUID.randomUUID().toString(), name,
                name.toLowerCase() + "@player.test", System.currentTimeMillis(), System.currentTimeMillis()).get(10, TimeUnit.SECONDS);
        boss.post("/api/applications/" + id + "/status", "{\"status\":\"accepted\",\"message\":\"See you on Discord\"}");
        MimeMessage m = mail(name.toLowerCase() + "@player.test", "Your staff application was accepted");
        // The mail text is passed as the failure message, so a failed check shows what was sent.
        assertTrue(text(m).contains("You get this email because you applied to be staff on"), text(m));
    }

    /**
     * Sets the address to the lower-cased username at network.test and reads the verification code
     * as the first six characters of the subject. It then posts the code back and returns the
     * verified address for the lock and reset mail.
     */
    static String verifyEmail(PanelClient web, StandInPlayer staff) throws Exception {
        String address = staff.getUsername().toLowerCase() + "@network.test";
        web.post("/api/account/email", "{\"email\":\"" + address + "\"}");
        String code = mail(address, " is your ").getSubject().substring(0, 6);
        web.post("/api/account/email/verify", "{\"code\":\"" + code + "\"}");
        return address;
    }

    /**
     * Polls every 200 ms for up to 20 seconds, comparing only the first To recipient exactly and
     * the subject by substring. getReceivedMessages holds all mail so far, so an earlier match is
     * returned as well.
     */
    static MimeMessage mail(String to, String subject) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < end) {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                if (m.getRecipients(MimeMessage.RecipientType.TO)[0].toString().equals(to) && m.getSubject().contains(subject)) return m;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no mail to " + to + " about " + subject);
    }

    static String text(MimeMessage m) throws Exception {
        // For multipart mail only the first body part is read; otherwise the whole content is
        // turned into a string.
        return m.getContent() instanceof Multipart mp ? String.valueOf(mp.getBodyPart(0).getContent()) : String.valueOf(m.getContent());
    }
}
