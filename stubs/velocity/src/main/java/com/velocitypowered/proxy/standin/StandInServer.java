// Stand-in of a backend server registered with the Velocity proxy (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import net.kyori.adventure.text.Component;

/**
 * A backend known by name and address. Players "join" it without a game connection; {@link #ping()} asks the
 * address for its status with the Minecraft server-list handshake.
 */
public final class StandInServer implements RegisteredServer {
    public record PluginMessage(ChannelIdentifier channel, byte[] data) { }

    /**
     * A backend host listening on an address (see {@link #listen}): what the proxy passes on to it for a player who is
     * there. What the host sends back goes through {@link #proxy()}: {@code fromBackend} for plugin messages.
     */
    public interface Backend {
        void join(StandInPlayer player);

        void quit(StandInPlayer player);

        void chat(StandInPlayer player, String text);

        void command(StandInPlayer player, String line);

        void pluginMessage(StandInPlayer player, ChannelIdentifier channel, byte[] data);
    }

    private final StandInProxy proxy;
    private final ServerInfo info;
    private final List<PluginMessage> received = new CopyOnWriteArrayList<>();
    private static final Map<InetSocketAddress, Backend> LISTENING = new ConcurrentHashMap<>();
    private volatile boolean up = true;

    StandInServer(StandInProxy proxy, ServerInfo info) {
        this.proxy = proxy;
        this.info = info;
    }

    /** A server marked down refuses players (SERVER_DISCONNECTED). */
    public void setUp(boolean up) { this.up = up; }

    public boolean isUp() { return up; }

    /** A backend host starts (or, with null, stops) listening on an address; a server registered there leads to it. */
    public static void listen(InetSocketAddress address, Backend backend) {
        if (backend == null) LISTENING.remove(address);
        else LISTENING.put(address, backend);
    }

    /** The backend host on this server's address, or null when nothing runs there. */
    public Backend backend() { return LISTENING.get(info.getAddress()); }

    public StandInProxy proxy() { return proxy; }

    /** Plugin messages the proxy sent to this backend, oldest first. */
    public List<PluginMessage> received() { return new ArrayList<>(received); }

    void received(ChannelIdentifier channel, byte[] data) { received.add(new PluginMessage(channel, data.clone())); }

    @Override public ServerInfo getServerInfo() { return info; }

    @Override
    public Collection<Player> getPlayersConnected() {
        List<Player> here = new ArrayList<>();
        for (Player p : proxy.getAllPlayers()) {
            if (p.getCurrentServer().map(c -> c.getServer() == this).orElse(false)) here.add(p);
        }
        return here;
    }

    /** As on a proxy: goes through a player on this server, and fails when there is none. */
    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        List<Player> here = new ArrayList<>(getPlayersConnected());
        return !here.isEmpty() && here.getFirst().getCurrentServer().map(c -> c.sendPluginMessage(identifier, data)).orElse(false);
    }

    @Override
    public CompletableFuture<ServerPing> ping() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return status();
            } catch (IOException e) {
                throw new RuntimeException(info.getName() + " did not answer the status ping: " + e.getMessage(), e);
            }
        });
    }

    private ServerPing status() throws IOException {
        InetSocketAddress a = info.getAddress();
        try (Socket s = new Socket()) {
            s.connect(a, 2000);
            s.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            writeVarInt(hs, 0);
            writeVarInt(hs, 772);
            byte[] host = a.getHostString().getBytes(StandardCharsets.UTF_8);
            writeVarInt(hs, host.length);
            hs.write(host);
            hs.write(a.getPort() >> 8);
            hs.write(a.getPort());
            writeVarInt(hs, 1);
            packet(out, hs.toByteArray());
            packet(out, new byte[] {0});
            DataInputStream in = new DataInputStream(s.getInputStream());
            readVarInt(in);
            if (readVarInt(in) != 0) throw new IOException("not a status response");
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            JsonObject o = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject v = o.getAsJsonObject("version");
            JsonObject p = o.getAsJsonObject("players");
            // Only the protocol version, the online and maximum counts and the description's plain
            // text are kept. The sample players, the favicon and any styling in the backend's
            // answer are dropped, whereas Velocity's own RegisteredServer ping hands back the
            // whole answer.
            ServerPing.Builder b = ServerPing.builder().description(text(o.get("description")));
            if (v != null) b.version(new ServerPing.Version(v.get("protocol").getAsInt(), v.get("name").getAsString()));
            if (p != null) b.onlinePlayers(p.get("online").getAsInt()).maximumPlayers(p.get("max").getAsInt());
            return b.build();
        }
    }

    /** The text of a chat component in JSON, without its styling. */
    private static Component text(JsonElement e) {
        if (e == null || e.isJsonNull()) return Component.empty();
        if (e.isJsonPrimitive()) return Component.text(e.getAsString());
        if (e.isJsonArray()) {
            Component c = Component.empty();
            for (JsonElement x : e.getAsJsonArray()) c = c.append(text(x));
            return c;
        }
        JsonObject o = e.getAsJsonObject();
        Component c = Component.text(o.has("text") ? o.get("text").getAsString() : "");
        return o.has("extra") ? c.append(text(o.get("extra"))) : c;
    }

    private static void packet(DataOutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        writeVarInt(len, body.length);
        out.write(len.toByteArray());
        out.write(body);
        out.flush();
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7f) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    @Override public String toString() { return info.getName(); }
}
