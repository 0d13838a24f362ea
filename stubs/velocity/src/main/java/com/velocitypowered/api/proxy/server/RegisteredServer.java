// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy.server;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

public interface RegisteredServer extends ChannelMessageSink {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    CompletableFuture<ServerPing> ping();
}
