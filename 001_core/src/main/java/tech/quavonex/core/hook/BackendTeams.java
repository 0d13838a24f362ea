package tech.quavonex.core.hook;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Lets the game teams of the backend servers - the name tag above a head, the team colour - reach players
 * on the configured game servers instead of being replaced by Velocitab's.
 *
 * A handler is attached to each player's pipeline directly before Velocity's {@code handler}. While the
 * player is on one of the configured game servers, a Velocitab team packet is handed on past Velocitab's
 * own pipeline handler when that handler sits closer to the wire than this one.
 *
 * The hook only exists when Velocitab is loaded and at least one game server is configured.
 *
 * Everything here is reflection-driven or matched by name, so nothing depends on Velocitab's classes.
 */
public final class BackendTeams {

    /** The name of this hook's handler in the player's pipeline. */
    private static final String KEY = "shottycore-teams";

    /** Velocitab's own handler in the player's pipeline. */
    private static final String VELOCITAB = "velocitab";

    /** Velocity's handler the hook is attached directly <em>before</em>. */
    private static final String VELOCITY_HANDLER = "handler";

    /** The one packet the hook reacts to, by name so nothing here depends on Velocitab's loader. */
    private static final String TEAM_PACKET = "net.william278.velocitab.packet.UpdateTeamsPacket";

    private final Object plugin;
    private final ProxyServer proxy;
    private final Logger logger;

    /** The lower-cased backend names the game teams are let through on. */
    private final Set<String> servers = new HashSet<>();

    /**
     * Set by the first warning from any path, so later failures on other players stay silent.
     */
    private boolean warned;

    private BackendTeams(Object plugin, ProxyServer proxy, Logger logger, List<String> servers) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
        // Blank entries are skipped and the rest trimmed and lower-cased, so " Arena " and "arena"
        // become one entry and match regardless of case.
        for (String name : servers) {
            if (!name.isBlank()) {
                this.servers.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Builds a hook if there is a game server to apply it on and Velocitab is loaded, and registers it
     * with the event bus. Returns {@code null} otherwise.
     */
    public static BackendTeams register(Object plugin, ProxyServer proxy, Logger logger,
                                        List<String> servers) {
        BackendTeams hook = new BackendTeams(plugin, proxy, logger, servers);
        // Checked on the normalised set, so a list of only blank names counts as empty and nothing
        // is registered.
        if (hook.servers.isEmpty() || !proxy.getPluginManager().isLoaded("velocitab")) {
            return null;
        }
        proxy.getEventManager().register(plugin, hook);
        /*
         * Players already online when the plugin loads get their pipeline wrapped after a short delay
         * rather than waiting for their next server change.
         */
        proxy.getScheduler()
                .buildTask(plugin, () -> proxy.getAllPlayers().forEach(hook::inject))
                .delay(1, TimeUnit.SECONDS)
                .schedule();
        logger.info("Velocitab: game teams (name tags, team colours) are let through on {}", hook.servers);
        return hook;
    }

    /** Detaches from every wire. */
    public void shutdown() {
        proxy.getEventManager().unregisterListener(plugin, this);
        for (Player player : proxy.getAllPlayers()) {
            Channel wire = channel(player);
            if (wire == null) {
                continue;
            }
            // Removal runs on the channel's event loop like the attach. The presence check avoids
            // Netty's exception for removing a name that is not there.
            wire.eventLoop().execute(() -> {
                ChannelPipeline pipeline = wire.pipeline();
                if (pipeline.get(KEY) != null) {
                    pipeline.remove(KEY);
                }
            });
        }
    }

    /** Attaches to a new player's wire half a second after login. */
    @Subscribe
    public void onLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        // A channel that is not active yet is skipped without a retry; the next server change
        // attaches instead.
        proxy.getScheduler()
                .buildTask(plugin, () -> inject(player))
                .delay(500, TimeUnit.MILLISECONDS)
                .schedule();
    }

    /** Reattaches after a backend change. */
    @Subscribe
    public void onServer(ServerPostConnectEvent event) {
        inject(event.getPlayer());
    }

    private void inject(Player player) {
        Channel wire = channel(player);
        if (wire == null || !wire.isActive()) {
            return;
        }
        /*
         * The pipeline is edited on the channel's own event loop, so the edit cannot interleave with
         * the writes passing through it.
         */
        wire.eventLoop().execute(() -> {
            try {
                ChannelPipeline pipeline = wire.pipeline();
                // Netty rejects a duplicate handler name, so the old handler goes first. Adding it
                // again also puts it directly before handler even if handlers were added since.
                if (pipeline.get(KEY) != null) {
                    pipeline.remove(KEY);
                }
                // Only on Velocity builds that have a `handler`.
                if (pipeline.get(VELOCITY_HANDLER) != null) {
                    pipeline.addBefore(VELOCITY_HANDLER, KEY, new Handler(player));
                }
            } catch (RuntimeException e) {
                warnOnce("could not attach to " + player.getUsername() + ": " + e);
            }
        });
    }

    /** The wire itself, fished out reflectively the same way JoinQuitFilter does. */
    private Channel channel(Player player) {
        try {
            // A build that returns something other than a Channel ends up in the
            // ClassCastException branch and is treated like a missing method.
            Object connection = player.getClass().getMethod("getConnection").invoke(player);
            return (Channel) connection.getClass().getMethod("getChannel").invoke(connection);
        } catch (ReflectiveOperationException | ClassCastException e) {
            warnOnce("this Velocity build does not expose player connections (" + e + ")");
            return null;
        }
    }

    private void warnOnce(String why) {
        if (warned) {
            return;
        }
        warned = true;
        logger.warn("Velocitab: game teams cannot be let through - {}. Name tags on game servers stay as Velocitab sets them.", why);
    }

    /** Whether the player is on one of the configured game servers right now. */
    private boolean onGameServer(Player player) {
        // A player between servers has no current server and counts as off the game servers. Only
        // the live name is lower-cased here; the configured names were already trimmed.
        return player.getCurrentServer()
                .map(server -> servers.contains(server.getServerInfo().getName().toLowerCase(Locale.ROOT)))
                .orElse(false);
    }

    /**
     * Hands a Velocitab team packet on past Velocitab's own handler while the player is on a game server.
     */
    private final class Handler extends ChannelOutboundHandlerAdapter {

        private final Player player;

        Handler(Player player) {
            this.player = player;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // The class is matched by name, so no class of the velocitab plugin is loaded. The
            // current server is read per packet, so the pass-through follows server changes
            // without a new handler.
            if (msg != null && TEAM_PACKET.equals(msg.getClass().getName()) && onGameServer(player)) {
                ChannelPipeline pipeline = ctx.pipeline();
                ChannelHandlerContext velocitab = pipeline.context(VELOCITAB);
                if (velocitab != null) {
                    // names() runs from head to tail and outbound writes travel toward the head,
                    // so a lower index means closer to the wire. Both names are present here:
                    // velocitab was found and KEY is this handler.
                    List<String> order = pipeline.names();
                    // Velocitab sits closer to the wire than this handler: write from its context to skip it.
                    if (order.indexOf(VELOCITAB) < order.indexOf(KEY)) {
                        // A write from a context starts at the next outbound handler toward the
                        // head. The velocitab handler, and any handler between it and this one,
                        // never sees the packet.
                        velocitab.write(msg, promise);
                        return;
                    }
                }
            }
            // Any other packet, or a team packet off the game servers or with velocitab behind
            // this handler, goes on unchanged.
            ctx.write(msg, promise);
        }
    }
}
