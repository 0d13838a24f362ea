// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {
    String getUsername();

    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    Optional<InetSocketAddress> getVirtualHost();

    ProtocolVersion getProtocolVersion();

    String getClientBrand();

    long getPing();

    boolean isActive();

    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);

    void disconnect(Component reason);
}
