// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.player;

import java.util.Optional;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
    private final Player player;
    private final RegisteredServer original;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer original) {
        this.player = player;
        this.original = original;
        this.result = ServerResult.allowed(original);
    }

    public Player getPlayer() { return player; }

    public RegisteredServer getOriginalServer() { return original; }

    @Override public ServerResult getResult() { return result; }

    @Override public void setResult(ServerResult result) { this.result = result; }

    public static final class ServerResult implements Result {
        private static final ServerResult DENIED = new ServerResult(null);
        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) { this.server = server; }

        /**
         * A null server gives a denied result here; Velocity's allowed throws on a null server.
         */
        public static ServerResult allowed(RegisteredServer server) { return new ServerResult(server); }

        public static ServerResult denied() { return DENIED; }

        public Optional<RegisteredServer> getServer() { return Optional.ofNullable(server); }

        @Override public boolean isAllowed() { return server != null; }
    }
}
