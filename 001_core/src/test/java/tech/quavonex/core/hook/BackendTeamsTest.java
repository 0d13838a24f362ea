/*
 * Checks that team packets from a backend reach the player only while they are on a server listed
 * under tab.game-team-servers. The player receives red on the first server, moves to survival and
 * gets blue there. A chat marker sent after blue is awaited, so the assertion runs only after
 * every backend packet has been handled.
 */
package tech.quavonex.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.velocitypowered.proxy.protocol.packet.chat.ComponentHolder;
import com.velocitypowered.proxy.protocol.packet.chat.SystemChatPacket;
import com.velocitypowered.proxy.standin.StandInPlayer;

import net.kyori.adventure.text.Component;
import net.william278.velocitab.packet.UpdateTeamsPacket;

import org.junit.jupiter.api.Test;

import tech.quavonex.core.TestNetwork;

class BackendTeamsTest {

    @Test
    void backendTeamsReachPlayersOnlyOnListedGameServers() throws Exception {
        try (TestNetwork net = TestNetwork.start(Map.of("tab.game-team-servers", List.of("Lobby")))) {
            StandInPlayer alice = net.join("Alice");
            // sync waits until red is handled, so it is delivered before the server switch.
            alice.fromBackend(new UpdateTeamsPacket("red", List.of("Alice"))).sync();
            alice.createConnectionRequest(net.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
            alice.fromBackend(new UpdateTeamsPacket("blue", List.of("Alice")));
            alice.fromBackend(new SystemChatPacket(new ComponentHolder(Component.text("done"))));
            net.await(alice, "done");
            // Teams named default are left out; only red, sent before the switch, may remain.
            assertEquals(List.of("red"), alice.packets().stream().filter(p -> p instanceof UpdateTeamsPacket t
                    && !t.teamName().equals("default")).map(p -> ((UpdateTeamsPacket) p).teamName()).toList());
        }
    }
}
