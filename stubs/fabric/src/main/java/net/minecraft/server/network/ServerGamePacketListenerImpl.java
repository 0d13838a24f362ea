// Stand-in of Minecraft's server classes (net.minecraft.server.network.ServerGamePacketListenerImpl), written from QuavonexCore's calls only.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** A player's connection: packets sent to the client, custom payloads handed to the host's sink. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final BiConsumer<Identifier, byte[]> payloads;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player, BiConsumer<Identifier, byte[]> payloads) {
        this.player = player;
        this.payloads = payloads;
        player.connection = this;
    }

    /** Puts the player at a place, as the client is told to. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Moves the player at once; vanilla sends a position packet and waits for the client to
        // confirm it.
        player.setPos(x, y, z);
        player.setRot(yRot, xRot);
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    /** A custom payload to the client; the proxy in between reads the ones meant for it. */
    public void sendPayload(Identifier channel, byte[] data) {
        payloads.accept(channel, data);
    }

    /** The client drops its held stack (or one of it), or swaps its hands. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        Inventory inv = player.getInventory();
        int held = inv.getSelectedSlot();
        switch (packet.getAction()) {
            // Items are only removed, not dropped into the world as vanilla does; drop-all takes
            // at most 64.
            case DROP_ITEM -> inv.removeItem(held, 1);
            case DROP_ALL_ITEMS -> inv.removeItem(held, 64);
            case SWAP_ITEM_WITH_OFFHAND -> {
                ItemStack off = inv.getItem(Inventory.SLOT_OFFHAND);
                inv.setItem(Inventory.SLOT_OFFHAND, inv.getItem(held));
                inv.setItem(held, off);
            }
            default -> {}
        }
    }
}
