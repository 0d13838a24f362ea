// Stand-in of the Vanish mod's API (me.drex.vanish.api.VanishAPI), written from QuavonexCore's calls only.
package me.drex.vanish.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

/** Who is vanished: hidden from other players. */
public final class VanishAPI {
    private static final Set<UUID> VANISHED = ConcurrentHashMap.newKeySet();

    public static void setVanish(ServerPlayer player, boolean vanish) {
        if (vanish) VANISHED.add(player.getUUID());
        else VANISHED.remove(player.getUUID());
    }

    public static boolean isVanished(ServerPlayer player) {
        return VANISHED.contains(player.getUUID());
    }
}
