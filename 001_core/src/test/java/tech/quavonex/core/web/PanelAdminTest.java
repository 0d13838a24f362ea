/*
 * Tests the admin side of the web panel on one shared test network with a full admin and a helper
 * who holds panel permission only; the helper's session is used to check that each admin endpoint
 * refuses it. start() also serves a fixed HTML page from a local HttpServer and registers it as
 * the map of "lobby", so the panel's map route can be checked against it. For companion enrolment,
 * showInServerList acts as a backend that answers a single server-list ping, and varInt reads the
 * length prefixes of the incoming packets.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.Rows;
import tech.quavonex.core.TestNetwork;

/** System, maintenance, switches, maps, enrolment, permissions, team, tasks, flags, stats. */
class PanelAdminTest {
    static HttpServer map;
    static TestNetwork n;
    static StandInPlayer admin, helper;
    static PanelClient boss, help;

    @BeforeAll
    static void start() throws Exception {
        // Loopback only, port 0, so any free port is taken and then passed in the map.servers
        // setting below.
        map = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with the same page, sent with its exact byte length.
        map.createContext("/", ex -> {
            byte[] page = "<html>live map of the lobby</html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        map.start();
        // The chat filter is turned off, so filter rules are refused with 409 and the system page
        // reports the module as OFF.
        n = TestNetwork.start(Map.of("web-panel.sign-in-tries", 1000, "modules.chat-filter", false,
                "map.servers", Map.of("lobby", "http://127.0.0.1:" + map.getAddress().getPort())));
        admin = n.join(PanelSignInTest.name("Adm"), "*");
        helper = n.join(PanelSignInTest.name("Hlp"), "shottycore.panel");
        boss = PanelClient.signIn(n, admin);
        help = PanelClient.signIn(n, helper);
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
        map.stop(0);
    }

    @Test
    void systemMaintenanceSwitchesAndMaps() throws Exception {
        assertEquals(403, help.call("GET", "/api/system", null, true).status());
        assertEquals(409, boss.call("POST", "/api/filter", "{\"pattern\":\"abc\",\"action\":\"block\"}", true).status());
        JsonObject system = boss.get("/api/system").getAsJsonObject();
        assertEquals("OFF", system.getAsJsonObject("modules").get("chat-filter").getAsString(), system.toString());
        assertTrue(system.get("database_ms").getAsLong() >= 0);
        // This visitor is not on the maintenance list, so it must be sent away once maintenance is
        // on.
        StandInPlayer visitor = n.join(PanelSignInTest.name("Vis"));
        try {
            boss.post("/api/maintenance/allow", "{\"name\":\"" + helper.getUsername() + "\",\"add\":true}");
            boss.post("/api/maintenance", "{\"enabled\":true}");
            assertTrue(boss.get("/api/system").getAsJsonObject().getAsJsonObject("maintenance").get("enabled").getAsBoolean());
            // Waits up to 100 × 50 ms, that is 5 seconds, for the visitor to be disconnected.
            for (int i = 0; i < 100 && visitor.isActive(); i++) Thread.sleep(50);
            assertFalse(visitor.isActive(), "a player not on the list is sent away");
            assertTrue(boss.get("/api/system").toString().contains(helper.getUsername().toLowerCase()));
        } finally {
            // Maintenance is switched off and the helper removed from the list even if an
            // assertion failed, because later joins on this shared network would otherwise be
            // refused.
            boss.post("/api/maintenance", "{\"enabled\":false}");
            boss.post("/api/maintenance/allow", "{\"name\":\"" + helper.getUsername() + "\",\"add\":false}");
        }
        JsonObject switches = boss.get("/api/switches").getAsJsonObject();
        String feature = switches.getAsJsonArray("catalog").get(0).getAsJsonObject().get("key").getAsString();
        // An unknown server gives 404 and an unknown feature key gives 400.
        assertEquals(404, boss.call("POST", "/api/switches", "{\"server\":\"nowhere\",\"feature\":\"" + feature + "\",\"enabled\":false}", true).status());
        assertEquals(400, boss.call("POST", "/api/switches", "{\"server\":\"lobby\",\"feature\":\"no-such-thing\",\"enabled\":false}", true).status());
        boss.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"" + feature + "\",\"enabled\":false}");
        // The switch is stored as a row in server_switches, then turned back on so the feature
        // stays enabled.
        assertEquals(1, n.core.database().query("SELECT enabled FROM server_switches WHERE server = 'lobby' AND feature = ?",
                rs -> rs.getBoolean(1), feature).get().size());
        boss.post("/api/switches", "{\"server\":\"lobby\",\"feature\":\"" + feature + "\",\"enabled\":true}");
        assertEquals("[\"lobby\"]", boss.get("/api/maps").getAsJsonObject().get("servers").toString());
        // The panel serves the lobby map from the local HttpServer, only to the admin.
        var page = boss.call("GET", "/map/lobby/", null, false);
        assertTrue(page.body().contains("live map of the lobby"), page.status() + " " + page.body());
        assertEquals(403, help.call("GET", "/map/lobby/", null, false).status());
        // a companion asking to enrol gets a code to show; nothing shows it yet
        JsonObject enrol = new PanelClient(n).post("/api/companion/enrol", "{\"step\":\"start\"}").getAsJsonObject();
        // The enrol code stays valid for 90 seconds, and finishing before any backend shows it
        // gives 404.
        assertEquals(90, enrol.get("seconds").getAsInt());
        String finish = "{\"step\":\"finish\",\"ticket\":\"" + enrol.get("ticket").getAsString() + "\"}";
        assertEquals(404, new PanelClient(n).call("POST", "/api/companion/enrol", finish, true).status());
        // a backend that shows the code in its server list gets its key, and syncs with it
        try (ServerSocket backend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            n.proxy.addServer("arena", new InetSocketAddress("127.0.0.1", backend.getLocalPort()));
            // A virtual thread answers the panel's ping with "Arena " followed by the code, so
            // finishing the enrolment now finds the code on the server registered as arena.
            Thread.ofVirtual().start(() -> showInServerList(backend, "Arena " + enrol.get("code").getAsString()));
            JsonObject linked = new PanelClient(n).post("/api/companion/enrol", finish).getAsJsonObject();
            assertEquals("arena", linked.get("server").getAsString());
            String key = linked.get("key").getAsString();
            // A wrong key is refused; the right key is accepted, the reply carries seconds = 3,
            // and the platform and version it reported appear on the system page.
            assertEquals(403, new PanelClient(n).call("POST", "/api/companion/sync", "{\"server\":\"arena\",\"key\":\"wrong\"}", true).status());
            assertEquals(3, new PanelClient(n).post("/api/companion/sync", "{\"server\":\"arena\",\"key\":\"" + key
                    + "\",\"platform\":\"Paper\",\"version\":\"1.0\"}").getAsJsonObject().get("seconds").getAsInt());
            assertTrue(boss.get("/api/system").toString().contains("\"companion\":\"Paper 1.0\""));
        }
    }

    /** Answers one Minecraft server-list ping with this text as the description. */
    static void showInServerList(ServerSocket backend, String motd) {
        try (Socket s = backend.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Skips two packets, each read as a varint length followed by that many bytes.
            for (int i = 0; i < 2; i++) in.readNBytes(varInt(in));
            byte[] json = ("{\"description\":{\"text\":\"" + motd + "\"}}").getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // The reply has a one-byte packet length, packet id 0 and a one-byte string length.
            // The packet length is the JSON length plus 2, for the id byte and the length byte. A
            // single byte holds such a length only while it is below 128, so json.length + 2 must
            // stay under 128.
            out.write(new byte[] {(byte) (json.length + 2), 0, (byte) json.length});
            out.write(json);
            out.flush();
            // Blocks until the client sends another byte or closes, so the socket stays open while
            // the reply is being read.
            in.read();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Reads a varint: the low seven bits of each byte are added in, lowest group first, and a set
     * high bit means another byte follows. For example, bytes 0xAC 0x02 give 0x2C + (2 << 7) = 44
     * + 256 = 300.
     */
    static int varInt(DataInputStream in) throws IOException {
        int value = 0, shift = 0, b;
        do {
            b = in.readUnsignedByte();
            value |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    @Test
    void adminMakesAGroupWithPermissionAndPrefixAndPutsAPlayerInIt() throws Exception {
        StandInPlayer mod = n.join(PanelSignInTest.name("Mod"));
        // The suffix keeps the group name apart from groups left by earlier runs.
        String group = "helpers" + System.nanoTime() % 100000;
        assertEquals(403, help.call("GET", "/api/perms", null, true).status());
        // The name is sent in upper case and comes back in lower case; creating it a second time
        // gives 409.
        assertEquals(group, boss.post("/api/perms/groups", "{\"name\":\"" + group.toUpperCase() + "\"}").getAsJsonObject().get("name").getAsString());
        assertEquals(409, boss.call("POST", "/api/perms/groups", "{\"name\":\"" + group + "\"}", true).status());
        boss.post("/api/perms/groups/" + group + "/nodes", "{\"key\":\"shottycore.staffchat\"}");
        boss.post("/api/perms/groups/" + group + "/nodes", "{\"key\":\"shottycore.panel\"}");
        boss.post("/api/perms/groups/" + group + "/details", "{\"prefix\":\"[Helper] \",\"weight\":\"10\"}");
        JsonObject detail = boss.get("/api/perms/groups/" + group).getAsJsonObject();
        assertTrue(detail.get("nodes").toString().contains("shottycore.staffchat"), detail.toString());
        assertTrue(boss.get("/api/perms").toString().contains("[Helper] "));
        n.run(mod, "staffchat hello team");
        // While the player is not yet in the group, the staff chat message must not reach the
        // console.
        assertTrue(n.consoleLines().stream().noneMatch(l -> l.contains("hello team")));
        String user = boss.get("/api/perms/users?name=" + mod.getUsername()).getAsJsonObject().get("uuid").getAsString();
        assertEquals(mod.getUniqueId().toString(), user);
        boss.post("/api/perms/users/" + user + "/nodes", "{\"key\":\"group." + group + "\"}");
        assertTrue(boss.get("/api/perms/users/" + user).toString().contains(group));
        assertEquals(1, boss.get("/api/perms/groups/" + group).getAsJsonObject().get("memberCount").getAsInt());
        n.run(mod, "staffchat hello team");
        // Once the player is in the group, staff chat reaches the admin with the group's prefix in
        // front of the name.
        assertTrue(n.await(admin, "hello team").contains("[Helper] " + mod.getUsername()), n.await(admin, "hello team"));
        boolean listed = false;
        for (var m : boss.get("/api/team").getAsJsonObject().getAsJsonArray("members")) {
            listed |= m.getAsJsonObject().get("name").getAsString().equals(mod.getUsername());
        }
        assertTrue(listed, "the team roster lists the new helper");
        assertTrue(new PanelClient(n).call("GET", "/api/public/staff", null, false).body().contains(mod.getUsername()));
        // the node id from the detail page toggles and removes it
        String nodeId = null;
        for (var node : boss.get("/api/perms/users/" + user).getAsJsonObject().getAsJsonArray("nodes")) {
            if (node.getAsJsonObject().get("key").getAsString().equals("group." + group)) nodeId = node.getAsJsonObject().get("id").getAsString();
        }
        // A group that still has a member cannot be deleted (409).
        assertEquals(409, boss.call("DELETE", "/api/perms/groups/" + group, null, true).status());
        // the panel asks LuckPerms about staff who are not online
        PanelClient modWeb = PanelClient.signIn(n, mod);
        mod.quit().get(10, TimeUnit.SECONDS);
        assertEquals(200, modWeb.call("GET", "/api/dashboard", null, true).status());
        // The node id is sent as a quoted JSON string.
        boss.post("/api/perms/users/" + user + "/nodes/remove", "{\"id\":" + new com.google.gson.JsonPrimitive(nodeId) + "}");
        // With the group node gone, the offline member loses panel access (403).
        assertEquals(403, modWeb.call("GET", "/api/dashboard", null, true).status());
        boss.call("DELETE", "/api/perms/groups/" + group, null, true);
        assertFalse(boss.get("/api/perms").toString().contains(group));
        // Polls until the audit log holds the create, set and delete actions for this group.
        Rows.waitFor(() -> n.core.database().query("SELECT DISTINCT action FROM audit_log WHERE action LIKE 'perms.%' AND target = ?",
                rs -> rs.getString(1), "group:" + group).get().containsAll(java.util.List.of("perms.group.create", "perms.set", "perms.group.delete")));
    }

    @Test
    void tasksAnticheatFlagsWordsAndStatistics() throws Exception {
        // the assignee needs panel access in LuckPerms
        boss.post("/api/perms/users/" + admin.getUniqueId() + "/nodes", "{\"key\":\"shottycore.panel\"}");
        assertEquals(403, help.call("POST", "/api/tasks", "{\"title\":\"x\",\"assignee\":\"" + admin.getUsername() + "\"}", true).status());
        long task = boss.post("/api/tasks", "{\"title\":\"Look at the arena\",\"details\":\"\",\"assignee\":\"" + admin.getUsername()
                + "\",\"due\":\"\"}").getAsJsonObject().get("id").getAsLong();
        assertTrue(boss.get("/api/tasks?scope=mine&state=open").toString().contains("Look at the arena"));
        // The helper cannot see the admin's task, which answers 404 rather than 403.
        assertEquals(404, help.call("GET", "/api/tasks/" + task, null, true).status());
        boss.call("DELETE", "/api/tasks/" + task, null, true);
        assertEquals(404, boss.call("GET", "/api/tasks/" + task, null, true).status());

        StandInPlayer cheat = n.join(PanelSignInTest.name("Ach"));
        // The flag row is written straight into the database, so the panel only has to read it
        // back.
        n.core.database().insert("INSERT INTO anticheat_flags (uuid, name, source, check_name, violations, alerts, details, server, created_at, last_at)"
                + " VALUES (?, ?, 'Grim', 'Reach', 3, 1, 'reach 4.1', 'lobby', ?, ?)", cheat.getUniqueId().toString(), cheat.getUsername(),
                System.currentTimeMillis(), System.currentTimeMillis()).get(10, TimeUnit.SECONDS);
        assertTrue(boss.get("/api/anticheat?player=" + cheat.getUsername()).toString().contains("Reach"));
        assertEquals(403, help.call("GET", "/api/anticheat", null, true).status());

        StandInPlayer rude = n.join(PanelSignInTest.name("Thr"));
        n.chat(rude, "i will swat you tonight");
        // Polls the open flags every 200 ms for up to 10 seconds; if several rows come back, the
        // last one's id is used.
        long flag = -1, end = System.currentTimeMillis() + 10_000;
        while (flag < 0 && System.currentTimeMillis() < end) {
            for (var f : boss.get("/api/flags?status=OPEN&player=" + rude.getUsername()).getAsJsonObject().getAsJsonArray("rows")) {
                flag = f.getAsJsonObject().get("id").getAsLong();
            }
            Thread.sleep(200);
        }
        assertTrue(flag >= 0, "the watched word was flagged");
        JsonObject transcript = boss.get("/api/flags/" + flag + "?minutes=5").getAsJsonObject();
        assertTrue(transcript.get("lines").toString().contains("i will swat you tonight"), transcript.toString());
        // Handling one open flag reports one row changed.
        assertEquals(1, boss.post("/api/flags/handle", "{\"status\":\"REVIEWED\",\"ids\":[" + flag + "],\"note\":\"talked to him\"}")
                .getAsJsonObject().get("changed").getAsInt());
        assertEquals(403, help.call("GET", "/api/flags", null, true).status());
        // The suffix keeps the word apart from words left by earlier runs.
        String word = "zorblax" + System.nanoTime() % 10000;
        boss.post("/api/monitor/words", "{\"category\":\"threats\",\"pattern\":\"" + word + "\",\"regex\":false}");
        long wordId = -1;
        // The new word's id is looked up across all categories.
        for (var c : boss.get("/api/monitor/words").getAsJsonObject().getAsJsonArray("categories")) {
            for (var w : c.getAsJsonObject().getAsJsonArray("words")) {
                if (w.getAsJsonObject().get("pattern").getAsString().equals(word)) wordId = w.getAsJsonObject().get("id").getAsLong();
            }
        }
        assertTrue(wordId >= 0);
        boss.call("DELETE", "/api/monitor/words/" + wordId, null, true);
        // Deleting it a second time gives 404.
        assertEquals(404, boss.call("DELETE", "/api/monitor/words/" + wordId, null, true).status());

        // The range is echoed back; an unknown range gives 400, and the helper gets 403.
        assertEquals("7d", boss.get("/api/stats?range=7d&tz=Europe/Berlin").getAsJsonObject().get("range").getAsString());
        assertEquals(400, boss.call("GET", "/api/stats?range=2y", null, true).status());
        assertEquals(403, help.call("GET", "/api/stats?range=7d", null, true).status());
    }
}
