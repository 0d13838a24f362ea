/*
 * Checks staff mode as Velocitab's tab list shows it, on one network shared by both tests. start()
 * joins three players with different permissions, sends the backend hello for the staff player and
 * turns staff mode on. The tests then read each viewer's listed players and tab header. The header
 * test changes the shared tab list's header, and that change stays for the rest of the class.
 */
package tech.quavonex.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.proxy.protocol.packet.HeaderAndFooterPacket;
import com.velocitypowered.proxy.standin.StandInPlayer;

import net.kyori.adventure.text.Component;
import net.william278.velocitab.Velocitab;
import net.william278.velocitab.tab.PlayerTabList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.quavonex.core.TestNetwork;

/** Staff mode as Velocitab shows it: a staff member in /staffmode, one player without and one with the see permission. */
class VelocitabHookTest {
    static TestNetwork net;
    static StandInPlayer staff, alice, bob;
    static PlayerTabList tab;

    @BeforeAll
    static void start() throws Exception {
        net = TestNetwork.start();
        // The tab list comes from the Velocitab plugin instance, so the tests see what it holds
        // for each viewer.
        tab = ((Velocitab) net.proxy.getPluginManager().getPlugin("velocitab")
                .flatMap(PluginContainer::getInstance).orElseThrow()).getTabList();
        staff = net.join("Staff", "shottycore.staffmode");
        alice = net.join("Alice");
        bob = net.join("Bob", "shottycore.staffmode.see");
        // Staff mode needs the backend companion: its hello on the core's channel.
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(hello);
        out.writeByte(1);
        out.writeUTF("Paper");
        out.writeUTF("0.23.0");
        // Sent as if from the staff player's backend on shottycore:main; get waits until it is
        // handled, because staffmode runs right after.
        net.proxy.fromBackend(staff, MinecraftChannelIdentifier.create("shottycore", "main"), hello.toByteArray())
                .get(10, TimeUnit.SECONDS);
        net.run(staff, "staffmode");
    }

    @AfterAll
    static void stop() throws Exception {
        net.close();
    }

    @Test
    void staffInStaffModeLeaveOtherTabLists() {
        // getListed is looked up by the viewer's id; for a viewer without the see permission, the
        // staff player is removed.
        assertEquals(List.of("Alice", "Bob"), tab.getPlayers().get(alice.getUniqueId()).getListed());
        assertEquals(List.of("Alice", "Bob", "Staff"), tab.getPlayers().get(bob.getUniqueId()).getListed());
    }

    @Test
    void onlineCountInTabHeaderLeavesOutWhomTheViewerCannotSee() throws Exception {
        tab.setHeaderAndFooter(Component.text("Online: %shotty_online%"), Component.text("play.example"));
        // The placeholder resolves per viewer: 2 without the staff player, 3 with.
        eventually("Online: 2", alice::tabHeader);
        eventually("Online: 3", bob::tabHeader);
        // A backend's own header is counted the same way on its way to the player.
        alice.fromBackend(HeaderAndFooterPacket.create(Component.text("Lobby - %shotty_online% here"), Component.empty(),
                alice.getProtocolVersion())).sync();
        eventually("Lobby - 2 here", alice::tabHeader);
    }

    private static void eventually(String expected, Supplier<String> actual) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so that a
        // timeout reports the last value.
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) Thread.sleep(50);
        assertEquals(expected, actual.get());
    }
}
