// Stand-in of the Velocity proxy server (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerClientBrandEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The proxy: registered servers, connected players and the console, with the managers a plugin reaches through it.
 * The methods below the ProxyServer ones act out what a real proxy does when clients join, chat, type commands,
 * switch servers, ping the server list and leave. Every line sent to a player or the console goes to {@code out}.
 */
public final class StandInProxy implements ProxyServer {
    private final Consumer<String> out;
    private final Map<String, StandInServer> servers = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final StandInEvents events = new StandInEvents();
    private final StandInCommands commands = new StandInCommands(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final List<String> attemptOrder = new ArrayList<>();
    private final Console console = new Console();
    /** Permissions a player's own set lacks may be granted here (e.g. by a permissions plugin's stand-in). */
    public volatile BiPredicate<Player, String> permissions;
    private int maxPlayers = 500;
    private Component motd = Component.text("A Velocity stand-in proxy");

    public StandInProxy(Consumer<String> out) { this.out = out; }

    void print(String line) { out.accept(line); }

    public StandInEvents events() { return events; }

    public StandInCommands commands() { return commands; }

    public StandInScheduler scheduler() { return scheduler; }

    /** Registers a backend; the first ones registered form the try list unless {@link #tryOrder} sets it. */
    public synchronized StandInServer addServer(String name, InetSocketAddress address) {
        StandInServer s = new StandInServer(this, new ServerInfo(name, address));
        servers.put(name.toLowerCase(Locale.ROOT), s);
        attemptOrder.add(name);
        return s;
    }

    public synchronized void tryOrder(List<String> names) {
        attemptOrder.clear();
        attemptOrder.addAll(names);
    }

    public void serverList(int maxPlayers, Component motd) {
        this.maxPlayers = maxPlayers;
        this.motd = motd;
    }

    public void addPlugin(String id, Object instance) {
        plugins.put(id, () -> Optional.ofNullable(instance));
    }

    // -- ProxyServer --

    @Override public Optional<Player> getPlayer(String username) {
        for (StandInPlayer p : players.values()) if (p.getUsername().equalsIgnoreCase(username)) return Optional.of(p);
        return Optional.empty();
    }

    @Override public Optional<Player> getPlayer(UUID uuid) { return Optional.ofNullable(players.get(uuid)); }

    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }

    @Override public int getPlayerCount() { return players.size(); }

    @Override public synchronized Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override public synchronized Collection<RegisteredServer> getAllServers() { return List.copyOf(servers.values()); }

    @Override public ConsoleCommandSource getConsoleCommandSource() { return console; }

    @Override public PluginManager getPluginManager() {
        return new PluginManager() {
            @Override public Optional<PluginContainer> getPlugin(String id) { return Optional.ofNullable(plugins.get(id)); }

            @Override public boolean isLoaded(String id) { return plugins.containsKey(id); }
        };
    }

    @Override public StandInEvents getEventManager() { return events; }

    @Override public StandInCommands getCommandManager() { return commands; }

    @Override public StandInScheduler getScheduler() { return scheduler; }

    @Override public ChannelRegistrar getChannelRegistrar() {
        return new ChannelRegistrar() {
            @Override public void register(ChannelIdentifier... ids) { channels.addAll(List.of(ids)); }

            @Override public void unregister(ChannelIdentifier... ids) { List.of(ids).forEach(channels::remove); }
        };
    }

    @Override public synchronized ProxyConfig getConfiguration() {
        List<String> order = List.copyOf(attemptOrder);
        return () -> order;
    }

    /** Everyone online and the console. */
    @Override public void sendMessage(Component message) {
        for (StandInPlayer p : players.values()) p.sendMessage(message);
        console.sendMessage(message);
    }

    void remove(StandInPlayer p) { players.remove(p.getUniqueId(), p); }

    // -- what clients do --

    /**
     * A client logs in: LoginEvent (a denied result kicks it with the reason), PostLoginEvent, then it goes to the
     * first server of the try list that lets it in and sends its client brand. Completes with the player, or empty
     * when refused.
     */
    public CompletableFuture<Optional<StandInPlayer>> join(String name, String ip, int protocol, String brand) {
        if (getPlayer(name).isPresent()) {
            print("[proxy] " + name + " is already online");
            return CompletableFuture.completedFuture(Optional.empty());
        }
        StandInPlayer p = new StandInPlayer(this, name, ip, protocol, brand, InetSocketAddress.createUnresolved("127.0.0.1", 25565));
        // Velocity fires PreLoginEvent, GameProfileRequestEvent and PermissionsSetupEvent before
        // LoginEvent, but this stub fires none of them and starts at LoginEvent, so a plugin
        // listening on those earlier events sees nothing here.
        return events.fire(new LoginEvent(p)).thenCompose(login -> {
            if (!login.getResult().isAllowed()) {
                p.disconnect(login.getResult().getReasonComponent().orElse(Component.empty()));
                events.fire(new DisconnectEvent(p, DisconnectEvent.LoginStatus.CANCELLED_BY_PROXY)).join();
                return CompletableFuture.completedFuture(Optional.<StandInPlayer>empty());
            }
            players.put(p.getUniqueId(), p);
            p.loggedIn();
            print("[proxy] " + name + " joined from " + ip);
            events.fire(new PostLoginEvent(p)).join();
            // Velocity fires PlayerChooseInitialServerEvent so that a plugin can choose the first
            // server. No such event fires here: the try list is walked in order, and the walk
            // stops at the first connection that succeeds.
            for (String server : getConfiguration().getAttemptConnectionOrder()) {
                RegisteredServer s = getServer(server).orElse(null);
                if (s != null && p.isActive() && p.connectTo(s).join().isSuccessful()) break;
            }
            if (p.isActive() && p.getCurrentServer().isEmpty()) {
                p.disconnect(Component.text("No server would take you."));
                return CompletableFuture.completedFuture(Optional.<StandInPlayer>empty());
            }
            if (p.isActive() && brand != null) events.fire(new PlayerClientBrandEvent(p, brand)).join();
            return CompletableFuture.completedFuture(Optional.of(p).filter(StandInPlayer::isActive));
        });
    }

    /** A line typed in the chat box: a command when it starts with '/', else chat for the backend. */
    public CompletableFuture<?> chat(StandInPlayer p, String text) {
        if (text.startsWith("/")) return commands.executeAsync(p, text.substring(1));
        return events.fire(new PlayerChatEvent(p, text)).thenAccept(e -> {
            if (e.getResult().isAllowed()) {
                String to = p.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("no server");
                print("[" + p.getUsername() + " -> " + to + "] chat: " + text);
                StandInServer.Backend b = backend(p);
                if (b != null) b.chat(p, text);
            }
        });
    }

    /** The backend host of the server the player is on, or null when none runs there. */
    static StandInServer.Backend backend(Player p) {
        return p.getCurrentServer().map(c -> ((StandInServer) c.getServer()).backend()).orElse(null);
    }

    /**
     * A plugin message from the player's backend: registered channels pass through PluginMessageEvent. The proxy
     * answers "bungeecord:main" itself: "Connect &lt;server&gt;" moves the player there (an unknown server, nowhere).
     */
    public CompletableFuture<?> fromBackend(StandInPlayer p, ChannelIdentifier channel, byte[] data) {
        var conn = p.getCurrentServer().orElseThrow(() -> new IllegalStateException(p + " is on no server"));
        if (channel.getId().equals("bungeecord:main")) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                // Only the Connect subchannel is acted on here, and any other subchannel is
                // ignored. Velocity's own BungeeCord channel handler also answers subchannels such
                // as ConnectOther, PlayerCount and GetServers.
                if (in.readUTF().equals("Connect")) getServer(in.readUTF()).ifPresent(s -> p.createConnectionRequest(s).fireAndForget());
            } catch (IOException e) {
                print("[proxy] unreadable bungeecord:main message from " + conn.getServerInfo().getName() + ": " + e);
            }
            return CompletableFuture.completedFuture(null);
        }
        if (!channels.contains(channel)) return CompletableFuture.completedFuture(p.sendPluginMessage(channel, data));
        return events.fire(new PluginMessageEvent(conn, channel, data)).thenAccept(e -> {
            if (e.getResult().isAllowed()) p.sendPluginMessage(channel, data);
        });
    }

    /** A client asks for the server-list entry; completes with the answer after ProxyPingEvent. */
    public CompletableFuture<ServerPing> ping() {
        ServerPing.Builder b = ServerPing.builder()
                .version(new ServerPing.Version(ProtocolVersion.MINECRAFT_1_21_8.getProtocol(), "Velocity stand-in"))
                .onlinePlayers(getPlayerCount()).maximumPlayers(maxPlayers).description(motd);
        players.values().stream().limit(12).forEach(p -> b.samplePlayers(new ServerPing.SamplePlayer(p.getUsername(), p.getUniqueId())));
        return events.fire(new ProxyPingEvent(b.build())).thenApply(ProxyPingEvent::getPing);
    }

    /** Kicks everyone and stops the timers, as a proxy does after ProxyShutdownEvent. */
    public void shutdown() {
        for (StandInPlayer p : players.values()) p.disconnect(Component.text("Proxy shutting down."));
        scheduler.shutdown();
    }

    private final class Console implements ConsoleCommandSource {
        @Override public boolean hasPermission(String permission) { return true; }

        @Override public void sendMessage(Component message) {
            print("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    }
}
