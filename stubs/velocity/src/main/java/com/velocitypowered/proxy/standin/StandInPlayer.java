// Stand-in of a player connected to the Velocity proxy (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.net.InetAddresses;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.proxy.connection.MinecraftConnection;
import com.velocitypowered.proxy.protocol.MinecraftPacket;
import com.velocitypowered.proxy.protocol.packet.HeaderAndFooterPacket;
import com.velocitypowered.proxy.protocol.packet.chat.SystemChatPacket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelPromise;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A player with no game client behind it: what the proxy sends it is kept as plain text (and printed), and what
 * would go to its backend server is printed.
 */
public final class StandInPlayer implements Player {
    private final StandInProxy proxy;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final InetSocketAddress virtualHost;
    private final ProtocolVersion protocol;
    private final String brand;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> links = new CopyOnWriteArrayList<>();
    private final List<Object> packets = new CopyOnWriteArrayList<>();
    private final MinecraftConnection connection;
    private volatile String tabHeader = "";
    private volatile String tabFooter = "";
    private volatile Connection current;
    private volatile boolean active = true;
    private volatile boolean loggedIn;

    StandInPlayer(StandInProxy proxy, String name, String ip, int protocol, String brand, InetSocketAddress virtualHost) {
        this.proxy = proxy;
        this.name = name;
        // Offline-mode UUID, as a proxy in offline mode gives it.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // An IP literal only: the stand-in looks no name up.
        this.address = new InetSocketAddress(InetAddresses.forString(ip), 40000 + (name.hashCode() & 0x3fff));
        this.virtualHost = virtualHost;
        this.protocol = ProtocolVersion.getProtocolVersion(protocol);
        this.brand = brand;
        this.connection = new MinecraftConnection(this::delivered);
    }

    // -- what the stand-in offers a launcher or a test --

    public void permit(String permission) { permissions.add(permission); }

    public void revoke(String permission) { permissions.remove(permission); }

    /** Everything this player was sent (chat, action bar, kick screen), as plain text, oldest first. */
    public List<String> received() { return new ArrayList<>(received); }

    /** The addresses of the open_url clicks in what this player was sent, oldest first. */
    public List<String> links() { return new ArrayList<>(links); }

    public void clearReceived() {
        received.clear();
        links.clear();
    }

    void loggedIn() { loggedIn = true; }

    /**
     * The player's backend sends it a packet: written to its connection, through every handler in the pipeline. It is
     * written from the channel's own thread, as a backend connection on the same event loop does, so handlers whose
     * addition was queued there before are in place.
     */
    public ChannelFuture fromBackend(MinecraftPacket packet) {
        Channel channel = connection.getChannel();
        ChannelPromise promise = channel.newPromise();
        channel.eventLoop().execute(() -> channel.writeAndFlush(packet, promise));
        return promise;
    }

    /** Every packet that reached this player's client, oldest first. */
    public List<Object> packets() { return new ArrayList<>(packets); }

    /** The tab list header and footer the client shows now, as plain text. */
    public String tabHeader() { return tabHeader; }

    public String tabFooter() { return tabFooter; }

    public MinecraftConnection getConnection() { return connection; }

    /** A packet came out at the client's end of the connection. */
    private void delivered(Object packet) {
        packets.add(packet);
        if (packet instanceof SystemChatPacket chat) receive("system", chat.getComponent().getComponent());
        if (packet instanceof HeaderAndFooterPacket tab) {
            tabHeader = PlainTextComponentSerializer.plainText().serialize(tab.getHeader().getComponent());
            tabFooter = PlainTextComponentSerializer.plainText().serialize(tab.getFooter().getComponent());
            proxy.print("[tab " + name + "] " + tabHeader + " | " + tabFooter);
        }
    }

    private void receive(String kind, Component text) {
        String plain = PlainTextComponentSerializer.plainText().serialize(text);
        List<String> urls = new ArrayList<>();
        openUrls(text, urls);
        links.addAll(urls);
        received.add(plain);
        proxy.print("[" + kind + " " + name + "] " + plain + (urls.isEmpty() ? "" : " [link: " + String.join(", ", urls) + "]"));
    }

    private static void openUrls(Component c, List<String> into) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL && !into.contains(click.value())) into.add(click.value());
        for (Component child : c.children()) openUrls(child, into);
    }

    // -- Player --

    @Override public String getUsername() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public InetSocketAddress getRemoteAddress() { return address; }

    @Override public Optional<InetSocketAddress> getVirtualHost() { return Optional.ofNullable(virtualHost); }

    @Override public ProtocolVersion getProtocolVersion() { return protocol; }

    /**
     * Fixed at join; Velocity returns null until the client has sent its brand.
     */
    @Override public String getClientBrand() { return brand; }

    /** No keep-alive has been timed for a stand-in player. */
    @Override public long getPing() { return -1; }

    @Override public boolean isActive() { return active; }

    @Override public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(current); }

    @Override
    public boolean hasPermission(String permission) {
        // Velocity asks the PermissionFunction set up by PermissionsSetupEvent; here the player's
        // own set, where "*" grants all, is checked first, then proxy.permissions when it is set.
        if (permissions.contains(permission) || permissions.contains("*")) return true;
        var more = proxy.permissions;
        return more != null && more.test(this, permission);
    }

    /**
     * Here, as in sendActionBar, the text is recorded and printed without any packet, so packets()
     * never holds it; Velocity writes a packet to the client.
     */
    @Override public void sendMessage(Component message) { receive("to", message); }

    @Override public void sendActionBar(Component message) { receive("action bar", message); }

    @Override
    public void disconnect(Component reason) {
        if (!active) return;
        active = false;
        receive("kicked", reason);
        proxy.remove(this);
        connection.close();
        leaveBackend();
        if (loggedIn) proxy.events().fire(new DisconnectEvent(this, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
    }

    /** Leaves the network as a client that quits; completes when the plugin has seen it. */
    public CompletableFuture<?> quit() {
        if (!active) return CompletableFuture.completedFuture(null);
        active = false;
        proxy.remove(this);
        connection.close();
        leaveBackend();
        proxy.print("[proxy] " + name + " left");
        return proxy.events().fire(new DisconnectEvent(this, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        // Only a line is printed; Velocity writes a plugin message packet to the client's
        // connection.
        proxy.print("[plugin message -> " + name + "] " + identifier.getId() + " " + data.length + " bytes");
        return true;
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
        return new ConnectionRequestBuilder() {
            @Override public CompletableFuture<Result> connect() { return connectTo(server); }

            @Override public void fireAndForget() {
                connect().thenAccept(r -> {
                    if (!r.isSuccessful()) proxy.print("[proxy] " + name + " could not go to "
                            + server.getServerInfo().getName() + ": " + r.getStatus());
                });
            }
        };
    }

    /** ServerPreConnectEvent, then (if allowed and the server is up) the switch and its two events. */
    CompletableFuture<ConnectionRequestBuilder.Result> connectTo(RegisteredServer target) {
        Connection was = current;
        if (was != null && was.server == target) return done(ConnectionRequestBuilder.Status.ALREADY_CONNECTED);
        return proxy.events().fire(new ServerPreConnectEvent(this, target)).thenApply(e -> {
            RegisteredServer to = e.getResult().getServer().orElse(null);
            if (to == null || !active) return ConnectionRequestBuilder.Status.CONNECTION_CANCELLED;
            if (!(to instanceof StandInServer s) || !s.isUp()) return ConnectionRequestBuilder.Status.SERVER_DISCONNECTED;
            RegisteredServer previous = was == null ? null : was.server;
            leaveBackend();
            current = new Connection(s);
            if (s.backend() != null) s.backend().join(this);
            proxy.print("[proxy] " + name + " is now on " + s.getServerInfo().getName());
            proxy.events().fire(new ServerConnectedEvent(this, s, previous)).join();
            proxy.events().fire(new ServerPostConnectEvent(this, previous)).join();
            return ConnectionRequestBuilder.Status.SUCCESS;
        }).thenApply(status -> () -> status);
    }

    /** The backend host of the server this player is on (if one runs there) sees the player leave. */
    private void leaveBackend() {
        Connection c = current;
        if (c != null && c.server.backend() != null) c.server.backend().quit(this);
    }

    private static CompletableFuture<ConnectionRequestBuilder.Result> done(ConnectionRequestBuilder.Status status) {
        return CompletableFuture.completedFuture(() -> status);
    }

    @Override public String toString() { return name; }

    /** This player's link to its backend server. */
    public final class Connection implements ServerConnection {
        private final StandInServer server;

        Connection(StandInServer server) { this.server = server; }

        @Override public RegisteredServer getServer() { return server; }

        @Override public ServerInfo getServerInfo() { return server.getServerInfo(); }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // Velocity writes the message to the backend server connection; here the server object
            // records it and its backend host, if one runs, gets it.
            server.received(identifier, data);
            proxy.print("[plugin message -> " + server.getServerInfo().getName() + " via " + name + "] "
                    + identifier.getId() + " " + data.length + " bytes");
            if (server.backend() != null) server.backend().pluginMessage(StandInPlayer.this, identifier, data);
            return true;
        }
    }
}
