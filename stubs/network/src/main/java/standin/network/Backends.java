/*
 * Stand-in of a network's backend servers, for local runs and tests: a Paper server (the Paper stand-in host with the
 * Paper companion's jar) and a Fabric server (the Fabric stand-in host with the Fabric companion on the class path),
 * each listening on the address the proxy stand-in registers a server at, so that a player the proxy sends there
 * joins it. Plugin messages, chat and the commands the proxy does not run pass as through a real proxy; what a
 * backend tells its players reaches their clients through the proxy.
 */
package standin.network;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;

import ac.grim.grimac.api.GrimAPIProvider;
import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.event.events.CommandExecuteEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.proxy.protocol.packet.chat.ComponentHolder;
import com.velocitypowered.proxy.protocol.packet.chat.SystemChatPacket;
import com.velocitypowered.proxy.standin.StandInPlayer;
import com.velocitypowered.proxy.standin.StandInServer;

import net.fabricmc.standin.FabricStandIn;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import standin.paper.PaperStandIn;

/** The backends of one run; one Paper and one Fabric server at most (their hosts allow one per JVM). */
public final class Backends implements AutoCloseable {
    private final Consumer<String> out;
    /** Plugin messages on their way from a backend to the proxy, in the order sent, off the backend's own thread. */
    private final ExecutorService toProxy = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("backend-to-proxy").factory());
    private final ScheduledExecutorService poll = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().name("fabric-chat").factory());
    private final Map<String, Host> byName = new ConcurrentHashMap<>();
    public PaperStandIn paper;
    public FabricStandIn fabric;

    public Backends(Consumer<String> out) { this.out = out; }

    /** One backend: its address, and the proxy's players on it now. */
    private abstract class Host implements StandInServer.Backend {
        final String name;
        final InetSocketAddress address;
        final Map<UUID, StandInPlayer> here = new ConcurrentHashMap<>();

        Host(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        abstract void console(String line);

        /** Makes the player an operator of this server (now, and on later joins where the host keeps it). */
        abstract void op(String player);

        /** What the player's client would show: place, game mode, flight, who is hidden, the open inventory. */
        abstract String look(String player);

        /** The player tries to walk to a place; answers where they end up. */
        abstract String move(String player, double x, double y, double z);

        /** This server's GrimAC flags the player, as it does before it runs a punishment command ("[alert]"). */
        abstract void flag(String player, String check, double violations, String verbose);

        /** The backend sends a plugin message on the player's connection: the proxy gets it, in order. */
        void send(UUID player, String channel, byte[] data) {
            StandInPlayer p = here.get(player);
            if (p == null) return;
            int colon = channel.indexOf(':');
            ChannelIdentifier id = MinecraftChannelIdentifier.create(channel.substring(0, colon), channel.substring(colon + 1));
            // The message is dropped if the player's current server has another address by the
            // time the single sender thread reaches it. Each message waits up to 30 seconds for
            // the proxy before the next one is sent, which keeps messages in order.
            toProxy.execute(() -> p.getCurrentServer().filter(c -> c.getServerInfo().getAddress().equals(address)).ifPresent(c -> {
                try {
                    ((StandInServer) c.getServer()).proxy().fromBackend(p, id, data).get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    out.accept("[" + name + "] plugin message to the proxy failed: " + e);
                }
            }));
        }

        /** The backend tells a player something: it reaches the client through the proxy. */
        void tell(UUID player, Component text) {
            StandInPlayer p = here.get(player);
            if (p != null) p.fromBackend(new SystemChatPacket(new ComponentHolder(text)));
        }

        @Override
        public void join(StandInPlayer player) {
            here.put(player.getUniqueId(), player);
            out.accept("[" + name + "] " + player.getUsername() + " joined the server");
        }

        @Override
        public void quit(StandInPlayer player) {
            out.accept("[" + name + "] " + player.getUsername() + " left the server");
            here.remove(player.getUniqueId(), player);
        }
    }

    /**
     * Starts a Paper server in {@code dir} with the plugin jar, listening at the address. Before it starts, its
     * companion's config keeps the link on what the proxy hands over (proxy-link.self false); a fresh one also has
     * the money feature on.
     */
    public PaperStandIn paper(String name, InetSocketAddress address, File dir, File jar) throws Exception {
        File cfg = new File(dir, "plugins/QuavonexCore/config.yml");
        String text;
        if (cfg.isFile()) {
            text = Files.readString(cfg.toPath());
        } else {
            // A fresh config is copied from the jar's config.yml. The first indented "economy:
            // false" line in it is switched to true.
            try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getJarEntry("config.yml"))) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("(?m)^(\\s+economy:\\s*)false", "$1true");
            }
            cfg.getParentFile().mkdirs();
        }
        // Every config, fresh or already on disk, has its first indented "self: true" turned into
        // false before the server starts.
        Files.writeString(cfg.toPath(), text.replaceFirst("(?m)^(\\s+self:\\s*)true", "$1false"));
        PaperStandIn host = new PaperStandIn(dir, jar);
        Host h = new Host(name, address) {
            @Override public void join(StandInPlayer p) {
                super.join(p);
                host.join(p.getUsername(), p.getUniqueId());
            }

            @Override public void quit(StandInPlayer p) {
                var bp = host.player(p.getUsername());
                if (bp != null) host.quit(bp);
                super.quit(p);
            }

            @Override public void chat(StandInPlayer p, String text) {
                var bp = host.player(p.getUsername());
                if (bp != null) host.chat(bp, text);
            }

            @Override public void command(StandInPlayer p, String line) {
                var bp = host.player(p.getUsername());
                if (bp != null) host.runCommand(bp, line);
            }

            @Override public void pluginMessage(StandInPlayer p, ChannelIdentifier channel, byte[] data) {
                var bp = host.player(p.getUsername());
                if (bp != null) host.receivePluginMessage(bp, channel.getId(), data);
            }

            @Override void console(String line) {
                int before = host.console().messages().size();
                host.console(line);
                List<String> said = host.console().messages();
                said.subList(before, said.size()).forEach(s -> out.accept("[" + name + " console] " + s));
            }

            @Override String look(String player) {
                var bp = paperPlayer(player);
                return host.onMain(() -> {
                    var l = bp.getLocation();
                    List<String> hiddenFrom = host.server().getOnlinePlayers().stream().filter(o -> o != bp && !o.canSee(bp))
                            .map(org.bukkit.entity.Player::getName).toList();
                    var top = bp.getOpenInventory().getTopInventory();
                    List<String> items = new java.util.ArrayList<>();
                    for (var i : bp.getInventory().getContents()) if (i != null && !i.getType().isAir()) items.add(i.getAmount() + " " + i.getType());
                    return String.format(Locale.ROOT, "at %.1f %.1f %.1f, %s, flying %s, hidden from %s, open inventory: %s, items %s",
                            l.getX(), l.getY(), l.getZ(), bp.getGameMode(), bp.isFlying(), hiddenFrom,
                            top == bp.getInventory() ? "none" : top.getHolder() instanceof org.bukkit.entity.Player o ? o.getName() + "'s" : "a container", items);
                });
            }

            @Override String move(String player, double x, double y, double z) {
                var bp = paperPlayer(player);
                var to = host.move(bp, new org.bukkit.Location(bp.getLocation().getWorld(), x, y, z));
                return String.format(Locale.ROOT, "%.1f %.1f %.1f", to.getX(), to.getY(), to.getZ());
            }

            @Override void flag(String player, String check, double violations, String verbose) {
                host.grimFlag(paperPlayer(player).getUniqueId(), check, violations, verbose, "[alert]");
            }

            private org.bukkit.entity.Player paperPlayer(String player) {
                var bp = host.player(player);
                if (bp == null) throw new IllegalArgumentException(player + " is not on " + name);
                return bp;
            }

            @Override void op(String player) {
                var bp = host.player(player);
                if (bp == null) throw new IllegalArgumentException(player + " is not on " + name);
                host.onMain(() -> {
                    bp.setOp(true);
                    return null;
                });
            }
        };
        host.onPluginMessage((p, channel, data) -> h.send(p.getUniqueId(), channel, data));
        host.onPlayerMessage((p, c) -> h.tell(p.getUniqueId(), c));
        host.start();
        try {
            host.listen(address.getPort());
        } catch (IOException e) {
            out.accept("[" + name + "] the server-list ping is not answered: " + e.getMessage());
        }
        add(h);
        paper = host;
        return host;
    }

    /** Starts a Fabric server with its config folder in {@code configDir}, ticking, listening at the address. */
    public FabricStandIn fabric(String name, InetSocketAddress address, Path configDir) {
        FabricStandIn host = new FabricStandIn(configDir);
        FabricHost h = new FabricHost(name, address, host);
        // The Fabric companion finds this server's GrimAC here; a Paper server's is on its own main thread.
        GrimAPIProvider.init(() -> h.grim);
        host.onPayload((p, channel, data) -> h.send(p.getUUID(), channel, data));
        host.start();
        host.startTicking();
        // Messages a Fabric player is sent are stored on the player, not sent on at once as a real
        // server would. flush forwards only the ones not yet forwarded and runs 100 ms after the
        // previous run ends. A message can therefore reach the client about 100 ms late.
        poll.scheduleWithFixedDelay(h::flush, 100, 100, TimeUnit.MILLISECONDS);
        add(h);
        fabric = host;
        return host;
    }

    private final class FabricHost extends Host {
        private final FabricStandIn host;
        private final Map<ServerPlayer, Integer> told = new ConcurrentHashMap<>();
        private final Set<String> ops = ConcurrentHashMap.newKeySet();
        private final EventBus grim = new EventBus();

        FabricHost(String name, InetSocketAddress address, FabricStandIn host) {
            super(name, address);
            this.host = host;
        }

        /** What the server told its players since the last look goes to their clients. */
        void flush() {
            host.call(() -> {
                // told holds how many of each player's messages have already been forwarded. For
                // example, with 3 stored and told at 1, messages 1 and 2 go out and told becomes
                // 3.
                for (ServerPlayer p : host.server().getPlayerList().getPlayers()) {
                    List<net.minecraft.network.chat.Component> all = p.messages();
                    int from = told.getOrDefault(p, 0);
                    for (int i = from; i < all.size(); i++) tell(p.getUUID(), Component.text(all.get(i).getString()));
                    told.put(p, all.size());
                }
                return null;
            });
        }

        private ServerPlayer player(StandInPlayer p) { return host.player(p.getUsername()); }

        @Override public void join(StandInPlayer p) {
            super.join(p);
            // Names passed to op are kept lowercased. A player whose name is among them joins with
            // permission level 4; anyone else joins with level 0.
            host.join(p.getUsername(), p.getUniqueId(), ops.contains(p.getUsername().toLowerCase(Locale.ROOT)) ? 4 : 0);
        }

        @Override public void quit(StandInPlayer p) {
            ServerPlayer sp = player(p);
            // Flushing before the player leaves lets messages already sent to them still reach the
            // client. told is cleared afterwards so the departed player object does not stay in
            // the map.
            flush();
            if (sp != null) {
                host.quit(sp);
                told.remove(sp);
            }
            super.quit(p);
        }

        @Override public void chat(StandInPlayer p, String text) {
            ServerPlayer sp = player(p);
            if (sp != null) host.chat(sp, text);
            // Chat and commands flush at once so their replies need not wait for the next poll.
            flush();
        }

        @Override public void command(StandInPlayer p, String line) {
            ServerPlayer sp = player(p);
            if (sp != null) host.runCommand(sp, line);
            flush();
        }

        @Override public void pluginMessage(StandInPlayer p, ChannelIdentifier channel, byte[] data) {
            ServerPlayer sp = player(p);
            if (sp != null) host.receive(sp, channel.getId(), data);
        }

        @Override void console(String line) {
            host.console(line).forEach(s -> out.accept("[" + name + " console] " + s));
            flush();
        }

        @Override String look(String player) {
            ServerPlayer p = fabricPlayer(player);
            return host.call(() -> {
                List<String> items = new java.util.ArrayList<>();
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                    var stack = p.getInventory().getItem(i);
                    if (!stack.isEmpty()) items.add(stack.getCount() + " " + stack.getItem());
                }
                var menu = p.menuTitle();
                return String.format(Locale.ROOT, "at %.1f %.1f %.1f, %s, may fly %s, vanished %s, open menu: %s, items %s",
                        p.getX(), p.getY(), p.getZ(), p.gameMode(), p.getAbilities().mayfly,
                        me.drex.vanish.api.VanishAPI.isVanished(p), menu == null ? "none" : menu.getString(), items);
            });
        }

        @Override String move(String player, double x, double y, double z) {
            ServerPlayer p = fabricPlayer(player);
            host.call(() -> {
                p.setPos(x, y, z);
                return null;
            });
            try {
                // No client sends movement here, so the position is set directly. It is read back
                // after about 150 ms, so any ticks run in between can change what is reported.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return host.call(() -> String.format(Locale.ROOT, "%.1f %.1f %.1f", p.getX(), p.getY(), p.getZ()));
        }

        @Override void flag(String player, String check, double violations, String verbose) {
            UUID id = fabricPlayer(player).getUUID();
            grim.post(new CommandExecuteEvent(() -> id, () -> check, violations, verbose, "[alert]"));
        }

        private ServerPlayer fabricPlayer(String player) {
            ServerPlayer p = host.player(player);
            if (p == null) throw new IllegalArgumentException(player + " is not on " + name);
            return p;
        }

        @Override void op(String player) {
            ops.add(player.toLowerCase(Locale.ROOT));
            ServerPlayer sp = host.player(player);
            if (sp != null) host.call(() -> {
                sp.setPermissionLevel(4);
                return null;
            });
        }
    }

    private void add(Host h) {
        byName.put(h.name.toLowerCase(Locale.ROOT), h);
        StandInServer.listen(h.address, h);
    }

    private Host host(String server) {
        Host h = byName.get(server.toLowerCase(Locale.ROOT));
        if (h == null) throw new IllegalArgumentException("No backend runs " + server + "; there are " + byName.keySet());
        return h;
    }

    /** The console of a backend runs a command; what it says is printed. */
    public void console(String server, String line) { host(server).console(line); }

    /** Makes a player an operator of a backend. */
    public void op(String server, String player) { host(server).op(player); }

    /** Prints what a player on a backend would see of themselves. */
    public void look(String server, String player) { out.accept("[" + server + "] " + player + " " + host(server).look(player)); }

    /** A player on a backend walks to a place; prints where they end up. */
    public void move(String server, String player, double x, double y, double z) {
        out.accept("[" + server + "] " + player + " is at " + host(server).move(player, x, y, z));
    }

    /** A backend's GrimAC flags a player on it. */
    public void flag(String server, String player, String check, double violations, String verbose) {
        host(server).flag(player, check, violations, verbose);
    }

    @Override
    public void close() {
        for (Host h : byName.values()) StandInServer.listen(h.address, null);
        if (paper != null) paper.stop();
        if (fabric != null) fabric.close();
        poll.shutdownNow();
        toProxy.shutdownNow();
    }
}
