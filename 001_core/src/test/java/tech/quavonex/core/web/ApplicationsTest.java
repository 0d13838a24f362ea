/*
 * Walks one staff application from form to deletion through the web panel, the public API and
 * in-game commands. An admin saves a form with two roles, a required age question and a builds
 * question shown only for Builder. A player asks for a link and submits as Helper, then staff note
 * the application and decline it. The finally block removes the saved form from panel_settings, so
 * it never outlives the test.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.velocitypowered.proxy.standin.StandInPlayer;

import org.junit.jupiter.api.Test;

import tech.quavonex.core.TestNetwork;

class ApplicationsTest {

    @Test
    void aFormSavedOnThePanelIsFilledInByAnApplicantAndDecidedByStaff() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            try {
                PanelClient admin = PanelClient.signIn(n, n.join(Web.name("Adm"), "shottycore.panel",
                        "shottycore.applications", "shottycore.applications.form"));
                // link_hours 2 shows up in the player's message below, and cooldown_days 7 is what
                // later makes apply report when the player may apply again.
                JsonObject saved = admin.post("/api/applications/form", "{\"roles\":[\"Helper\",\"Builder\"],\"questions\":["
                        + "{\"id\":\"age\",\"question\":\"How old are you?\",\"kind\":\"short\",\"required\":true,\"max\":20},"
                        + "{\"id\":\"builds\",\"question\":\"Link your builds\",\"kind\":\"short\",\"required\":true,"
                        + "\"visible_if\":{\"field\":\"role\",\"op\":\"eq\",\"value\":\"Builder\"}}],"
                        + "\"email\":\"off\",\"cooldown_days\":7,\"link_hours\":2}").getAsJsonObject();
                assertEquals("panel", admin.get("/api/applications/form").getAsJsonObject().get("source").getAsString(), saved.toString());

                // the player asks for a link; the site opens the form and checks the link
                String name = Web.name("App");
                StandInPlayer p = n.join(name);
                n.run(p, "apply");
                n.await(p, "Apply here: open the form (the link works for 2 hours).");
                // The token is the part after '#' of the clickable link the player received.
                String link = p.links().stream().filter(l -> l.contains("/apply#")).findFirst().orElseThrow();
                assertTrue(link.startsWith("http://127.0.0.1:" + n.webPort + "/apply#"), link);
                String token = link.substring(link.indexOf('#') + 1);
                JsonObject form = Web.get(n, "/api/public/apply");
                assertEquals("[\"Helper\",\"Builder\"]", form.get("roles").toString());
                // The public form still lists both questions; builds is hidden for a Helper only
                // when answers are checked.
                assertEquals(2, form.getAsJsonArray("questions").size());
                assertEquals(name, Web.post(n, "/api/public/apply/check", "{\"token\":\"" + token + "\"}").get("name").getAsString());

                // sent: a missing answer is refused, the builds question is hidden for a helper
                assertEquals(400, Web.call(n, "POST", "/api/public/apply", "{\"token\":\"" + token
                        + "\",\"role\":\"Helper\",\"agree\":true,\"answers\":{}}").statusCode());
                // Age alone is enough for Helper, because builds is visible only when role equals
                // Builder.
                Web.post(n, "/api/public/apply", "{\"token\":\"" + token + "\",\"role\":\"Helper\",\"agree\":true,\"answers\":{\"age\":\"17\"}}");
                // Sending the application uses up the token, so the check now answers 404.
                assertEquals(404, Web.call(n, "POST", "/api/public/apply/check", "{\"token\":\"" + token + "\"}").statusCode());
                String id = Web.rows(n, "SELECT id FROM staff_applications WHERE name = ? AND status = 'NEW'", name).getFirst().getFirst();
                // Clears earlier lines so the await matches only the reply to this apply.
                p.clearReceived();
                n.run(p, "apply");
                n.await(p, "Helper is still being reviewed");

                // staff list it, read it, note it and decline it; the player then waits out the cooldown
                assertTrue(admin.get("/api/applications?state=open").getAsJsonObject().get("rows").toString().contains(name));
                JsonObject one = admin.get("/api/applications/" + id).getAsJsonObject();
                // Only the answered question appears; the hidden builds question is absent.
                assertEquals("[{\"question\":\"How old are you?\",\"answer\":\"17\"}]", one.getAsJsonObject("application").get("answers").toString());
                admin.post("/api/applications/" + id + "/note", "{\"message\":\"Too young for now\"}");
                JsonObject decided = admin.post("/api/applications/" + id + "/status", "{\"status\":\"declined\"}").getAsJsonObject();
                assertEquals("DECLINED", decided.getAsJsonObject("application").get("status").getAsString());
                assertEquals("Too young for now", decided.getAsJsonArray("notes").get(0).getAsJsonObject().get("message").getAsString());
                n.run(p, "apply");
                // The decline starts the cooldown, so apply now names the date it ends.
                n.await(p, "You can apply again from");

                // deleted, it is gone; the form goes back to config.yml's, which has no roles: closed
                assertEquals(200, admin.call("DELETE", "/api/applications/" + id, null, true).status());
                assertEquals(404, admin.call("GET", "/api/applications/" + id, null, true).status());
                // Deleting the panel form falls back to config.yml's form, which has no roles, so
                // the public form reports open as false.
                assertEquals(200, admin.call("DELETE", "/api/applications/form", null, true).status());
                assertEquals(false, Web.get(n, "/api/public/apply").get("open").getAsBoolean());
            } finally {
                // database().update returns a future; get waits up to 10 seconds so the row is
                // gone before the network closes.
                n.core.database().update("DELETE FROM panel_settings WHERE name = 'applications.form'").get(10, TimeUnit.SECONDS);
            }
        }
    }
}
