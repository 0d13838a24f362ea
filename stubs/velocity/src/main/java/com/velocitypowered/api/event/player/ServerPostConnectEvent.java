// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerPostConnectEvent {
    private final Player player;
    private final RegisteredServer previous;

    public ServerPostConnectEvent(Player player, RegisteredServer previous) {
        this.player = player;
        this.previous = previous;
    }

    public Player getPlayer() { return player; }

    /** Null on the first server of a session. */
    public RegisteredServer getPreviousServer() { return previous; }
}
