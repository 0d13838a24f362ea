// Stand-in start of the Velocity proxy: loads a plugin as Velocity does and lets a user act as players (not the real product).
package com.velocitypowered.proxy.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerPing;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs plugins on the stand-in proxy.
 *
 * <p>Arguments: {@code --server name=host:port} (repeatable; the order is the try list unless {@code --try a,b}),
 * {@code --plugin file.jar} (repeatable; plugins on the class path are always loaded), {@code --plugins-dir dir}
 * (default {@code plugins}; a plugin's data directory is {@code dir/<id>}), {@code --max-players n},
 * {@code --motd text}.
 *
 * <p>Then each line read is a proxy console command, except these lines of the launcher's own (start a console
 * command with '/' when its name is one of them):
 * <pre>
 * join &lt;name&gt; [ip] [protocol] [brand]   a player logs in (defaults 127.0.0.1, 772, vanilla)
 * quit &lt;name&gt;                          the player leaves
 * chat &lt;name&gt; &lt;text&gt;                   the player types in chat ('/' starts a command)
 * cmd &lt;name&gt; &lt;command line&gt;           the player runs a command
 * tab &lt;name|console&gt; &lt;partial line&gt;    completions for a partly typed command
 * switch &lt;name&gt; &lt;server&gt;               the player asks to go to a server
 * listping                             a client pings the server list
 * perm|unperm &lt;name&gt; &lt;permission&gt;     gives or takes a permission ("*" is every permission)
 * backend &lt;name&gt; &lt;channel&gt; &lt;base64&gt;   the player's backend sends a plugin message
 * down|up &lt;server&gt;                     marks a backend as refusing or taking players
 * players                              who is online, and where
 * stop                                 ProxyShutdownEvent, then exit
 * </pre>
 * What players and the console are sent is printed as plain text: {@code [to name] ...}, {@code [console] ...}.
 */
public final class StandInLauncher {
    private static final Logger LOG = LoggerFactory.getLogger("standin");

    private StandInLauncher() { }

    /** Creates each plugin the class loader offers a velocity-plugin.json for, and registers it as a listener. */
    public static List<Object> loadPlugins(StandInProxy proxy, ClassLoader loader, Path pluginsDir) throws Exception {
        List<Object> loaded = new ArrayList<>();
        // Plugins load in the order the class loader lists their descriptors, and declared
        // dependencies are neither checked nor used for order; Velocity sorts plugins by their
        // dependencies and skips one whose required dependency is absent.
        for (URL url : Collections.list(loader.getResources("velocity-plugin.json"))) {
            JsonObject d;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                d = JsonParser.parseReader(r).getAsJsonObject();
            }
            String id = d.get("id").getAsString();
            Class<?> main = Class.forName(d.get("main").getAsString(), true, loader);
            // Only ProxyServer, the Logger and the @DataDirectory Path are bound; Velocity's
            // plugin injector also offers the PluginContainer, EventManager, CommandManager and
            // PluginManager, so a plugin that injects one of those cannot be built here.
            Injector injector = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(proxy);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDir.resolve(id));
            });
            Object plugin = injector.getInstance(main);
            proxy.addPlugin(id, plugin);
            proxy.events().register(plugin, plugin);
            LOG.info("Loaded plugin {} ({})", id, main.getName());
            loaded.add(plugin);
        }
        return loaded;
    }

    /**
     * When the LuckPerms stand-in (tech.quavonex.stub.luckperms) is on the class path: installs it, lists the plugin
     * "luckperms", loads each user at login, and returns its answer to a permission check (true only when its nodes
     * grant it). Null when it is not on the class path. Reached by reflection, so this module needs no LuckPerms.
     */
    public static BiPredicate<Player, String> luckPerms(StandInProxy proxy) {
        Class<?> lp;
        try {
            lp = Class.forName("tech.quavonex.stub.luckperms.StandInLuckPerms", true, StandInLauncher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            Method join = lp.getMethod("join", UUID.class, String.class);
            Method permission = lp.getMethod("permission", UUID.class, String.class);
            Object instance = lp.getMethod("install").invoke(null);
            proxy.addPlugin("luckperms", instance);
            proxy.events().register(instance, new Object() {
                @Subscribe(priority = Short.MAX_VALUE)
                public void onLogin(LoginEvent e) throws ReflectiveOperationException {
                    join.invoke(null, e.getPlayer().getUniqueId(), e.getPlayer().getUsername());
                }
            });
            return (player, perm) -> {
                try {
                    return Boolean.TRUE.equals(permission.invoke(null, player.getUniqueId(), perm));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not install the LuckPerms stand-in", e);
        }
    }

    public static void initialize(StandInProxy proxy) {
        proxy.events().fire(new ProxyInitializeEvent()).join();
    }

    public static void shutdown(StandInProxy proxy) {
        proxy.events().fire(new ProxyShutdownEvent()).orTimeout(60, TimeUnit.SECONDS).exceptionally(t -> null).join();
        proxy.shutdown();
    }

    public static void main(String[] args) throws Exception {
        run(args, Map.of());
        System.exit(0);
    }

    /**
     * What main does, with more launcher lines: each key is a line's first word, and its action gets the rest of the
     * line. Returns after the proxy has stopped.
     */
    public static void run(String[] args, Map<String, Consumer<String>> more) throws Exception {
        StandInProxy proxy = new StandInProxy(line -> {
            synchronized (System.out) {
                System.out.println(line);
            }
        });
        Path pluginsDir = Path.of("plugins");
        List<URL> jars = new ArrayList<>();
        int max = 500;
        String motd = "A Velocity stand-in proxy";
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--server" -> {
                    String[] nv = v.split("=", 2);
                    int colon = nv[1].lastIndexOf(':');
                    proxy.addServer(nv[0], new InetSocketAddress(nv[1].substring(0, colon), Integer.parseInt(nv[1].substring(colon + 1))));
                }
                case "--try" -> proxy.tryOrder(List.of(v.split(",")));
                case "--plugin" -> jars.add(Path.of(v).toUri().toURL());
                case "--plugins-dir" -> pluginsDir = Path.of(v);
                case "--max-players" -> max = Integer.parseInt(v);
                case "--motd" -> motd = v;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        proxy.serverList(max, Component.text(motd));
        ClassLoader loader = jars.isEmpty() ? StandInLauncher.class.getClassLoader()
                : new URLClassLoader(jars.toArray(URL[]::new), StandInLauncher.class.getClassLoader());
        proxy.permissions = luckPerms(proxy);
        loadPlugins(proxy, loader, pluginsDir);
        initialize(proxy);
        proxy.print("[proxy] Ready. Type 'help' for the launcher's lines; anything else is a console command.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.stripLeading();
            if (line.isEmpty()) continue;
            if (line.equals("stop") || line.equals("end") || line.equals("shutdown")) break;
            try {
                String[] first = line.split(" +", 2);
                if (more.containsKey(first[0])) more.get(first[0]).accept(first.length > 1 ? first[1] : "");
                else handle(proxy, line);
                if (line.equals("help") && !more.isEmpty()) proxy.print("[proxy] and: " + String.join(", ", more.keySet()));
            } catch (Exception e) {
                proxy.print("[proxy] " + line + ": " + e);
            }
        }
        shutdown(proxy);
        proxy.print("[proxy] Stopped.");
    }

    private static void handle(StandInProxy proxy, String line) throws Exception {
        String[] w = line.split(" +", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "help" -> proxy.print("[proxy] join, quit, chat, cmd, tab, switch, listping, perm, unperm, backend, down, up, players, stop");
            case "join" -> {
                String[] o = rest.isEmpty() ? new String[0] : rest.split(" +");
                await(proxy.join(w[1], o.length > 0 ? o[0] : "127.0.0.1",
                        o.length > 1 ? Integer.parseInt(o[1]) : 772, o.length > 2 ? o[2] : "vanilla"));
            }
            case "quit" -> await(player(proxy, w[1]).quit());
            case "chat" -> await(proxy.chat(player(proxy, w[1]), rest));
            case "cmd" -> await(proxy.commands().executeAsync(player(proxy, w[1]), rest));
            case "tab" -> {
                CommandSource src = w[1].equals("console") ? proxy.getConsoleCommandSource() : player(proxy, w[1]);
                proxy.print("[tab] " + proxy.commands().suggest(src, rest));
            }
            case "switch" -> {
                var server = proxy.getServer(w[2]).orElseThrow(() -> new IllegalArgumentException("no server " + w[2]));
                proxy.print("[proxy] " + await(player(proxy, w[1]).createConnectionRequest(server).connect()).getStatus());
            }
            case "listping" -> {
                ServerPing ping = await(proxy.ping());
                ServerPing.Players p = ping.getPlayers().orElse(null);
                proxy.print("[ping] " + PlainTextComponentSerializer.plainText().serialize(ping.getDescriptionComponent())
                        + " | " + ping.getVersion().getName() + " (" + ping.getVersion().getProtocol() + ")"
                        + (p == null ? "" : " | " + p.getOnline() + "/" + p.getMax() + " | "
                        + p.getSample().stream().map(ServerPing.SamplePlayer::getName).toList()));
            }
            case "perm" -> player(proxy, w[1]).permit(w[2]);
            case "unperm" -> player(proxy, w[1]).revoke(w[2]);
            case "backend" -> {
                String[] cd = rest.split(" +", 2);
                await(proxy.fromBackend(player(proxy, w[1]), channel(cd[0]), Base64.getDecoder().decode(cd[1])));
            }
            case "down", "up" -> ((StandInServer) proxy.getServer(w[1]).orElseThrow()).setUp(w[0].equals("up"));
            case "players" -> {
                for (Player p : proxy.getAllPlayers()) {
                    proxy.print("[proxy] " + p.getUsername() + " " + p.getUniqueId() + " on "
                            + p.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("-"));
                }
            }
            default -> await(proxy.commands().executeAsync(proxy.getConsoleCommandSource(), line.startsWith("/") ? line.substring(1) : line));
        }
    }

    private static StandInPlayer player(StandInProxy proxy, String name) {
        return (StandInPlayer) proxy.getPlayer(name).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private static MinecraftChannelIdentifier channel(String id) {
        int colon = id.indexOf(':');
        return MinecraftChannelIdentifier.create(id.substring(0, colon), id.substring(colon + 1));
    }

    private static <T> T await(CompletableFuture<T> f) throws Exception {
        return f.get(60, TimeUnit.SECONDS);
    }
}
