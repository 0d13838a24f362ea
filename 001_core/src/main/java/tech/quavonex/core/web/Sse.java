/*
 * Keeps the set of open event streams and fans published events out to them. stream runs on the
 * request's thread for as long as the client stays: it sends the headers, registers the client,
 * then writes whatever arrives on that client's queue, or a ping after 20 quiet seconds. publish
 * and stop run on other threads and only touch queues. They end a stream by queuing a marker that
 * the writer picks up.
 */
package tech.quavonex.core.web;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The panel's live feed: server-sent events on {@code GET /api/events}.
 *
 * Each open stream has its own queue, written out by the handler's own (virtual) thread, so
 * publish only ever puts text on queues and never waits on a socket. A client whose queue is
 * full, or whose socket fails, is dropped; the page opens a new stream. An event goes out as
 * {@code event: <type>} and {@code data: <json>}; a comment line every 20 seconds finds
 * clients that are gone.
 */
final class Sse {

    /** What a handler returns when it has answered the exchange itself. */
    static final Object STREAMING = new Object();

    /**
     * How many events a slow client may have waiting before it is dropped.
     */
    private static final int QUEUE = 256;
    private static final long PING_SECONDS = 20;
    /**
     * Queued to tell a writer to end its stream; the poll loop checks for this exact object by
     * reference.
     */
    private static final String CLOSE = "";

    private final Set<Client> clients = ConcurrentHashMap.newKeySet();

    private record Client(HttpExchange exchange, Predicate<String> allowed, BlockingQueue<String> queue) {
    }

    /** Holds the exchange open as an event stream until the client goes or {@link #stop()} runs. */
    Object stream(HttpExchange ex, Predicate<String> allowed) {
        Client client = new Client(ex, allowed, new ArrayBlockingQueue<>(QUEUE));
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            // Asks a proxy in front that honours this header not to buffer the stream.
            ex.getResponseHeaders().set("X-Accel-Buffering", "no");
            // A length of 0 means an open-ended chunked body, as an event stream needs.
            ex.sendResponseHeaders(200, 0);
            // This comment line reaches the client at once, so it sees the stream open before any
            // event.
            out.write(": hello\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Added only after the headers are out; events published before this point are not
            // seen by this client.
            clients.add(client);
            while (true) {
                // Gives null on timeout, which is written as a ping; writing to a dead socket
                // throws IOException and ends the loop.
                String next = client.queue.poll(PING_SECONDS, TimeUnit.SECONDS);
                if (next == CLOSE) break;
                out.write((next == null ? ": ping\n\n" : next).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server is stopping.
        } finally {
            clients.remove(client);
            ex.close();
        }
        return STREAMING;
    }

    /** Queues the event for every stream that may see it; never blocks. */
    void publish(String type, JsonObject data) {
        if (clients.isEmpty()) return;
        // Line breaks are stripped from the type so it stays on its own event line; type "a\nb"
        // goes out as "event: ab".
        String text = "event: " + type.replaceAll("[\r\n]", "") + "\ndata: " + data + "\n\n";
        for (Client c : clients) {
            boolean wanted;
            try {
                // A predicate that throws counts as not wanted, so one bad filter cannot break
                // delivery to the other clients.
                wanted = c.allowed.test(type);
            } catch (RuntimeException e) {
                wanted = false;
            }
            // offer fails once 256 texts are waiting; that client is then dropped instead of
            // making publish block.
            if (wanted && !c.queue.offer(text)) drop(c);
        }
    }

    int connected() {
        return clients.size();
    }

    /** Ends every stream. The hub stays usable; new streams can open afterwards. */
    void stop() {
        // Only drops the clients present now and sets no flag, which is why later streams can
        // still open.
        for (Client c : clients) drop(c);
    }

    private void drop(Client c) {
        // Only the caller that actually removed the client queues the marker, so a client dropped
        // twice gets one marker.
        if (!clients.remove(c)) return;
        // The writer sees the marker and closes its own exchange. A full queue is emptied first,
        // so the marker always fits.
        c.queue.clear();
        c.queue.offer(CLOSE);
    }
}
