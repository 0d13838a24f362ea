/*
 * Starts a headless Chromium on a fresh temporary profile and drives its one page over the
 * DevTools protocol, for the web tests. The constructor waits for Chromium to write its debugging
 * port into the profile, finds the page target's WebSocket address through the HTTP endpoint, and
 * opens a WebSocket to it. call() is the single path for commands: it gives each command a new id,
 * parks a future under that id in waiting, and the WebSocket listener completes the future when
 * the reply with the same id arrives. open, eval, await and fill are built on call(), and close()
 * tears down the socket, the processes and the profile, in that order.
 */
package tech.quavonex.core.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Test support, not a test: one page of headless Chromium (Debian's chromium package), driven over the DevTools
 * protocol. The page is only ever pointed at 127.0.0.1.
 */
final class Browser implements AutoCloseable {
    /**
     * Chromium writes DevToolsActivePort into this directory, and close() deletes the whole tree.
     */
    private final Path profile = Files.createTempDirectory("quavonex-chromium");
    private final Process chromium;
    private final WebSocket page;
    /**
     * Source of command ids, which only grow, so each reply can be matched to the one command that
     * sent it.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Futures of commands still waiting for a reply, keyed by id; call() adds them and the
     * listener removes and completes them.
     */
    private final Map<Integer, CompletableFuture<JsonObject>> waiting = new ConcurrentHashMap<>();

    Browser() throws Exception {
        // Port 0 lets Chromium pick a free debugging port and report it in the profile, so runs
        // never clash over a fixed port. Output is discarded so the pipe can never fill up and
        // stall the process.
        chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--remote-debugging-port=0", "--user-data-dir=" + profile, "--window-size=1200,900", "about:blank")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Path active = profile.resolve("DevToolsActivePort");
        long end = System.currentTimeMillis() + 30_000;
        // The file is read only once it has at least two lines, so a half-written file is not
        // taken. The wait gives up after 30 seconds, or at once if Chromium has exited.
        while (!Files.exists(active) || Files.readAllLines(active).size() < 2) {
            if (System.currentTimeMillis() > end || !chromium.isAlive()) throw new AssertionError("chromium did not start");
            Thread.sleep(100);
        }
        // The first line holds the chosen port.
        String port = Files.readAllLines(active).get(0).trim();
        HttpClient http = HttpClient.newHttpClient();
        // /json/list returns every target as a JSON array; the loop keeps the WebSocket address of
        // the last one whose type is "page".
        String targets = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/list")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String url = null;
        for (JsonElement t : JsonParser.parseString(targets).getAsJsonArray()) {
            if (t.getAsJsonObject().get("type").getAsString().equals("page")) url = t.getAsJsonObject().get("webSocketDebuggerUrl").getAsString();
        }
        page = http.newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
            // A message can arrive in several fragments, so they are gathered here until the one
            // marked last.
            final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence part, boolean last) {
                text.append(part);
                if (last) {
                    JsonObject m = JsonParser.parseString(text.toString()).getAsJsonObject();
                    // Clearing the buffer after each whole message keeps the next message from
                    // being appended to this one.
                    text.setLength(0);
                    // Only replies carry an id; protocol events have none and are dropped.
                    if (m.has("id")) waiting.remove(m.get("id").getAsInt()).complete(m);
                }
                // The Java WebSocket delivers a message only after one has been requested, so
                // without this the listener would stop after the first message and every later
                // call() would time out.
                ws.request(1);
                return null;
            }
        }).get(30, TimeUnit.SECONDS);
    }

    /** One DevTools command; its result, or an AssertionError with the protocol's error. */
    JsonObject call(String method, Map<String, Object> params) throws Exception {
        int id = ids.incrementAndGet();
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        // The future is registered before sending, so a reply that comes back at once still finds
        // it.
        waiting.put(id, answer);
        page.sendText(new Gson().toJson(Map.of("id", id, "method", method, "params", params)), true).get(10, TimeUnit.SECONDS);
        JsonObject m = answer.get(30, TimeUnit.SECONDS);
        if (m.has("error")) throw new AssertionError(method + ": " + m.get("error"));
        return m.getAsJsonObject("result");
    }

    /**
     * Returns once the navigation command is answered, so callers wait for page content with
     * await().
     */
    void open(String url) throws Exception {
        call("Page.navigate", Map.of("url", url));
    }

    /** Runs script in the page (promises awaited) and gives its value, or null when it has none. */
    JsonElement eval(String script) throws Exception {
        // awaitPromise lets async scripts finish first, and returnByValue sends the result back as
        // plain JSON rather than as a handle to an object in the page.
        JsonObject r = call("Runtime.evaluate", Map.of("expression", script, "awaitPromise", true, "returnByValue", true));
        if (r.has("exceptionDetails")) throw new AssertionError(script + ": " + r.get("exceptionDetails"));
        // Returns Java null when the result carries no value field, for example for undefined.
        return r.getAsJsonObject("result").get("value");
    }

    /** Waits up to 15 s for the script to give a value other than null, false or "" (or an error), and returns it. */
    JsonElement await(String script) throws Exception {
        // Polls every 100 ms. A script that throws counts as "not yet", so a selector for an
        // element that has not appeared yet simply retries. Only the primitives whose string form
        // is "false" or "" are rejected, so a numeric 0 counts as a value and is returned.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            JsonElement v;
            try { v = eval(script); } catch (AssertionError notYet) { v = null; }
            if (v != null && !v.isJsonNull() && !(v.isJsonPrimitive() && List.of("false", "").contains(v.getAsString()))) return v;
            // On timeout the error quotes the page's visible text, to show what the page showed
            // instead.
            if (System.currentTimeMillis() > end) throw new AssertionError("the page never gave " + script + "; it shows: "
                    + eval("document.body.innerText"));
            Thread.sleep(100);
        }
    }

    /** Fills the named fields of the form whose title starts with the text, and sends it. */
    void fill(String form, Map<String, String> fields) throws Exception {
        // Gson turns the title and the field map into JavaScript literals, so quotes in them
        // cannot break the script. The form is the first one whose first b element's text starts
        // with the title. requestSubmit fires the form's submit event the way a click would. If no
        // form matches, the script throws and eval raises an AssertionError.
        eval("(() => { const f = [...document.forms].find(f => f.querySelector('b').textContent.startsWith("
                + new Gson().toJson(form) + ")); const v = " + new Gson().toJson(fields) + ";"
                + " for (const k in v) f.querySelector('[name=\"' + k + '\"]').value = v[k]; f.requestSubmit(); })()");
    }

    @Override
    public void close() throws Exception {
        // Chromium's child processes are ended before the main one, then up to 10 seconds are
        // allowed for it to exit before the profile is removed. Walking the tree in reverse order
        // lists files before the directories that hold them, so each directory is already empty
        // when it is deleted.
        page.abort();
        chromium.descendants().forEach(ProcessHandle::destroy);
        chromium.destroy();
        chromium.waitFor(10, TimeUnit.SECONDS);
        try (Stream<Path> files = Files.walk(profile)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
