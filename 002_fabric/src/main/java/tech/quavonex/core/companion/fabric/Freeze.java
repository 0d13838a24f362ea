/*
 * Keeps a map from player UUID to an anchor position and, on each tick call, pulls online frozen
 * players back to that anchor when they drift. set adds or removes a freeze, and onQuit resets the
 * anchor to the NaN sentinel. tick re-anchors returning players and enforces the anchor for
 * everyone else. Downward movement carries the anchor down with the player, so only horizontal
 * drift and climbing trigger a teleport.
 */
package tech.quavonex.core.companion.fabric;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side freeze: a frozen player is held at an anchor position by teleporting them back
 * whenever they move away from it, checked every server tick.
 */
final class Freeze {

    private record Anchor(double x, double y, double z) {
    }

    // NaN marks "not yet anchored": a freeze set while the player is offline, or kept across a
    // disconnect, is anchored on the first tick the player is online again.
    private final Map<UUID, Anchor> frozen = new ConcurrentHashMap<>();
    /**
     * One shared sentinel; tick tests only x for NaN, so the other two components are never read
     * while unset.
     */
    private static final Anchor UNSET = new Anchor(Double.NaN, Double.NaN, Double.NaN);

    boolean isFrozen(UUID id) {
        return frozen.containsKey(id);
    }

    /**
     * Turning a freeze on for a player who is already frozen replaces their anchor with their
     * current position.
     */
    void set(MinecraftServer server, UUID id, boolean on) {
        if (!on) {
            frozen.remove(id);
            return;
        }
        ServerPlayer target = server.getPlayerList().getPlayer(id);
        // An offline target gets UNSET, so tick anchors them at whatever position they have when
        // they next appear in the player list.
        frozen.put(id, target == null ? UNSET : new Anchor(target.getX(), target.getY(), target.getZ()));
        if (target != null) {
            target.closeContainer(); // close any menu the player has open
        }
    }

    /** The player left: forget where they were standing, keep the freeze. The next tick they are
     *  online re-anchors them wherever they spawn. */
    void onQuit(UUID id) {
        // This check keeps a player who was not frozen from being added to the map when they
        // leave.
        if (frozen.containsKey(id)) {
            frozen.put(id, UNSET);
        }
    }

    void tick(MinecraftServer server) {
        if (frozen.isEmpty()) {
            return;
        }
        // setValue on a ConcurrentHashMap entry writes through to the map, so anchor updates made
        // during this loop persist.
        for (var entry : frozen.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Offline players keep their entry untouched, whether it holds a real anchor or UNSET.
            if (player == null) {
                continue;
            }
            Anchor anchor = entry.getValue();
            if (Double.isNaN(anchor.x())) {
                // first tick back for a reconnecting freeze: this spawn location is where they're held
                entry.setValue(new Anchor(player.getX(), player.getY(), player.getZ()));
                continue;
            }
            double dx = player.getX() - anchor.x();
            double dz = player.getZ() - anchor.z();
            // moving down lowers the anchor instead of pulling the player back up, so falling is allowed
            double dy = player.getY() - anchor.y();
            if (dy < 0.0) {
                anchor = new Anchor(anchor.x(), player.getY(), anchor.z());
                entry.setValue(anchor);
                dy = 0.0;
            }
            // small tolerances: 0.02 blocks horizontally, 0.02 blocks upwards
            if (dx * dx + dz * dz > 0.0004 || dy > 0.02) {
                player.connection.teleport(anchor.x(), anchor.y(), anchor.z(), player.getYRot(), player.getXRot());
            }
        }
    }
}
