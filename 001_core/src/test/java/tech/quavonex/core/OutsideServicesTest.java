package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velocitypowered.proxy.standin.StandInPlayer;

import jakarta.mail.internet.MimeMessage;
import standin.services.Services;
import tech.quavonex.core.web.PanelClient;

/**
 * The VPN check and the IP-to-country file served by the stand-ins, e-mail through a real SMTP server
 * (GreenMail), all on 127.0.0.1. Run in name order so the slow waits (the 60 s statistics tick, the 60 s gathering
 * of notification mails) overlap.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class OutsideServicesTest {
    static Services services;
    static GreenMail smtp;
    static TestNetwork n;
    static StandInPlayer admin;
    static StandInPlayer geo;
    static PanelClient panel;

    @BeforeAll
    static void start() throws Exception {
        services = new Services(0);
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // The VPN check uses the services' lookup URL and kicks flagged players. Statistics fetch
        // the country file from the services' URL.
        n = TestNetwork.start(Map.of("vpn-check.api-url", services.vpnUrl(), "vpn-check.action", "kick",
                "statistics.geoip", true, "statistics.geoip-url", services.geoipUrl()));
        admin = n.join(Rows.name("Adm"), "*");
        // 10.x is never sent to the VPN check; the stand-in's country file puts it in the US.
        geo = n.joinFrom(Rows.name("Geo"), "10.1.2.3");
        panel = PanelClient.signIn(n, admin);
    }

    @AfterAll
    static void stop() throws Exception {
        // The saved e-mail settings are deleted while the database is still open, before the
        // network closes.
        n.core.database().update("DELETE FROM panel_settings WHERE name LIKE 'email.%'").get(10, TimeUnit.SECONDS);
        n.close();
        smtp.stop();
        services.stop();
    }

    @Test
    void adminSavesSmtpSettingsAndTheTestMailArrives() throws Exception {
        saveMailSettings();
        panel.post("/api/email/test", "{\"to\":\"admin@network.test\"}");
        // The test send must reach GreenMail addressed to the given address.
        assertTrue(mail(m -> m.getSubject().startsWith("Test from ") && to(m).equals("admin@network.test")) != null);
    }

    @Test
    void newReportEmailsASubscribedStaffMember() throws Exception {
        saveMailSettings();
        String address = admin.getUsername().toLowerCase() + "@network.test";
        panel.post("/api/account/email", "{\"email\":\"" + address + "\"}");
        // The verification mail's subject starts with a six-digit code, which is read back and
        // posted to verify the address.
        String code = mail(m -> to(m).equals(address) && m.getSubject().matches("\\d{6} is your .*")).getSubject().substring(0, 6);
        panel.post("/api/account/email/verify", "{\"code\":\"" + code + "\"}");
        // Subscribing to report events is what makes the next report send this admin a mail.
        panel.post("/api/account/notify", "{\"events\":[\"reports\"]}");

        StandInPlayer reporter = n.join(Rows.name("Rpt")), target = n.join(Rows.name("Tgt"));
        n.run(reporter, "report " + target.getUsername() + " spamming");
        // Notifications are gathered for 60 s before they go out.
        assertTrue(mail(m -> to(m).equals(address) && m.getSubject().equals("New report: " + target.getUsername() + " (spamming)")) != null);
    }

    @Test
    void statisticsShowCountriesOnceTheFileIsDownloaded() throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(100);
        while (!List.of(List.of("US")).equals(Rows.of(n, "SELECT country FROM sessions WHERE uuid = ?", geo.getUniqueId().toString()))) {
            assertTrue(System.nanoTime() < end, "the session's country was never filled in");
            Thread.sleep(500);
        }
        JsonObject countries = panel.get("/api/stats?range=7d").getAsJsonObject().getAsJsonObject("countries");
        assertTrue(countries.get("ready").getAsBoolean());
        // On failure, the message carries the whole countries object.
        assertTrue(countries.toString().contains("\"code\":\"US\",\"name\":\"United States\""), countries.toString());
    }

    @Test
    void vpnJoinIsFlaggedAndKickedCleanOneIsNotAndTheRejoinIsCached() throws Exception {
        // Random last octets plus the cache delete make both lookups fresh, so the counter below
        // rises only for real lookups.
        String vpnIp = "203.0.113." + ThreadLocalRandom.current().nextInt(1, 255);
        String cleanIp = "198.51.100." + ThreadLocalRandom.current().nextInt(1, 255);
        n.core.database().update("DELETE FROM vpn_cache WHERE ip IN (?, ?)", vpnIp, cleanIp).get(10, TimeUnit.SECONDS);
        int before = services.vpnLookups.get();
        String vpn = Rows.name("Vpn");
        n.proxy.join(vpn, vpnIp, 772, "vanilla").get(30, TimeUnit.SECONDS);
        // The alert names the provider and country the lookup returned, and the player is then
        // kicked.
        n.await(admin, vpn + " joined through a VPN or proxy (Example Tunnel VPN, NL).");
        awaitGone(vpn);

        StandInPlayer clean = n.joinFrom(Rows.name("Cln"), cleanIp);
        // Both addresses are cached after their first lookup.
        Rows.await(n, 1, "SELECT ip FROM vpn_cache WHERE ip = ?", cleanIp);
        Rows.await(n, 1, "SELECT ip FROM vpn_cache WHERE ip = ?", vpnIp);
        n.proxy.join(vpn, vpnIp, 772, "vanilla").get(30, TimeUnit.SECONDS);
        awaitGone(vpn);
        assertEquals(2, Rows.count(admin.received(), vpn + " joined through a VPN"));
        assertEquals(0, Rows.count(admin.received(), clean.getUsername() + " joined through"));
        assertTrue(clean.isActive());
        // Two lookups in all: the first VPN join and the clean join. The VPN rejoin adds none.
        assertEquals(before + 2, services.vpnLookups.get(), "the rejoin is answered from the cache");
    }

    private static void saveMailSettings() throws Exception {
        // The port is posted as a string, and the username, sender name and daily limit are posted
        // as empty strings.
        panel.post("/api/email/settings", "{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":\"" + smtp.getSmtp().getPort()
                + "\",\"security\":\"none\",\"username\":\"\",\"from\":\"staff@network.test\",\"from_name\":\"\",\"daily_limit\":\"\"}");
    }

    /** Waits up to 100 s for a received mail that matches. */
    private static MimeMessage mail(Match match) throws Exception {
        // Polls every 200 ms. If nothing matches within 100 s, the AssertionError reports how many
        // mails did arrive.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(100);
        while (System.nanoTime() < end) {
            for (MimeMessage m : smtp.getReceivedMessages()) if (match.test(m)) return m;
            Thread.sleep(200);
        }
        throw new AssertionError("no such mail among " + smtp.getReceivedMessages().length);
    }

    /**
     * Lets the predicate throw checked exceptions, which the MimeMessage getters declare.
     */
    private interface Match {
        boolean test(MimeMessage m) throws Exception;
    }

    private static String to(MimeMessage m) {
        try {
            // Returns the first To address. Any failure, such as a message with no To header
            // giving a null array, yields an empty string.
            return m.getRecipients(MimeMessage.RecipientType.TO)[0].toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void awaitGone(String name) throws InterruptedException {
        // Up to 200 checks, 50 ms apart, which comes to about 10 s.
        for (int i = 0; i < 200 && n.proxy.getPlayer(name).isPresent(); i++) Thread.sleep(50);
        assertTrue(n.proxy.getPlayer(name).isEmpty(), name + " was not kicked");
    }
}
