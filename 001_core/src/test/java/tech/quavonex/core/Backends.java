/*
 * Helpers that read what reached the backends: the plugin messages sent on the core channel,
 * filtered by their type byte, and waiting for a player to arrive on a named server.
 */
package tech.quavonex.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInServer;

import tech.quavonex.core.chatguard.ChatGuard;

/** Test support, not a test: what reached the backends (plugin messages, players). */
final class Backends {
    private Backends() {}

    /** The shottycore:main messages of one type the proxy sent to a backend, oldest first, each as a stream
     *  positioned after its type byte. */
    static List<DataInputStream> sent(TestNetwork n, String server, int type) {
        StandInServer s = (StandInServer) n.proxy.getServer(server).orElseThrow();
        // Empty payloads are skipped, so reading data()[0] cannot fail. Each stream starts at
        // offset 1, so callers read the fields that follow the type byte.
        return s.received().stream()
                .filter(m -> m.channel().equals(ChatGuard.CHANNEL) && m.data().length > 0 && m.data()[0] == type)
                .map(m -> new DataInputStream(new ByteArrayInputStream(m.data(), 1, m.data().length - 1))).toList();
    }

    /** Waits up to 10 s until the player is on that backend. */
    static void awaitServer(StandInPlayer p, String server) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms; an AssertionError fails the calling test when the deadline passes.
        while (!p.getCurrentServer().map(c -> c.getServerInfo().getName().equals(server)).orElse(false)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(p + " did not reach " + server);
            Thread.sleep(50);
        }
    }
}
