package tech.quavonex.core.chatguard;

import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import tech.quavonex.core.QuavonexCore;

/**
 * The proxy half of the chat guard.
 *
 * <p>Talks to the companion on each backend over {@link #CHANNEL}: it asks the
 * companion to drop a chat message by its digest and waits briefly for an
 * acknowledgement. Other modules can hook their own message types in through
 * {@link #handler}.
 */
public final class ChatGuard {

    public static final MinecraftChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.create("shottycore", "main");

    /** A companion's hello. Carries its platform and version. */
    public static final byte HELLO = 0x01;
    /** The sender, the message digest, the time-to-live, and the nonce to answer. */
    public static final byte CHAT_DROP = 0x02;
    /** Proxy says hello and hands the backend this core's wire version. */
    public static final byte PROXY_HELLO = 0x03;
    /** The companion answered a CHAT_DROP. Carries the drop's nonce. */
    public static final byte ACK = 0x04;
    /**
     * These types are not consumed here; they reach whatever handler is registered for them.
     */
    public static final byte FREEZE = 0x05;
    public static final byte STAFF_MODE = 0x06;
    public static final byte INVSEE = 0x07;
    public static final byte REQUEST = 0x08;
    public static final byte NICK = 0x09;
    public static final byte SWITCHES = 0x0A;
    public static final byte STATE = 0x0B;
    public static final byte ANTICHEAT = 0x0C;
    public static final byte LINK = 0x0D;
    public static final byte PARTY = 0x0E;
    public static final byte FRIENDS = 0x0F;
    /** How long {@link #drop} waits for an {@link #ACK}. */
    public static final long ACK_TIMEOUT_MILLIS = 400;
    /** Time-to-live sent with each drop. */
    public static final int TTL_MILLIS = 5_000;

    /** What a companion reported in its {@link #HELLO}: its platform and version. */
    public record Companion(String platform, String version) {}

    /** Handles a message a companion sent us on one of our own types. */
    @FunctionalInterface
    public interface BackendHandler {
        void handle(ServerConnection from, java.io.DataInputStream in)
                throws IOException;
    }

    /** Writes a message body after the type byte, for {@link #message}. */
    @FunctionalInterface
    public interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private final QuavonexCore core;
    private final CompanionLink link;
    /** Which backends answered the hello, and with what. */
    private final Map<String, Companion> companions = new ConcurrentHashMap<>();
    /** Drops waiting on the backend copy, keyed by their nonce. */
    private final Map<Integer, CompletableFuture<Boolean>> waiting = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first nonce 1.
     */
    private final AtomicInteger nextNonce = new AtomicInteger();
    /** Other modules' handlers for the types the guard does not consume. */
    private final Map<Byte, BackendHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so hooks can be added or removed while a connect event is running them.
     */
    private final List<Consumer<Player>> connectHooks = new CopyOnWriteArrayList<>();

    /** Register a handler for a message type this module does not consume; null removes it. */
    public void handler(byte type, BackendHandler handler) {
        if (handler == null) {
            handlers.remove(type);
        } else {
            handlers.put(type, handler);
        }
    }

    /** Run when a player finishes connecting to a backend, guard present or not. */
    public void onConnect(Consumer<Player> hook) {
        connectHooks.add(hook);
    }

    /** Stop running a hook added with {@link #onConnect}. */
    public void removeConnectHook(Consumer<Player> hook) {
        connectHooks.remove(hook);
    }

    /**
     * Build one {@code shottycore:main} message: type byte first, then the body.
     */
    public static byte[] message(byte type, Writer body) {
        // The initial capacity is only a size hint; the buffer grows for longer bodies.
        var bytes = new ByteArrayOutputStream(48);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(type);
            body.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // a ByteArrayOutputStream never fails
        }
        return bytes.toByteArray();
    }

    /** Send a message to the backend `player` is on. False if they are off a server. */
    public boolean send(Player player, byte type, Writer body) {
        java.util.Optional<ServerConnection> conn =
                player.getCurrentServer();
        if (conn.isEmpty()) return false;
        return conn.get().sendPluginMessage(CHANNEL, message(type, body));
    }

    /** Send a message to every backend. */
    public void broadcast(byte type, Writer body) {
        byte[] data = message(type, body); // build once, not once per server
        core.proxy().getAllServers().forEach(s -> s.sendPluginMessage(CHANNEL, data));
    }

    /**
     * Whether the backend `player` is on has said hello as a companion.
     */
    public boolean hasCompanion(Player player) {
        return player.getCurrentServer()
                .map(c -> companions.containsKey(c.getServerInfo().getName()))
                .orElse(false);
    }

    public ChatGuard(QuavonexCore core) {
        this.core = core;
        this.link = new CompanionLink(core, this);
    }

    /**
     * disable undoes these steps in reverse order.
     */
    public void enable() {
        core.proxy().getChannelRegistrar().register(CHANNEL);
        core.proxy().getEventManager().register(core, this);
    }

    public void disable() {
        core.proxy().getEventManager().unregisterListener(core, this);
        core.proxy().getChannelRegistrar().unregister(CHANNEL);
    }

    /** The companion behind a backend, or empty if that backend has not said hello. */
    public Optional<Companion> companion(String server) {
        return Optional.ofNullable(companions.get(server));
    }

    /** The link to the backend companions. */
    public CompanionLink link() {
        return link;
    }

    /** Record a backend's companion and log when it changes. */
    void heard(String server, Companion c) {
        // put returns the previous entry, so only a first hello or a changed platform or version
        // is logged.
        if (!c.equals(companions.put(server, c))) {
            core.logger().info("Chat guard: {} companion {} is active on {}",
                    c.platform(), c.version(), server);
        }
    }

    public Map<String, Companion> companions() {
        // An unmodifiable snapshot; later hellos do not show up in it.
        return Map.copyOf(companions);
    }

    /**
     * Ask the backend `player` is on to drop this message. Completes true once
     * the companion acknowledges, or false if the player is off a server or no
     * acknowledgement arrives within {@code ACK_TIMEOUT_MILLIS}.
     */
    public CompletableFuture<Boolean> drop(Player player, String message) {
        Optional<ServerConnection> conn = player.getCurrentServer();
        if (conn.isEmpty()) return CompletableFuture.completedFuture(false);

        // The nonce is the map key that pairs the ACK with this future.
        int nonce = nextNonce.incrementAndGet();
        var bytes = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(CHAT_DROP);
            // The payload is 57 bytes: type 1, UUID 16, digest 32, TTL 4 and nonce 4. The digest
            // is always 32 bytes and carries no length prefix.
            out.writeLong(player.getUniqueId().getMostSignificantBits());
            out.writeLong(player.getUniqueId().getLeastSignificantBits());
            out.write(sha256(message));
            out.writeInt(TTL_MILLIS);
            out.writeInt(nonce);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // a ByteArrayOutputStream never fails
        }

        // No ack inside the timeout completes false. Registered before the
        // send so a fast reply cannot slip through the gap.
        CompletableFuture<Boolean> acked = new CompletableFuture<Boolean>()
                .completeOnTimeout(false, ACK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Runs on every completion, ACK or timeout, so an entry never outlives its future.
        acked.whenComplete((ok, err) -> waiting.remove(nonce)); // the timeout path must not leak the entry
        waiting.put(nonce, acked);

        conn.get().sendPluginMessage(CHANNEL, bytes.toByteArray());
        return acked;
    }

    /**
     * Deny the chat and ask the backend to drop it. The returned task keeps
     * the event pending until the companion acknowledges or the timeout passes.
     */
    public EventTask block(PlayerChatEvent event) {
        // The chat is denied whatever the drop returns; the task only holds the event until the
        // drop completes.
        event.setResult(PlayerChatEvent.ChatResult.denied());
        return EventTask.resumeWhenComplete(drop(event.getPlayer(), event.getMessage()));
    }

    /**
     * Send {@link #PROXY_HELLO} to the backend the player landed on, then run
     * the connect hooks.
     */
    @Subscribe
    public void onServerConnected(ServerPostConnectEvent event) {
        event.getPlayer().getCurrentServer().ifPresent(conn -> {
            var bytes = new ByteArrayOutputStream(32);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(PROXY_HELLO);
                // writeUTF writes a two-byte length and then modified UTF-8.
                out.writeUTF(QuavonexCore.VERSION);
            } catch (IOException e) {
                throw new UncheckedIOException(e); // a ByteArrayOutputStream never fails
            }
            conn.sendPluginMessage(CHANNEL, bytes.toByteArray());
        });
        // Hooks run whether or not the backend has a companion or the hello was sent.
        connectHooks.forEach(h -> h.accept(event.getPlayer()));
    }

    /** Handle a message on our channel from a backend companion. */
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!CHANNEL.equals(event.getIdentifier())) return;
        // Messages on our channel are never forwarded.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // This check comes after marking the message handled, so a client's message on this
        // channel is also kept from being forwarded.
        if (!(event.getSource() instanceof ServerConnection from)) {
            return; // only hear backends, never a client
        }
        // A truncated or empty payload throws EOFException, and a handler may throw IOException;
        // either ends here as one warning.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            byte type = in.readByte();
            if (type == ACK) {
                // An ACK for an unknown nonce is ignored. A late ACK finds its entry already
                // removed, or a future already completed false, where complete(true) has no
                // effect.
                CompletableFuture<Boolean> f = waiting.get(in.readInt());
                if (f != null) f.complete(true);
            } else if (type == HELLO) {
                Companion c = new Companion(in.readUTF(), in.readUTF());
                heard(from.getServerInfo().getName(), c);
                // Any HELLO, repeated or changed, is offered to the link.
                link.offer(from);
            } else {
                BackendHandler h = handlers.get(type);
                // The handler reads from just after the type byte.
                if (h != null) h.handle(from, in);
            }
        } catch (IOException e) {
            core.logger().warn("Bad shottycore:main message from {}",
                    from.getServerInfo().getName());
        }
    }

    /** SHA-256 of the message's UTF-8 bytes. */
    public static byte[] sha256(String message) {
        try {
            // A fresh MessageDigest per call, so calls from different threads share no digest
            // state.
            return MessageDigest.getInstance("SHA-256")
                    .digest(message.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is guaranteed by the JDK
        }
    }
}
