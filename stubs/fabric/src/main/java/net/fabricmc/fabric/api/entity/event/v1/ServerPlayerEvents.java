// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(all -> (o, n, a) -> all.forEach(l -> l.afterRespawn(o, n, a)));

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
