package tech.quavonex.core.companion.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.standin.FabricStandIn;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LINK enrols the server; it then syncs with the proxy over HTTP on 127.0.0.1 and runs the signed store commands handed over. */
class ProxyLinkJobTest {

    @TempDir
    Path dir;

    @Test
    void aLinkedServerRunsASignedStoreCommandOnItsConsoleAndReportsIt() throws Exception {
        List<JsonObject> syncs = new CopyOnWriteArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array lets the handler read Alex's UUID, which exists only after the join
        // further down.
        String[] player = new String[1];
        proxy.createContext("/api/companion/sync", ex -> {
            syncs.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            JsonObject answer = new JsonObject();
            answer.addProperty("seconds", 1);
            // Only the first sync gets work, so the same command is never offered twice.
            if (syncs.size() == 1) {
                JsonObject run = new JsonObject();
                run.addProperty("id", 501);
                run.addProperty("player", player[0]);
                run.addProperty("command", "fly Alex");
                // The signature is HMAC-SHA256 over id, player and command joined by newlines,
                // keyed with the same text the link frame hands over.
                run.addProperty("sig", sign("secret", "501\n" + player[0] + "\nfly Alex"));
                JsonArray list = new JsonArray();
                list.add(run);
                answer.add("run", list);
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            // The length is given up front because the body is already fully built.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        proxy.start();
        FabricStandIn host = new FabricStandIn(dir);
        try {
            host.start();
            // The host ticks on its own, since this test only waits and never calls tick().
            host.startTicking();
            ServerPlayer alex = host.join("Alex", 0);
            player[0] = alex.getUUID().toString();
            String url = "http://127.0.0.1:" + proxy.getAddress().getPort();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(13);
                out.writeUTF("fabric");
                out.writeUTF("secret");
                out.writeByte(1);
                out.writeUTF(url);
            }
            host.receive(alex, "shottycore:main", bytes.toByteArray());
            // The link is written to proxy-link.properties straight away, with the proxy address
            // in it.
            assertTrue(Files.readString(dir.resolve("shottycore/proxy-link.properties")).contains("127.0.0.1"));
            // Waits at most 15 s, ending early once a sync body contains an ok outcome. The
            // assertions below run either way.
            long until = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < until && syncs.stream().noneMatch(s -> s.toString().contains("\"outcome\":\"ok\""))) {
                Thread.sleep(100);
            }
            assertTrue(alex.getAbilities().mayfly, "the store command ran");
            assertTrue(syncs.stream().anyMatch(s -> s.has("ran") && s.toString().contains("\"id\":501")), "and was reported");
        } finally {
            host.close();
            // stop(0) shuts the fake proxy down without waiting for exchanges still in flight.
            proxy.stop(0);
        }
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // HexFormat.of() writes lowercase hex with no separators.
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
