// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.player;

import java.util.Optional;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerConnectedEvent {
    private final Player player;
    private final RegisteredServer server;
    private final RegisteredServer previous;

    /**
     * A null player or server is kept in this stub; Velocity throws a NullPointerException.
     */
    public ServerConnectedEvent(Player player, RegisteredServer server, RegisteredServer previous) {
        this.player = player;
        this.server = server;
        this.previous = previous;
    }

    public Player getPlayer() { return player; }

    public RegisteredServer getServer() { return server; }

    public Optional<RegisteredServer> getPreviousServer() { return Optional.ofNullable(previous); }
}
