/*
 * Exercises the public site end to end on a TestNetwork. A signed-in staffer writes a profile,
 * news and rules on the panel, and the same data is read back anonymously through the /api/public
 * endpoints with the Web helpers. Game state also feeds the site: server presence and the sessions
 * table drive the network page and the leaderboards. The second test routes a backend's web map
 * through the panel, served by a local Services instance. That instance sits outside the network's
 * try-with-resources, so it is stopped in finally. Each test starts its own network, so the two
 * tests share no state.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.velocitypowered.proxy.standin.StandInPlayer;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;

import org.junit.jupiter.api.Test;

import standin.services.Services;
import tech.quavonex.core.TestNetwork;

class PublicSiteTest {

    @Test
    void theStaffTeamAStafferOwnProfileServerStatusAndLeaderboardsArePublic() throws Exception {
        // The two config keys give survival a display label and a description; the asserts below
        // expect these strings in place of the raw server key.
        try (TestNetwork n = TestNetwork.start(Map.of("public-api.servers.survival.label", "Survival Island",
                "public-api.servers.survival.about", "Build and trade"))) {
            var lp = LuckPermsProvider.get();
            // The group carries the staffchat permission and the player inherits it, which is what
            // puts them on the public staff list; the panel permission only lets them sign in.
            Group mods = lp.getGroupManager().createAndLoadGroup("h8mods").join();
            mods.data().add(Node.builder("shottycore.staffchat").build());
            String name = Web.name("Mod");
            StandInPlayer mod = n.join(name, "shottycore.panel");
            lp.getUserManager().getUser(mod.getUniqueId()).data().add(InheritanceNode.builder("h8mods").build());
            // Being connected to survival is what makes the network page list the staffer there
            // and gives the player an open session row for the leaderboard check.
            mod.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);

            // the staffer writes their own profile on the panel
            PanelClient panel = PanelClient.signIn(n, mod);
            // The about text holds a run of three spaces that the public row returns as single
            // spaces, and favourite is the server key, shown publicly as its configured label.
            panel.post("/api/account/profile", "{\"about\":\"Builds   bridges\",\"favourite\":\"survival\",\"since\":\"2020-01-02\"}");
            JsonObject own = panel.get("/api/account/profile").getAsJsonObject();
            // The profile link is built from the web port and the exact player name, and the
            // profile must be listed for the team page to show it.
            assertEquals("http://127.0.0.1:" + n.webPort + "/staff/" + name, own.get("page").getAsString(), own.toString());
            assertTrue(own.get("listed").getAsBoolean());

            // the team page and the member page show it; the network page shows them on the server
            JsonObject row = Web.find(Web.list(n, "/api/public/staff"), "name", name);
            assertEquals("Builds bridges", row.get("about").getAsString());
            assertEquals("Survival Island", row.get("favouriteServer").getAsString());
            // The single-member endpoint must return exactly the same object as the team list row,
            // not a subset of it.
            assertEquals(row, Web.get(n, "/api/public/staff/" + name));
            assertEquals(404, Web.call(n, "GET", "/api/public/staff/Nobody_h8", null).statusCode());
            JsonObject survival = Web.find(Web.get(n, "/api/public/network").getAsJsonArray("servers"), "name", "survival");
            assertEquals("Build and trade", survival.get("about").getAsString());
            // The player count is only required to be at least one, the staffer connected above.
            assertTrue(survival.get("online").getAsBoolean() && survival.get("players").getAsInt() >= 1);
            assertTrue(survival.get("staff").toString().contains(name), survival.toString());

            // an open session of an online player counts toward the last 30 days
            Web.await(n, "1", "SELECT COUNT(*) FROM sessions WHERE uuid = ? AND left_at IS NULL", mod.getUniqueId().toString());
            // Moving joined_at back 20 days (1,728,000,000 ms) checks that time up to now is
            // counted for a session still open, not only for closed sessions.
            n.core.database().update("UPDATE sessions SET joined_at = ? WHERE uuid = ? AND left_at IS NULL",
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20), mod.getUniqueId().toString()).get(10, TimeUnit.SECONDS);
            JsonObject month = Web.find(Web.get(n, "/api/public/leaderboards").getAsJsonArray("boards"), "id", "month");
            assertTrue(Web.find(month.getAsJsonArray("rows"), "name", name).get("value").getAsLong() >= TimeUnit.DAYS.toMillis(20));
        }
    }

    @Test
    void newsAndRulesWrittenOnThePanelArePublicAndTheMapPassesThrough() throws Exception {
        Services map = new Services(0);
        // Turns on the in-game /rules command and points survival's map at the local service's
        // address.
        try (TestNetwork n = TestNetwork.start(Map.of("site-rules.in-game", true, "map.servers.survival", map.mapUrl()))) {
            // The editor holds one permission for each panel area used below.
            StandInPlayer editor = n.join(Web.name("Edi"), "shottycore.panel", "shottycore.news", "shottycore.rules", "shottycore.map");
            PanelClient panel = PanelClient.signIn(n, editor);

            // news: a draft is not public; published it is; its address stays when the title is fixed; deleted it is gone
            String title = "Big update " + Web.name("n");
            JsonObject post = panel.post("/api/news", "{\"title\":\"" + title + "\",\"kind\":\"news\",\"body\":\"First part.\\n\\nSecond part.\"}")
                    .getAsJsonObject();
            String id = post.get("id").getAsString(), slug = post.get("slug").getAsString();
            // An unpublished draft is not found at its slug.
            assertEquals(404, Web.call(n, "GET", "/api/public/news/" + slug, null).statusCode());
            panel.post("/api/news/" + id + "/publish", "{\"publish\":true}");
            // The title is edited after publishing; the slug must stay the same, so the old
            // address is read below.
            panel.post("/api/news/" + id, "{\"title\":\"" + title + " fixed\",\"kind\":\"news\",\"body\":\"First part.\\n\\nSecond part.\"}");
            JsonObject shown = Web.get(n, "/api/public/news/" + slug);
            assertEquals(title + " fixed", shown.get("title").getAsString());
            // The blank line in the body splits it into two paragraphs, returned as a JSON array.
            assertEquals("[\"First part.\",\"Second part.\"]", shown.get("body").toString());
            assertEquals(slug, Web.find(Web.list(n, "/api/public/news"), "slug", slug).get("slug").getAsString());
            assertEquals(200, panel.call("DELETE", "/api/news/" + id, null, true).status());
            assertEquals(404, Web.call(n, "GET", "/api/public/news/" + slug, null).statusCode());

            // rules: saved on the panel, read by the site and by /rules in game
            panel.post("/api/rules", "{\"sections\":[{\"title\":\"Chat\",\"rules\":[\"Be kind to h8\",\"No spam\"]}]}");
            assertTrue(Web.call(n, "GET", "/api/public/rules", null).body().contains("Be kind to h8"));
            n.run(editor, "rules");
            // The same saved rules reach the in-game command and are awaited as a chat message to
            // the editor.
            n.await(editor, "Be kind to h8");

            // the map of survival through the panel: its page and a tile; not without a session
            assertEquals("[\"survival\"]", panel.get("/api/maps").getAsJsonObject().get("servers").toString());
            var page = panel.call("GET", "/map/survival/", null, false);
            assertEquals(200, page.status());
            assertTrue(page.body().contains("Web map"));
            var tile = panel.call("GET", "/map/survival/tiles/0/0/0.png", null, false);
            assertEquals("image/png", tile.response().headers().firstValue("Content-Type").orElse(""));
            // Read as text, the first byte of the PNG signature is not valid UTF-8 and shows as
            // U+FFFD, so the check matches that character followed by the letters PNG.
            assertTrue(tile.body().startsWith("\uFFFDPNG"), tile.body());
            // Without a panel session the same map page is refused with any 4xx or 5xx status.
            assertTrue(Web.call(n, "GET", "/map/survival/", null).statusCode() >= 400);
        } finally {
            // The map service is stopped even when starting the network or an assert fails.
            map.stop();
        }
    }
}
