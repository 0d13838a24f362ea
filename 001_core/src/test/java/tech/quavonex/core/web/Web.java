package tech.quavonex.core.web;

import java.io.DataInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInServer;

import tech.quavonex.core.TestNetwork;
import tech.quavonex.core.chatguard.ChatGuard;

/** Test support, not a test: the public site's and a backend companion's calls, and stored rows, for the web tests. */
final class Web {
    /**
     * One client is shared by every call. Redirects are never followed, so a redirect reaches the
     * caller as its own status, and json() rejects it as not 200.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private Web() {}

    /** A request as the public site (or a companion) sends it: no session, the panel's header on a POST. */
    static HttpResponse<String> call(TestNetwork n, String method, String path, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + n.webPort + path));
        // A null body always means GET, whatever method was passed. Only requests with a body
        // carry the panel header and the JSON content type.
        if (json == null) b.GET();
        else b.header("X-QuavonexCore", "1").header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(b.timeout(java.time.Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonObject json(HttpResponse<String> r) {
        if (r.statusCode() != 200) throw new AssertionError(r.uri().getPath() + " answered " + r.statusCode() + ": " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    static JsonObject get(TestNetwork n, String path) throws Exception {
        return json(call(n, "GET", path, null));
    }

    static JsonArray list(TestNetwork n, String path) throws Exception {
        HttpResponse<String> r = call(n, "GET", path, null);
        if (r.statusCode() != 200) throw new AssertionError(path + " answered " + r.statusCode() + ": " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    /** The item of the list whose field has the value. */
    static JsonObject find(JsonArray list, String field, String value) {
        // Walks the list in order and answers the first match, so with duplicates the earlier item
        // wins. No match is an AssertionError that prints the whole array.
        for (var e : list) if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        throw new AssertionError("no " + field + " " + value + " in " + list);
    }

    static JsonObject post(TestNetwork n, String path, String json) throws Exception {
        return json(call(n, "POST", path, json));
    }

    /** The player's backend says hello as its companion does; answers the companion key the proxy hands it. */
    static String companionKey(TestNetwork n, StandInPlayer on) throws Exception {
        // The name of the player's backend is needed below to read that server's received
        // messages; a player on no server fails here.
        String server = on.getCurrentServer().orElseThrow().getServerInfo().getName();
        // Sends HELLO as the companion, with platform Paper and version 1.0, and waits up to 10 s
        // for the proxy to take it.
        n.proxy.fromBackend(on, ChatGuard.CHANNEL, ChatGuard.message(ChatGuard.HELLO, out -> {
            out.writeUTF("Paper");
            out.writeUTF("1.0");
        })).get(10, TimeUnit.SECONDS);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            // Each poll rescans every message the backend has received, older ones too. It answers
            // from the first ChatGuard frame whose type byte is 13.
            for (var m : ((StandInServer) n.proxy.getServer(server).orElseThrow()).received()) {
                if (!m.channel().equals(ChatGuard.CHANNEL) || m.data()[0] != 13) continue;
                // The stream starts after the type byte; the frame's first string is skipped and
                // the second is the key.
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(m.data(), 1, m.data().length - 1));
                in.readUTF();
                return in.readUTF();
            }
            Thread.sleep(50);
        }
        throw new AssertionError(server + " was offered no companion key");
    }

    /** One companion sync of the server, with these extra fields (JSON members without braces, or ""). */
    static JsonObject sync(TestNetwork n, String server, String key, String more) throws Exception {
        // server and key go into the JSON text as they stand. more is appended after a comma, so
        // more = "a":1 makes the body end with "runs":true,"a":1}.
        return post(n, "/api/companion/sync", "{\"server\":\"" + server + "\",\"key\":\"" + key
                + "\",\"platform\":\"Paper\",\"version\":\"1.0\",\"runs\":true" + (more.isEmpty() ? "" : "," + more) + "}");
    }

    /** Stored rows, each as its columns' text. */
    static List<List<String>> rows(TestNetwork n, String sql, Object... params) throws Exception {
        return n.core.database().query(sql, rs -> {
            List<String> row = new ArrayList<>();
            // JDBC columns count from 1. Each value is read as text, so SQL NULL comes back as
            // null.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
            return row;
        }, params).get(10, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s for the first column of the first row to be the value; answers it. */
    static String await(TestNetwork n, String value, String sql, Object... params) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String got = null;
        while (System.nanoTime() < end) {
            List<List<String>> r = rows(n, sql, params);
            // An empty result counts as null, which never equals value, so polling goes on. The
            // last value seen goes into the failure message.
            got = r.isEmpty() ? null : r.getFirst().getFirst();
            if (value.equals(got)) return got;
            Thread.sleep(100);
        }
        throw new AssertionError(sql + " gave " + got + ", not " + value);
    }

    /** A name unique to this run (the stand-in player's port is 40000 + (hashCode & 0x3fff)). */
    static String name(String prefix) {
        String name;
        // nanoTime modulo 10^9, written in base 36, adds at most six characters after the prefix.
        do name = prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        while ((name.hashCode() & 0x3fff) > 15535);
        return name;
    }
}
