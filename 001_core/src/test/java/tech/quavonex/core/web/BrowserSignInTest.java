/*
 * Follows the whole first sign-in of a staff member through a real browser, from the game command
 * to a signed-in dashboard. A player with panel permission asks for a link in game, and the link
 * must point at the network's loopback web port. The browser then sets a password, reads the shown
 * secret, answers with the code for the current time step, receives ten recovery codes, opens the
 * dashboard, and finally proves that the session survives a page reload.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.TestNetwork;

/** A new staff member follows the link from /panel login in headless Chromium and sets up their sign-in. */
class BrowserSignInTest {

    @Test
    void gameLinkSignsANewStaffMemberInThroughSetup() throws Exception {
        try (TestNetwork n = TestNetwork.start(Map.of("network-name", "Testland")); Browser b = new Browser()) {
            StandInPlayer staff = n.join(PanelSignInTest.name("Brw"), "shottycore.panel");
            n.run(staff, "panel login");
            n.await(staff, "Open the staff panel: sign in");
            // The first link offered to the player that holds a /#/in/ path.
            String link = staff.links().stream().filter(l -> l.contains("/#/in/")).findFirst().orElseThrow();
            assertTrue(link.matches("http://127\\.0\\.0\\.1:" + n.webPort + "/#/in/[\\w-]+"), link);

            b.open(link);
            b.await("document.querySelector('h2').textContent.includes('Set up your sign-in for " + staff.getUsername() + "')");
            b.fill("Password", Map.of("password", PanelClient.PASSWORD));
            String secret = b.await("document.getElementById('secret')?.textContent").getAsString();
            // The time step is the current milliseconds divided by 30,000; for example, 90,000 ms
            // gives step 3.
            b.fill("Authenticator code", Map.of("code", Totp.code(Totp.decode(secret), System.currentTimeMillis() / 30_000)));
            String recovery = b.await("document.getElementById('recovery')?.textContent").getAsString();
            // One recovery code per line, and ten of them.
            assertEquals(10, recovery.split("\n").length, recovery);
            // The game side also tells the player about the new sign-in.
            n.await(staff, "Your panel account was just signed in");

            b.eval("document.querySelector('a[href=\"#/dashboard\"]').click()");
            b.await("document.querySelector('h2').textContent === 'Dashboard' && document.querySelector('#main table')");
            assertEquals("— " + staff.getUsername(), b.eval("document.getElementById('who').textContent").getAsString());
            assertTrue(b.eval("document.getElementById('nav').textContent").getAsString().contains("Sign out"));
            // the session outlives a reload of the page
            b.eval("window.before = true");
            b.call("Page.reload", Map.of());
            b.await("!window.before && document.getElementById('who').textContent === '— " + staff.getUsername() + "'");
        }
    }
}
