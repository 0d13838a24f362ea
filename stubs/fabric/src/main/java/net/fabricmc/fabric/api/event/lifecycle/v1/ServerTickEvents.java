// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(all -> s -> all.forEach(l -> l.onEndTick(s)));

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
