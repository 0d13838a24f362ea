package tech.quavonex.core.hook;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Method;
import java.util.function.ToIntFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces {@code %shotty_online%} in the proxy's header-and-footer packets,
 * per recipient, through a handler added to each player's channel pipeline.
 * The packet internals are reached by reflection.
 */
public final class TabCountFix {

    /**
     * Name of this class's handler in the pipeline, used to test for it and to remove it.
     */
    private static final String KEY = "shottycore-tab-count";
    /**
     * Our handler goes before this one, nearer the head, so packets it writes outward pass through
     * ours.
     */
    private static final String VELOCITY_HANDLER = "handler";
    /**
     * Packets are matched by this class name in write, so the proxy's internal class is never
     * referenced directly.
     */
    private static final String PACKET =
            "com.velocitypowered.proxy.protocol.packet.HeaderAndFooterPacket";

    private final Object plugin;          private final ProxyServer proxy;   private final Logger logger;
    private final ToIntFunction<Player> visibleCount;
    /** Whether the warning about missing reflection targets has been given,
     *  so it lands in the log once rather than on every join. */
    private volatile boolean warned;
    /**
     * Resolved from the first packet seen and reused after that.
     */
    private volatile Method getHeader, getFooter, componentOf, create;

    private TabCountFix(Object plugin, ProxyServer proxy, Logger logger, ToIntFunction<Player> visibleCount) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
        this.visibleCount = visibleCount;
    }

    /** Subscribes to joins and switches before attaching. */
    public static TabCountFix register(Object plugin, ProxyServer proxy, Logger logger,
                                        ToIntFunction<Player> visibleCount) {
        TabCountFix fix = new TabCountFix(plugin, proxy, logger, visibleCount);
        proxy.getEventManager().register(plugin, fix);
        proxy.getAllPlayers().forEach(fix::attach); // a reload has no login to catch
        return fix;
    }

    /** For the substitution itself, which needs neither a proxy nor an event loop. */
    static TabCountFix forTest(ToIntFunction<Player> visibleCount) {
        // Plugin and proxy are null here, so register-side methods such as shutdown cannot be used
        // on this instance.
        return new TabCountFix(null, null, LoggerFactory.getLogger(TabCountFix.class), visibleCount);
    }

    public void shutdown() {
        proxy.getEventManager().unregisterListener(plugin, this);
        // Take the handler out of every connected player's pipeline.
        for (Player p : proxy.getAllPlayers()) {
            Channel ch = channelOf(p);
            if (ch == null) continue;
            // Removal runs on the channel's event loop, like attach, so it is ordered after any
            // attach already queued there.
            ch.eventLoop().execute(() -> {
                // Netty's remove by name throws when the handler is absent, hence the check for
                // players it was never attached to.
                if (ch.pipeline().get(KEY) != null) ch.pipeline().remove(KEY);
            });
        }
    }

    /**
     * Priority 100 runs this ahead of listeners at the default priority, so the handler is in
     * place early.
     */
    @Subscribe(priority = 100)
    public void onLogin(PostLoginEvent event) {
        attach(event.getPlayer());
    }

    /**
     * Attaches again after every server connection. The attach is idempotent,
     * so a handler already in place is left alone.
     */
    @Subscribe
    public void onServer(ServerPostConnectEvent event) {
        attach(event.getPlayer());
    }

    private void attach(Player player) {
        Channel ch = channelOf(player);
        // An inactive channel is closing; there is nothing worth attaching to.
        if (ch == null || !ch.isActive()) return;
        // Pipeline edits run on the channel's own event loop.
        ch.eventLoop().execute(() -> {
            try {
                ChannelPipeline pipe = ch.pipeline();
                // Leave the pipeline alone if we are already attached, which makes repeated joins
                // and switches harmless. Do the same if the handler to insert before is missing,
                // since addBefore would throw.
                if (pipe.get(KEY) != null || pipe.get(VELOCITY_HANDLER) == null) return;
                pipe.addBefore(VELOCITY_HANDLER, KEY, new Handler(player));
            } catch (RuntimeException e) {
                // It leaves the player online.
                warnOnce("could not attach to " + player.getUsername() + ": " + e);
            }
        });
    }

    /**
     * The channel a connected player writes through. Not on {@link Player},
     * so reaching it is reflection.
     */
    private Channel channelOf(Player player) {
        try {
            Object connection = player.getClass().getMethod("getConnection").invoke(player);
            return connection == null ? null
                    : (Channel) connection.getClass().getMethod("getChannel").invoke(connection);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("this Velocity build does not expose player connections (" + e + ")");
            return null;
        }
    }

    /**
     * Rebuilds the packet with the token filled in, or returns it
     * untouched if it had none or the internals here are not what was
     * compiled against.
     */
    Object fill(Player viewer, Object packet) {
        try {
            if (create == null) {
                Class<?> type = packet.getClass();
                getHeader = type.getMethod("getHeader");
                getFooter = type.getMethod("getFooter");
                // The header object's own type supplies getComponent, so its wrapper class never
                // has to be named.
                componentOf = getHeader.getReturnType().getMethod("getComponent");
                create = type.getMethod("create", Component.class, Component.class, ProtocolVersion.class);
            }
            Object h = getHeader.invoke(packet);
            Object f = getFooter.invoke(packet);
            // The packet is rebuilt from both parts, so without either one it is sent unchanged.
            if (h == null || f == null) return packet;
            Component header = (Component) componentOf.invoke(h);
            Component footer = (Component) componentOf.invoke(f);
            // Without the token anywhere, the same packet object goes out untouched.
            if (!hasToken(header) && !hasToken(footer)) return packet;
            // The count is taken per viewer, and the packet is rebuilt for that viewer's protocol
            // version.
            return create.invoke(null, filled(header, visibleCount.applyAsInt(viewer)),
                    filled(footer, visibleCount.applyAsInt(viewer)), viewer.getProtocolVersion());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce("the proxy's header-and-footer packet is not what this was written for (" + e + ")");
            return packet;
        }
    }

    static boolean hasToken(Component text) {
        // Checked on the plain text so styling in the component does not hide the token.
        return text != null && PlainTextComponentSerializer.plainText().serialize(text).contains("%shotty_online%");
    }

    static Component filled(Component text, int count) {
        return text.replaceText(TextReplacementConfig.builder()
                .matchLiteral("%shotty_online%")
                .replacement(String.valueOf(count))
                .build());
    }

    private void warnOnce(String why) {
        // After the first warning, later failures stay silent.
        if (warned) return;
        warned = true;
        logger.warn("The online count in the tab list may show as {} when the proxy is busy - {}.",
                "%shotty_online%", why);
    }

    /** Rewrites header-and-footer packets on their way out. */
    private final class Handler extends ChannelOutboundHandlerAdapter {
        private final Player player;

        Handler(Player player) { this.player = player; }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            boolean header = msg != null && msg.getClass().getName().equals(PACKET);
            // The original promise is passed on, so the writer still learns how the real write
            // went.
            ctx.write(header ? fill(player, msg) : msg, promise);
        }
    }

}
