// Stand-in Paper server host (not part of the Paper API): runs one plugin from its plugin.yml.
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.jar.JarFile;

import ac.grim.grimac.api.GrimAPIProvider;
import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import me.gypopo.economyshopgui.api.events.PreTransactionEvent;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;

/**
 * One Paper backend in this JVM: a world, the console, the stand-ins of the optional plugins, and
 * one plugin loaded from its plugin.yml (from a jar, or from the class path when the jar is null).
 * Every action runs on the server's main thread, as on a real server, except chat, which is fired
 * off it. Plugin messages the plugin sends to a player's connection go to {@link #onPluginMessage}.
 */
public final class PaperStandIn {
    private static final String[] HOOKED = {"Vault", "Votifier", "GrimAC", "EconomyShopGUI"};

    private final Console console = new Console();
    private final Server server = new Server(console);
    private final World world = new World("world", UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8)));
    private final File dir;
    private final File jar;
    private final EventBus grimBus = new EventBus();
    private volatile BiConsumer<Player, Component> playerOutput = (p, c) -> {};
    private JavaPlugin plugin;
    private String motd = "A Minecraft Server";

    /** @param dir the server folder (plugins/ goes inside); @param jar the plugin's jar, or null for the class path */
    public PaperStandIn(File dir, File jar) {
        this.dir = dir;
        this.jar = jar;
        Bukkit.setServer(server);
        server.addWorld(world);
        for (String name : HOOKED) server.getPluginManager().addPlugin(new HookedPlugin(name, server, new File(dir, "plugins/" + name)));
    }

    public Server server() { return server; }
    public World world() { return world; }
    public Console console() { return console; }
    public JavaPlugin plugin() { return plugin; }

    /** Where plugin messages to a player's connection go (the proxy, when one is wired). */
    public void onPluginMessage(Messenger.Outgoing sink) { server.getMessenger().setOutgoing(sink); }

    /** Where chat and system messages to players also go. */
    public void onPlayerMessage(BiConsumer<Player, Component> out) { playerOutput = out; }

    public void setMotd(String motd) { this.motd = motd; }

    /** Loads the plugin from plugin.yml, enables it and starts the ticks. */
    public void start() throws IOException, ReflectiveOperationException {
        YamlConfiguration yml;
        ClassLoader loader;
        if (jar == null) {
            loader = PaperStandIn.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                if (in == null) throw new IOException("no plugin.yml on the class path");
                yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } else {
            try (JarFile jf = new JarFile(jar)) {
                var entry = jf.getJarEntry("plugin.yml");
                if (entry == null) throw new IOException("no plugin.yml in " + jar);
                yml = YamlConfiguration.loadConfiguration(new InputStreamReader(jf.getInputStream(entry), StandardCharsets.UTF_8));
            }
            loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, PaperStandIn.class.getClassLoader());
        }
        String name = yml.getString("name");
        String version = yml.getString("version");
        String main = yml.getString("main");
        if (name == null || version == null || main == null) throw new IOException("plugin.yml needs name, version and main");
        PluginMeta meta = new Meta(name, version, main);
        // Only this one plugin is built, through its no-argument constructor; unlike a real
        // server, no jars in plugins/ are scanned or loaded.
        JavaPlugin p = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        p.init(server, meta, new File(dir, "plugins/" + name), jar, loader);
        plugin = p;
        server.getPluginManager().addPlugin(p);
        server.getScheduler().start();
        onMain(() -> {
            // This server's GrimAC, on its main thread: another server in the same JVM keeps its own.
            GrimAPIProvider.initHere(() -> grimBus);
            p.onLoad();
            p.setEnabled(true);
            return null;
        });
    }

    /** Players leave, the plugin is disabled and the threads stop. */
    public void stop() {
        onMain(() -> {
            for (Player p : server.getOnlinePlayers()) quit(p);
            if (plugin != null) {
                plugin.setEnabled(false);
                server.getScheduler().cancelTasks(plugin);
                server.getPluginManager().unregisterAll(plugin);
                server.getServicesManager().unregisterAll(plugin);
            }
            return null;
        });
        server.getScheduler().shutdown();
    }

    public <T> T onMain(Callable<T> work) { return server.getScheduler().onMain(work); }

    /** Waits until n more ticks have run. */
    public void ticks(int n) {
        long until = server.getScheduler().currentTick() + n;
        while (server.getScheduler().currentTick() < until) {
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        onMain(() -> null);
    }

    public void callEvent(Event e) { onMain(() -> { server.getPluginManager().callEvent(e); return null; }); }

    // ---- players ----

    public Player join(String name, UUID id) {
        return onMain(() -> {
            Player p = new Player(id, name, world.getSpawnLocation(), server.hasSeen(id));
            p.setOutput(c -> playerOutput.accept(p, c));
            server.addPlayer(p);
            PlayerJoinEvent e = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
            server.getPluginManager().callEvent(e);
            if (e.joinMessage() != null) broadcast(e.joinMessage());
            return p;
        });
    }

    public void quit(Player p) {
        onMain(() -> {
            if (!p.isOnline()) return null;
            PlayerQuitEvent e = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
            server.getPluginManager().callEvent(e);
            p.closeInventory();
            server.removePlayer(p);
            p.setOnline(false);
            if (e.quitMessage() != null) broadcast(e.quitMessage());
            return null;
        });
    }

    public Player player(String name) { return server.getPlayerExact(name); }

    /** A player types a command (with or without the slash); true when some command took it. */
    public boolean runCommand(Player p, String line) {
        return onMain(() -> {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, line.startsWith("/") ? line : "/" + line);
            server.getPluginManager().callEvent(e);
            if (e.isCancelled()) return true;
            if (server.dispatchCommand(p, e.getMessage().substring(1))) return true;
            p.sendMessage(Component.text("Unknown or incomplete command: " + e.getMessage(), NamedTextColor.RED));
            return false;
        });
    }

    /** The console runs a command; true when some command took it. */
    public boolean console(String line) {
        return onMain(() -> {
            boolean ok = server.dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
            if (!ok) console.sendMessage("Unknown command: " + line);
            return ok;
        });
    }

    /** A player chats; the line reaches every online player unless a listener cancels it. */
    public boolean chat(Player p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(p, SignedMessage.system(text, null));
        // This stub refuses to fire chat on the main thread, whereas Paper also fires
        // AsyncChatEvent synchronously when chat is triggered from the main thread.
        if (server.getScheduler().isPrimaryThread()) throw new IllegalStateException("chat is fired off the main thread");
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        // The line is always built as the display name in angle brackets followed by the message,
        // and it goes to every online player and the console; Paper instead builds each viewer's
        // line through the event's renderer and sends it only to the event's viewers.
        broadcast(Component.text("<" + PlainTextComponentSerializer.plainText().serialize(p.displayName()) + "> ").append(e.message()));
        return true;
    }

    /** A player moves to a new place; returns where the player ends up. */
    public Location move(Player p, Location to) {
        return onMain(() -> {
            PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
            server.getPluginManager().callEvent(e);
            if (!e.isCancelled()) p.teleport(e.getTo());
            return p.getLocation();
        });
    }

    /** A plugin message arrives on the player's connection. */
    public void receivePluginMessage(Player p, String channel, byte[] data) {
        onMain(() -> { server.getMessenger().dispatchIncoming(p, channel, data); return null; });
    }

    /** The server list pings this server; returns the MOTD it answers with. */
    public String ping() {
        return PlainTextComponentSerializer.plainText().serialize(pingEvent().motd());
    }

    private PaperServerListPingEvent pingEvent() {
        // Max players is always 100 and the MOTD comes from setMotd, where a real server reads
        // both from server.properties.
        PaperServerListPingEvent e = new PaperServerListPingEvent(Component.text(motd), server.getOnlinePlayers().size(), 100);
        server.getPluginManager().callEvent(e);
        return e;
    }

    /**
     * Answers the Minecraft server-list status ping on 127.0.0.1:port (handshake, status request,
     * ping), on a daemon thread, as a backend's port does for the proxy.
     *
     * @return the port listened on (a free one when port is 0)
     */
    public int listen(int port) throws IOException {
        java.net.ServerSocket socket = new java.net.ServerSocket(port, 16, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (java.net.Socket c = socket.accept()) {
                    c.setSoTimeout(3000);
                    status(new java.io.DataInputStream(c.getInputStream()), new java.io.DataOutputStream(new java.io.BufferedOutputStream(c.getOutputStream())));
                } catch (IOException | RuntimeException e) {
                    // one bad client; keep listening
                }
            }
        }, "Server list ping");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    private void status(java.io.DataInputStream in, java.io.DataOutputStream out) throws IOException {
        while (true) {
            int length = varInt(in);
            byte[] body = new byte[length];
            in.readFully(body);
            var packet = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
            int id = varInt(packet);
            // Every connection is answered as a status exchange: a handshake asking for login is
            // skipped just like one asking for status, where a real server would switch to login.
            if (id == 0 && length > 1) continue; // the handshake; the status request follows
            if (id == 0) {
                PaperServerListPingEvent e = pingEvent();
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                com.google.gson.JsonObject v = new com.google.gson.JsonObject();
                // The version name and protocol number are fixed, whatever version the client
                // reports in its handshake.
                v.addProperty("name", "Paper 1.21.11");
                v.addProperty("protocol", 772);
                com.google.gson.JsonObject players = new com.google.gson.JsonObject();
                players.addProperty("max", e.getMaxPlayers());
                players.addProperty("online", e.getNumPlayers());
                o.add("version", v);
                o.add("players", players);
                o.add("description", net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().serializeToTree(e.motd()));
                byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                writeVarInt(b, 0);
                writeVarInt(b, json.length);
                b.write(json);
                writeVarInt(out, b.size());
                b.writeTo(out);
            } else {
                // the ping: its payload goes back as the pong, and the exchange ends
                writeVarInt(out, body.length);
                out.write(body);
                out.flush();
                return;
            }
            out.flush();
        }
    }

    private static int varInt(java.io.DataInput in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("varint too long");
    }

    private static void writeVarInt(java.io.OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    // ---- the optional plugins ----

    /** Votifier heard a vote. */
    public void vote(String name, String site) {
        callEvent(new VotifierEvent(new Vote(site, name, "127.0.0.1", String.valueOf(System.currentTimeMillis()))));
    }

    /** GrimAC flags a player and is about to run its punishment command. */
    public void grimFlag(UUID player, String check, double violations, String verbose, String command) {
        grimBus.post(new CommandExecuteEvent(() -> player, () -> check, violations, verbose, command));
    }

    /** A player buys in EconomyShopGUI; returns whether the shop's own transaction was cancelled. */
    public boolean shopBuy(Player p, String section, String itemLoc, int amount, double price) {
        PreTransactionEvent e = new PreTransactionEvent(new PreTransactionEvent.ShopItem(section, itemLoc), p, amount, price,
                PreTransactionEvent.Type.BUY_SCREEN);
        callEvent(e);
        return e.isCancelled();
    }

    private void broadcast(Component c) {
        for (Player p : server.getOnlinePlayers()) p.sendMessage(c);
        console.sendMessage(c);
    }

    private record Meta(String getName, String getVersion, String getMainClass) implements PluginMeta {}

    /**
     * Runs a backend alone: {@code PaperStandIn <server folder> <plugin jar>}, then lines on standard input:
     * {@code join NAME}, {@code quit NAME}, {@code cmd NAME LINE}, {@code chat NAME TEXT}, {@code console LINE},
     * {@code vote NAME SITE}, {@code ping}, {@code stop}.
     */
    public static void main(String[] args) throws Exception {
        // A fresh run gets a config that keeps the companion's link on addresses it is given (loopback here).
        File cfg = new File(args[0], "plugins/QuavonexCore/config.yml");
        if (!cfg.exists()) {
            cfg.getParentFile().mkdirs();
            java.nio.file.Files.writeString(cfg.toPath(), "proxy-link:\n  self: false\n");
        }
        PaperStandIn s = new PaperStandIn(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
        s.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.strip().split(" ", 3);
            Player p = w.length > 1 ? s.player(w[1]) : null;
            switch (w[0]) {
                case "join" -> s.join(w[1], UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8)))
                        .setOutput(c -> System.out.println("[to " + w[1] + "] " + PlainTextComponentSerializer.plainText().serialize(c)));
                case "quit" -> { if (p != null) s.quit(p); }
                case "cmd" -> { if (p != null && w.length > 2) s.runCommand(p, w[2]); }
                case "chat" -> { if (p != null && w.length > 2) s.chat(p, w[2]); }
                case "console" -> s.console(line.strip().substring(7).strip());
                case "vote" -> { if (w.length > 2) s.vote(w[1], w[2]); }
                case "ping" -> System.out.println(s.ping());
                case "stop" -> { s.stop(); return; }
                default -> System.out.println("join|quit|cmd|chat|console|vote|ping|stop");
            }
        }
        s.stop();
    }
}
