package tech.quavonex.core.companion.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.grim.grimac.api.GrimAPIProvider;
import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.drex.vanish.api.VanishAPI;
import net.fabricmc.standin.FabricStandIn;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs the proxy starts over shottycore:main, on a stand-in server running the mod. */
class ProxyJobsTest {

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    @TempDir
    static Path dir;
    static FabricStandIn host;
    static ServerPlayer alex, opal;
    static final EventBus GRIM = new EventBus();

    @BeforeAll
    static void start() {
        // Set before the host starts, so this bus is in place whenever the mod asks
        // GrimAPIProvider for it.
        GrimAPIProvider.init(() -> GRIM);
        host = new FabricStandIn(dir);
        host.start();
        // The second argument is the permission level; Opal's 2 is what lets her pass the operator
        // checks below.
        alex = host.join("Alex", 0);
        opal = host.join("Opal", 2);
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @BeforeEach
    void forget() {
        // Without this, frames from earlier tests would sit at the front of sent() and the get(0)
        // reads would pick them up.
        host.clearSent();
    }

    static byte[] frame(int type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The type byte comes first. Closing the stream in the try flushes the body before the
            // bytes are taken.
            out.writeByte(type);
            body.write(out);
        }
        return bytes.toByteArray();
    }

    static void fromProxy(ServerPlayer via, int type, Body body) throws IOException {
        // If receive answers false the test fails here, so a frame the mod rejects never reaches
        // the later assertions.
        assertTrue(host.receive(via, "shottycore:main", frame(type, body)));
    }

    static void uuid(DataOutputStream out, UUID id) throws IOException {
        // A UUID travels as two longs, most significant first, which is how the Grim test reads it
        // back with new UUID(high, low).
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    /** Frames the server sent to the proxy on a channel, each read from its start. */
    static List<DataInputStream> toProxy(String channel) {
        // Only filtering by channel happens here. Each stream starts at the frame's type byte, so
        // callers read that byte first.
        return host.sent().stream().filter(s -> s.channel().equals(channel))
                .map(s -> new DataInputStream(new ByteArrayInputStream(s.data()))).toList();
    }

    @Test
    void proxyHelloIsAnsweredWithHelloAndTheSwitchState() throws IOException {
        // Type 3 carries the proxy's version. The type 1 hello sent back echoes that version after
        // the platform name.
        fromProxy(alex, 3, out -> out.writeUTF("0.23.0"));
        List<DataInputStream> sent = toProxy("shottycore:main");
        DataInputStream hello = sent.get(0), state = sent.get(1);
        assertEquals(1, hello.readByte());
        assertEquals("Fabric", hello.readUTF());
        assertEquals("0.23.0", hello.readUTF());
        // The switch state follows the hello without being asked for: type 11, then a byte that is
        // 8 here, then entries beginning with economy.
        assertEquals(11, state.readByte());
        assertEquals(8, state.readByte());
        assertEquals("economy", state.readUTF());
    }

    @Test
    void aChatDropIsAcknowledgedAndTakesThatLineOnce() throws Exception {
        byte[] hash = DropList.sha256("free diamonds at spawn");
        // Type 2 holds the player's UUID, the SHA-256 of the line, then two ints. The second int,
        // 4242, is what the type 4 acknowledgement echoes.
        fromProxy(alex, 2, out -> {
            uuid(out, alex.getUUID());
            out.write(hash);
            out.writeInt(5000);
            out.writeInt(4242);
        });
        DataInputStream ack = toProxy("shottycore:main").get(0);
        assertEquals(4, ack.readByte());
        assertEquals(4242, ack.readInt());
        // The first consume spends the drop, so the same line for the same player is taken only
        // once.
        assertTrue(QuavonexCoreFabric.DROPS.consume(alex.getUUID(), "free diamonds at spawn"));
        assertFalse(QuavonexCoreFabric.DROPS.consume(alex.getUUID(), "free diamonds at spawn"));
    }

    @Test
    void aFrozenPlayerIsHeldInPlaceAndCannotActOrBeHurt() throws IOException {
        alex.setPos(10, 64, 10);
        // The frame is sent over Opal's connection but names Alex: the target comes from the UUID
        // in the body, not from the player carrying it.
        fromProxy(opal, 5, out -> {
            uuid(out, alex.getUUID());
            out.writeBoolean(true);
        });
        // Alex moves 2 blocks, and the tick lets the freeze pull Alex back to x = 10.
        alex.setPos(12, 64, 10);
        host.tick();
        assertEquals(10, alex.getX());
        assertFalse(host.useBlock(alex, new BlockPos(10, 63, 10)));
        assertFalse(host.damage(alex, 2));
        fromProxy(opal, 5, out -> {
            uuid(out, alex.getUUID());
            out.writeBoolean(false);
        });
        alex.setPos(12, 64, 10);
        host.tick();
        assertEquals(12, alex.getX());
        assertTrue(host.damage(alex, 2));
        // Health is restored because the other tests share Alex.
        alex.setHealth(20);
    }

    @Test
    void staffModeFliesVanishesAndProtectsUntilTurnedOff() throws IOException {
        fromProxy(opal, 6, out -> {
            uuid(out, opal.getUUID());
            out.writeBoolean(true);
        });
        assertTrue(opal.getAbilities().mayfly && VanishAPI.isVanished(opal));
        assertFalse(host.damage(opal, 5));
        // Staff mode is also written to shottycore-staffmode.txt in the server folder, under the
        // player's UUID.
        assertTrue(Files.readString(dir.resolve("shottycore-staffmode.txt")).contains(opal.getUUID().toString()));
        fromProxy(opal, 6, out -> {
            uuid(out, opal.getUUID());
            out.writeBoolean(false);
        });
        assertFalse(opal.getAbilities().mayfly || VanishAPI.isVanished(opal));
        assertTrue(host.damage(opal, 5));
        opal.setHealth(20);
    }

    @Test
    void staffModeTurnedOffWhileAwayEndsTheVanishAtTheNextJoin() throws IOException {
        ServerPlayer sage = host.join("Sage", 2);
        fromProxy(sage, 6, out -> {
            uuid(out, sage.getUUID());
            out.writeBoolean(true);
        });
        host.quit(sage);
        // Sage has left, so the off frame travels over another player's connection, and the change
        // shows when Sage joins again under the same UUID.
        fromProxy(alex, 6, out -> {
            uuid(out, sage.getUUID());
            out.writeBoolean(false);
        });
        ServerPlayer back = host.join("Sage", sage.getUUID(), 2);
        assertFalse(back.getAbilities().mayfly || VanishAPI.isVanished(back));
        host.quit(back);
    }

    @Test
    void invseeOpensTheTargetsInventoryLiveForModifiersAndAsACopyOtherwise() throws IOException {
        alex.getInventory().setItem(3, new ItemStack(Items.BREAD, 5));
        fromProxy(opal, 7, out -> {
            uuid(out, opal.getUUID());
            uuid(out, alex.getUUID());
        });
        // Opal, the operator, gets a ChestMenu whose slot 3 is Alex's real inventory slot 3, so
        // emptying it empties Alex's stack.
        ChestMenu live = (ChestMenu) opal.containerMenu;
        live.getSlot(3).set(ItemStack.EMPTY);
        assertTrue(alex.getInventory().getItem(3).isEmpty());
        fromProxy(alex, 7, out -> {
            uuid(out, alex.getUUID());
            uuid(out, opal.getUUID());
        });
        // Alex, without operator rights, gets only a copy of Opal's inventory, which the title
        // suffix marks.
        assertTrue(alex.menuTitle().getString().endsWith("(view only)"));
        // Both menus are closed because the later tests share these players.
        opal.closeContainer();
        alex.closeContainer();
    }

    @Test
    void aNicknameIsKeptUntilClearedOrTheyLeave() throws IOException {
        fromProxy(alex, 9, out -> {
            uuid(out, alex.getUUID());
            out.writeUTF("Skyler");
        });
        assertEquals("Skyler", QuavonexCoreFabric.NICKS.get(alex.getUUID()));
        fromProxy(alex, 9, out -> {
            uuid(out, alex.getUUID());
            // An empty nickname removes the entry instead of storing an empty name.
            out.writeUTF("");
        });
        assertNull(QuavonexCoreFabric.NICKS.get(alex.getUUID()));
    }

    @Test
    void switchesFromThePanelAreAppliedSavedAndReported() throws IOException {
        fromProxy(alex, 10, out -> {
            // The type 10 body is a byte 1, then one switch name and its new value.
            out.writeByte(1);
            out.writeUTF("homes");
            out.writeBoolean(true);
        });
        DataInputStream state = toProxy("shottycore:main").get(0);
        assertEquals(11, state.readByte());
        // Skips the header byte and the economy entry's name and its two flags, to reach homes.
        state.readByte();
        state.readUTF();
        state.readBoolean();
        state.readBoolean(); // economy
        assertEquals("homes", state.readUTF());
        // Both of homes' flags come back true after the change.
        assertTrue(state.readBoolean() && state.readBoolean());
        // Whitespace is stripped, so the check holds however the saved JSON is indented.
        assertTrue(Files.readString(dir.resolve("shottycore/config.json")).replaceAll("\\s", "").contains("\"homes\":true"));
    }

    @Test
    void grimAlertsAreForwardedAsAnticheatFrames() throws Exception {
        // The alert goes onto the bus set up in start, and the tick lets the mod forward it. Type
        // 12 then carries the UUID, "Grim", the check name, the 3.0 as an int (3) and the message.
        GRIM.post(new CommandExecuteEvent(alex::getUUID, () -> "Speed", 3.0, "moved too fast", "kick %player%"));
        host.tick();
        DataInputStream flag = toProxy("shottycore:main").get(0);
        assertEquals(12, flag.readByte());
        assertEquals(alex.getUUID(), new UUID(flag.readLong(), flag.readLong()));
        assertEquals("Grim", flag.readUTF());
        assertEquals("Speed", flag.readUTF());
        assertEquals(3, flag.readInt());
        assertEquals("moved too fast", flag.readUTF());
    }

    @Test
    void sendserverAsksTheProxyToMoveThePlayerForOpsOnly() throws IOException {
        host.runCommand(alex, "/sendserver Alex lobby");
        // Alex, at level 0, is refused, and nothing goes out on bungeecord:main.
        assertTrue(toProxy("bungeecord:main").isEmpty());
        host.runCommand(opal, "/sendserver Alex lobby");
        DataInputStream connect = toProxy("bungeecord:main").get(0);
        // The frame holds the subchannel Connect followed by the server name.
        assertEquals("Connect", connect.readUTF());
        assertEquals("lobby", connect.readUTF());
    }
}
