package tech.quavonex.core.hook;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;

import org.slf4j.Logger;

/**
 * Stops Minecraft's "&lt;player&gt; joined the game" / "left the game" messages from reaching players.
 *
 * <h2>Shape Of The Interception</h2>
 * Each player's connection gets a pipeline handler directly before Velocity's {@code handler}. Outbound
 * system-chat packets carrying the join/leave translation keys ({@code multiplayer.player.joined},
 * {@code …joined.renamed}, {@code multiplayer.player.left}) are dropped. A serialised {@link ByteBuf} is
 * matched by its packet id and a substring scan of its bytes; a decoded packet by its component and the
 * component's children.
 *
 * Everything goes through reflection on Velocity's internals. When the system-chat packet id cannot be
 * found, serialised packets are left alone.
 */
public final class JoinQuitFilter {

    /** The name of this filter's handler in the player's pipeline. */
    private static final String KEY = "shottycore-quiet-joins";

    /** The handler the filter is attached directly <em>before</em>. */
    private static final String VELOCITY_HANDLER = "handler";

    /**
     * Used both to match decoded packets by class name and to build the sample packet for the id
     * lookup.
     */
    private static final String SYSTEM_CHAT =
            "com.velocitypowered.proxy.protocol.packet.chat.SystemChatPacket";

    /**
     * The same keys drive the byte patterns and the decoded-component check.
     */
    private static final List<String> TEXTS = List.of("multiplayer.player.joined",
            "multiplayer.player.joined.renamed", "multiplayer.player.left");

    /** Serialised packets larger than this many bytes are not scanned. */
    private static final int LARGEST = 4096;

    /**
     * The byte patterns of the join and leave translation keys, each as an NBT string tag and as a JSON
     * field.
     */
    private static final byte[][] MARKS = marks();

    private final Object plugin;
    private final ProxyServer proxy;
    private final Logger logger;
    /** The packet id of a system-chat message per protocol version, resolved on demand. */
    private final Map<ProtocolVersion, Integer> systemChatIds = new ConcurrentHashMap<>();

    /**
     * Cached from the first decoded packet and shared by every handler, so later packets are taken
     * to have the same class. Two threads may both look it up; either stores the same method.
     */
    private volatile Method holderOf;
    private volatile Method componentOf;
    private volatile boolean warned;

    private JoinQuitFilter(Object plugin, ProxyServer proxy, Logger logger) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
    }

    /**
     * The listener is always registered, even if ids cannot be resolved, because decoded packets
     * are still matched by class and component.
     */
    public static JoinQuitFilter register(Object plugin, ProxyServer proxy, Logger logger) {
        JoinQuitFilter filter = new JoinQuitFilter(plugin, proxy, logger);
        proxy.getEventManager().register(plugin, filter);
        /*
         * Players already on the proxy when the plugin loads get their pipeline wrapped now rather than on
         * their next server change.
         */
        proxy.getAllPlayers().forEach(filter::inject);
        return filter;
    }

    public void shutdown() {
        proxy.getEventManager().unregisterListener(plugin, this);
        for (Player player : proxy.getAllPlayers()) {
            Channel wire = channelOf(connectionOf(player));
            if (wire == null) {
                continue;
            }
            wire.eventLoop().execute(() -> {
                ChannelPipeline pipeline = wire.pipeline();
                if (pipeline.get(KEY) != null) {
                    pipeline.remove(KEY);
                }
            });
        }
    }

    /**
     * A higher priority is called earlier, so the handler goes in ahead of default-priority login
     * listeners.
     */
    @Subscribe(priority = 100)
    public void onLogin(PostLoginEvent event) {
        inject(event.getPlayer());
    }

    /** Re-attaches after a backend change. */
    @Subscribe
    public void onServer(ServerPostConnectEvent event) {
        inject(event.getPlayer());
    }

    /** Attaches a handler to the player's pipeline directly before {@code handler} on the event loop that
     *  owns the channel, unless one is already there.
     */
    private void inject(Player player) {
        Object connection = connectionOf(player);
        Channel wire = channelOf(connection);
        if (wire == null || !wire.isActive()) {
            return;
        }
        // Resolved once per protocol version on the calling thread. A failed lookup is cached as
        // -1 and not retried.
        int id = systemChatIds.computeIfAbsent(player.getProtocolVersion(), this::systemChatId);
        wire.eventLoop().execute(() -> {
            try {
                ChannelPipeline pipeline = wire.pipeline();
                // An existing handler is kept rather than replaced, so repeated server changes
                // still leave one. A pipeline without handler is left alone.
                if (pipeline.get(KEY) != null || pipeline.get(VELOCITY_HANDLER) == null) {
                    return;
                }
                pipeline.addBefore(VELOCITY_HANDLER, KEY, new Handler(connection, id));
            } catch (RuntimeException e) {
                warnOnce("could not attach to " + player.getUsername() + ": " + e);
            }
        });
    }

    /** The player's wire connection, through the proxy's unofficial {@code getConnection} method. */
    private Object connectionOf(Player player) {
        try {
            return player.getClass().getMethod("getConnection").invoke(player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("this Velocity build does not expose player connections (" + e + ")");
            return null;
        }
    }

    private Channel channelOf(Object connection) {
        if (connection == null) {
            return null;
        }
        try {
            return (Channel) connection.getClass().getMethod("getChannel").invoke(connection);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnOnce("this Velocity build does not expose player connections (" + e + ")");
            return null;
        }
    }

    /**
     * The packet id Velocity sends a system-chat message under for this version, looked up in the
     * clientbound PLAY protocol registry with a sample packet of the class.
     * {@code -1} means the lookup failed: serialised packets are then left alone rather than guess a number.
     */
    private int systemChatId(ProtocolVersion version) {
        try {
            // Velocity's internal classes are resolved through the loader of the proxy class.
            ClassLoader loader = proxy.getClass().getClassLoader();
            Class<?> stateRegistry = Class.forName("com.velocitypowered.proxy.protocol.StateRegistry", true, loader);
            Class<?> direction = Class.forName("com.velocitypowered.proxy.protocol.ProtocolUtils$Direction", true, loader);
            Class<?> minecraftPacket = Class.forName("com.velocitypowered.proxy.protocol.MinecraftPacket", true, loader);
            Object play = Enum.valueOf((Class<Enum>) stateRegistry, "PLAY");
            Object clientbound = Enum.valueOf((Class<Enum>) direction, "CLIENTBOUND");
            Object registry = stateRegistry.getMethod("getProtocolRegistry", direction, ProtocolVersion.class)
                    .invoke(play, clientbound, version);
            // The sample needs a public no-argument constructor; the registry finds the id by the
            // packet's class.
            Object sample = Class.forName(SYSTEM_CHAT, true, loader).getConstructor().newInstance();
            return (int) registry.getClass().getMethod("getPacketId", minecraftPacket).invoke(registry, sample);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Older protocols have no system-chat packet, so a failed lookup there returns -1
            // silently.
            if (version.noLessThan(ProtocolVersion.MINECRAFT_1_19)) {
                warnOnce("the proxy does not tell which packet carries system messages (" + e + ")");
            }
            return -1;
        }
    }

    private void warnOnce(String why) {
        if (warned) {
            return;
        }
        warned = true;
        logger.warn("Join and leave messages cannot be hidden - {}.", why);
    }

    // ----- Inspecting the packet ------------------------------------------------------------------

    private static byte[][] marks() {
        List<byte[]> patterns = new ArrayList<>();
        byte[] key = "translate".getBytes(StandardCharsets.UTF_8);
        for (String text : TEXTS) {
            byte[] value = text.getBytes(StandardCharsets.UTF_8);
            // NBT: TAG_String, a short-length name, the name, a short-length value, the value.
            byte[] nbt = new byte[3 + key.length + 2 + value.length];
            // Tag id 8 is TAG_String, and the high length bytes stay zero, which holds for names
            // and values under 256 bytes. For "multiplayer.player.left" (23 bytes) the pattern is
            // 8, 0, 9, "translate", 0, 23, then the key: 37 bytes.
            nbt[0] = 8;
            nbt[2] = (byte) key.length;
            System.arraycopy(key, 0, nbt, 3, key.length);
            nbt[3 + key.length + 1] = (byte) value.length;
            System.arraycopy(value, 0, nbt, 3 + key.length + 2, value.length);
            patterns.add(nbt);
            // JSON: the translate field as compact JSON writes it.
            patterns.add(("\"translate\":\"" + text + "\"").getBytes(StandardCharsets.UTF_8));
        }
        return patterns.toArray(byte[][]::new);
    }

    /** The packet id of a serialised packet: a VarInt at its head, readable without consuming it. */
    static int packetId(ByteBuf payload) {
        int id = 0;
        // Low seven bits come first, and getByte leaves the reader index alone. 0x6C gives 108,
        // and 0x80 0x01 gives 128. The shift cap stops after four bytes: a longer VarInt, or one
        // cut off by the buffer's end, gives -1.
        for (int i = payload.readerIndex(), shift = 0; i < payload.writerIndex() && shift < 28; i++, shift += 7) {
            byte next = payload.getByte(i);
            id |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return id;
            }
        }
        return -1;
    }

    /** Whether the packet's bytes carry one of the join or leave markers. */
    static boolean holdsJoinOrLeave(ByteBuf buf) {
        int start = buf.readerIndex();
        int end = buf.writerIndex();
        // Plain scan of every start position, including the id bytes. The size cap in write bounds
        // the cost, and getByte leaves the buffer's indices unchanged.
        for (byte[] mark : MARKS) {
            search:
            for (int i = start, last = end - mark.length; i <= last; i++) {
                for (int j = 0; j < mark.length; j++) {
                    if (buf.getByte(i + j) != mark[j]) {
                        continue search;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the component, or a child of it up to three levels down, is a join or leave translation.
     */
    static boolean isJoinOrLeave(Component text, int depth) {
        // The root is depth 0, so children down to depth 3 are checked. A node at depth 3 is
        // itself tested but its children are not.
        if (text instanceof TranslatableComponent translatable && TEXTS.contains(translatable.key())) {
            return true;
        }
        if (depth >= 3) {
            return false;
        }
        for (Component child : text.children()) {
            if (isJoinOrLeave(child, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /** The join/leave translation in a decoded system-chat packet, found through reflection. Fails
     *  closed: anything out of shape is forwarded. */
    private boolean isJoinOrLeave(Object packet) {
        try {
            Method getComponent = holderOf;
            if (getComponent == null) {
                holderOf = getComponent = packet.getClass().getMethod("getComponent");
            }
            Object holder = getComponent.invoke(packet);
            // A packet without a holder, or one whose holder does not yield a Component, is
            // forwarded.
            if (holder == null) {
                return false;
            }
            Method component = componentOf;
            if (component == null) {
                componentOf = component = holder.getClass().getMethod("getComponent");
            }
            return component.invoke(holder) instanceof Component text && isJoinOrLeave(text, 0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Drops outbound join/leave system-chat packets; everything else is forwarded. */
    private final class Handler extends ChannelOutboundHandlerAdapter {

        private final Object connection;
        private final int systemChatId;
        private Method stateOf;

        Handler(Object connection, int systemChatId) {
            this.connection = connection;
            this.systemChatId = systemChatId;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // A serialised packet is matched by its id and the bytes carrying the mark of a translation,
            // only while the connection is in PLAY.
            if (msg instanceof ByteBuf payload) {
                // Cheap checks run first: -1 disables serialised matching, then id, size, the
                // reflective state and the byte scan. Ids are per protocol state, so outside PLAY
                // the same id is a different packet.
                if (systemChatId >= 0
                        && packetId(payload) == systemChatId
                        && payload.readableBytes() <= LARGEST
                        && playing()
                        && holdsJoinOrLeave(payload)) {
                    // The write stops here, so this handler owns the buffer and releases it, or
                    // the buffer would never be freed.
                    payload.release();
                    // The dropped write still completes its promise.
                    promise.trySuccess();
                    return;
                }
                ctx.write(msg, promise);
                return;
            }
            /*
             * A decoded packet is matched by its class name and its component.
             */
            if (msg == null || !SYSTEM_CHAT.equals(msg.getClass().getName()) || !isJoinOrLeave(msg)) {
                ctx.write(msg, promise);
                return;
            }
            // The matched packet is not written on; completing the promise lets anything waiting
            // on the write see it as sent.
            promise.trySuccess();
        }

        /**
         * The getState method is looked up once per handler. State is compared by its string form,
         * and any reflective failure counts as not playing, so the packet is forwarded.
         */
        private boolean playing() {
            try {
                if (stateOf == null) {
                    stateOf = connection.getClass().getMethod("getState");
                }
                return "PLAY".equals(String.valueOf(stateOf.invoke(connection)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
    }
}
