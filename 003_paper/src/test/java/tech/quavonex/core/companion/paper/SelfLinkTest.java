/*
 * Runs the whole self-link with a local HTTP server answering the companion API and a Paper server
 * set to proxy-link.self with that URL. The handler tells calls apart by their body: start hands
 * out a code, finish is answered only after the test pings the server for its MOTD, and anything
 * else counts as a sync. server is a one-slot array so the handler lambda can reach the
 * PaperStandIn created after it is registered.
 */
package tech.quavonex.core.companion.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PaperStandIn;

/** The companion links itself to a proxy found at proxy-link.url, proving who it is by its MOTD. */
class SelfLinkTest {
    @TempDir Path dir;

    @Test
    void enrolsThroughTheMotdCode() throws Exception {
        List<String> motds = new CopyOnWriteArrayList<>();
        List<String> syncs = new CopyOnWriteArrayList<>();
        var http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, read back from the bound address to build base.
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        PaperStandIn[] server = new PaperStandIn[1];
        // Every answer is a success, so the first address (this one, on loopback) is the only one ever tried.
        http.createContext("/api/companion/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "{\"seconds\":1}";
            try {
                if (body.contains("\"start\"")) answer = "{\"code\":\"abc123\",\"ticket\":\"t1\",\"seconds\":10}";
                else if (body.contains("\"finish\"")) {
                    motds.add(server[0].ping());
                    // finish hands out server paper-1, key k1 and this base URL, so the first sync
                    // comes back here with them.
                    answer = "{\"server\":\"paper-1\",\"key\":\"k1\",\"urls\":[\"" + base + "\"]}";
                } else syncs.add(body);
            } finally {
                // Answering in finally means the companion always gets a reply, even if ping
                // throws.
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        http.start();
        Path data = dir.resolve("plugins/QuavonexCore");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), "proxy-link: {self: true, url: '" + base + "'}\n");
        server[0] = new PaperStandIn(dir.toFile(), null);
        try {
            server[0].start();
            // Polls up to 25 seconds for the first sync; both servers are stopped in finally
            // either way.
            long until = System.currentTimeMillis() + 25_000;
            while (System.currentTimeMillis() < until && syncs.isEmpty()) Thread.sleep(200);
        } finally {
            server[0].stop();
            http.stop(0);
        }
        // The MOTD read during finish ends with quavonex-link- and the code from start, and the
        // key ends up in proxy-link.properties.
        assertTrue(motds.stream().anyMatch(m -> m.endsWith(" quavonex-link-abc123")), motds.toString());
        assertTrue(syncs.stream().anyMatch(s -> s.contains("\"server\":\"paper-1\"") && s.contains("\"key\":\"k1\"")), syncs.toString());
        assertTrue(Files.readString(data.resolve("proxy-link.properties")).contains("k1"));
    }
}
