/*
 * Sends vanilla join and leave lines from the backend on the default test network, then a plain
 * line as a marker. Once the marker arrives, none of the received lines may contain the
 * translation keys.
 */
package tech.quavonex.core.hook;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velocitypowered.proxy.protocol.packet.chat.ComponentHolder;
import com.velocitypowered.proxy.protocol.packet.chat.SystemChatPacket;
import com.velocitypowered.proxy.standin.StandInPlayer;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;

import tech.quavonex.core.TestNetwork;

class JoinQuitFilterTest {

    @Test
    void backendJoinAndLeaveLinesDoNotReachPlayersWithQuietJoinsOn() throws Exception {
        try (TestNetwork net = TestNetwork.start()) {
            StandInPlayer alice = net.join("Alice");
            alice.fromBackend(system(Component.translatable("multiplayer.player.joined", Component.text("Bob"))));
            // The leave line sits inside an empty parent text, so the filter must look at child
            // components, not only the top one.
            alice.fromBackend(system(Component.text("").append(Component.translatable("multiplayer.player.left", Component.text("Bob")))));
            alice.fromBackend(system(Component.text("Welcome to the lobby")));
            // Backend packets are handled in order, so the marker's arrival means both earlier
            // lines have already been dropped or passed.
            net.await(alice, "Welcome to the lobby");
            assertFalse(alice.received().stream().anyMatch(line -> line.contains("multiplayer.player")), alice.received().toString());
        }
    }

    private static SystemChatPacket system(Component text) {
        return new SystemChatPacket(new ComponentHolder(text));
    }
}
