// Stand-in of a Fabric dedicated server hosting one mod (a plain host for tests and local runs; not the real product).
package net.fabricmc.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Runs the mod named by the fabric.mod.json on the class path: calls its server entrypoints, fires the
 * lifecycle, tick, connection, chat, command and player events, and carries its custom payloads. Every call
 * holds one lock, the "game thread"; {@link #startTicking()} adds a thread that ticks 20 times a second.
 * Mixins are not applied.
 */
public final class FabricStandIn implements AutoCloseable {

    /** Where the custom payloads a player's connection sends go: in a network, to the proxy. */
    @FunctionalInterface
    public interface PayloadSink {
        void send(ServerPlayer player, String channel, byte[] data);
    }

    public record Sent(UUID player, String channel, byte[] data) {}

    private static final List<Event<?>> EVENTS = List.of(ServerTickEvents.END_SERVER_TICK, ServerLifecycleEvents.SERVER_STARTED,
            ServerLifecycleEvents.SERVER_STOPPING, ServerPlayConnectionEvents.JOIN, ServerPlayConnectionEvents.DISCONNECT,
            AttackBlockCallback.EVENT, UseBlockCallback.EVENT, UseItemCallback.EVENT, AttackEntityCallback.EVENT,
            UseEntityCallback.EVENT, PlayerBlockBreakEvents.BEFORE, ServerLivingEntityEvents.ALLOW_DAMAGE,
            ServerPlayerEvents.AFTER_RESPAWN, ServerMessageEvents.CHAT_MESSAGE, CommandRegistrationCallback.EVENT);

    private final MinecraftServer server = new MinecraftServer();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();
    private volatile PayloadSink sink = (p, c, d) -> {};
    private final String modId, modVersion;
    private Thread ticker;
    private volatile boolean running;

    /** Sets up the loader (config folder, mods present) and loads the mod; the server is not started yet. */
    public FabricStandIn(Path configDir, String... otherMods) {
        // Listeners and payload registrations live in static fields, so each new host wipes those
        // of an earlier one in the same JVM; a real Fabric server keeps them for the JVM's life.
        for (Event<?> e : EVENTS) e.clear();
        PayloadTypeRegistry.serverboundPlay().clear();
        PayloadTypeRegistry.clientboundPlay().clear();
        ServerPlayNetworking.clear();
        JsonObject mod = readModJson();
        modId = mod.get("id").getAsString();
        modVersion = mod.get("version").getAsString();
        Map<String, String> mods = new java.util.HashMap<>(Map.of(modId, modVersion, "fabricloader", "0", "fabric-api", "0"));
        for (String other : otherMods) mods.put(other, "0");
        FabricLoader.getInstance().setUp(configDir, mods);
        // Only the server entrypoints run, each named by a plain string; Fabric also runs the main
        // ones first and accepts object entries with an adapter.
        for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("server")) {
            try {
                ((DedicatedServerModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeServer();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not start entrypoint " + entry, e);
            }
        }
    }

    private static JsonObject readModJson() {
        try (InputStream in = FabricStandIn.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String modId() {
        return modId;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Registers the commands and fires SERVER_STARTED. */
    public void start() {
        call(() -> {
            // Commands register once, here; Fabric fires this callback again on each /reload, and
            // fires SERVER_STARTING before SERVER_STARTED, which this host never does.
            CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), new net.minecraft.commands.CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            return null;
        });
    }

    /** A thread that ticks 20 times a second until {@link #close()}. */
    public void startTicking() {
        running = true;
        ticker = new Thread(() -> {
            while (running) {
                tick();
                try {
                    // A fixed 50 ms sleep follows each tick, so ticks fall below 20 a second by
                    // however long one takes; vanilla times ticks against a schedule.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** One server tick: the queued tasks, then END_SERVER_TICK. */
    public void tick() {
        call(() -> {
            server.runTasks();
            server.countTick();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            return null;
        });
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Fires SERVER_STOPPING and stops the ticking thread. */
    @Override
    public void close() {
        running = false;
        if (ticker != null) ticker.interrupt();
        call(() -> {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            return null;
        });
    }

    /** Runs an action as the game thread would, holding the server. */
    public <T> T call(Callable<T> action) {
        // One lock on the server stands in for the game thread: calls from any thread are
        // serialized but run on the caller's own thread.
        synchronized (server) {
            try {
                return action.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void onPayload(PayloadSink sink) {
        this.sink = sink;
    }

    /** Custom payloads sent to players' connections, oldest first. */
    public List<Sent> sent() {
        return new ArrayList<>(sent);
    }

    public void clearSent() {
        sent.clear();
    }

    /** A player logs in at the world spawn (op level 0, or the one given) and JOIN fires. */
    public ServerPlayer join(String name, UUID id, int opLevel) {
        return call(() -> {
            ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
            BlockPos spawn = server.getRespawnData().pos();
            p.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            p.setPermissionLevel(opLevel);
            ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(p, (channel, data) -> {
                sent.add(new Sent(id, channel.toString(), data));
                sink.send(p, channel.toString(), data);
            });
            server.getPlayerList().add(p);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new net.fabricmc.fabric.api.networking.v1.PacketSender() {}, server);
            return p;
        });
    }

    public ServerPlayer join(String name, int opLevel) {
        return join(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), opLevel);
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /** The player leaves: DISCONNECT fires, then they are gone. */
    public void quit(ServerPlayer p) {
        call(() -> {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
            server.getPlayerList().remove(p);
            p.closeContainer();
            p.disconnect();
            return null;
        });
    }

    /** A chat line: broadcast to everyone, then CHAT_MESSAGE. */
    public void chat(ServerPlayer p, String text) {
        call(() -> {
            PlayerChatMessage message = new PlayerChatMessage(text);
            ChatType.Bound bound = new ChatType.Bound(p.getDisplayName());
            server.getPlayerList().broadcastChatMessage(message, p, bound);
            // No ALLOW_CHAT_MESSAGE check comes first, so the line is always broadcast, then
            // CHAT_MESSAGE fires.
            ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(message, p, bound);
            return null;
        });
    }

    /** A command typed by a player (leading slash optional); replies go to the player's messages. */
    public void runCommand(ServerPlayer p, String line) {
        call(() -> {
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line);
            return null;
        });
    }

    /** A command typed on the console; returns what the console was told meanwhile. */
    public List<String> console(String line) {
        return call(() -> {
            int before = server.console().size();
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            List<Component> all = server.console();
            return all.subList(before, all.size()).stream().map(Component::getString).toList();
        });
    }

    /** The completions a player is offered for a typed command line. */
    public List<String> suggest(ServerPlayer p, String line) {
        return call(() -> server.getCommands().getDispatcher().suggest(line.startsWith("/") ? line.substring(1) : line, p.createCommandSourceStack()));
    }

    /** A custom payload arriving on a player's connection (from the proxy, on its channel). */
    public boolean receive(ServerPlayer carrier, String channel, byte[] data) {
        return call(() -> ServerPlayNetworking.receive(carrier, Identifier.tryParse(channel), data));
    }

    /** The player right-clicks a block; false when a mod refused it. */
    public boolean useBlock(ServerPlayer p, BlockPos pos) {
        // Only FAIL counts as refused; in Fabric any result but PASS stops vanilla handling, so
        // SUCCESS here still returns true.
        return call(() -> UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(pos, Direction.UP)) != InteractionResult.FAIL);
    }

    /** The player breaks a block; false (and the block stays) when a mod refused it. */
    public boolean breakBlock(ServerPlayer p, BlockPos pos) {
        return call(() -> {
            BlockState state = p.level().getBlockState(pos);
            // AttackBlockCallback fires here at break time, where Fabric fires it when hitting
            // starts, and the block entity passed to BEFORE is always null.
            if (AttackBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, pos, Direction.UP) == InteractionResult.FAIL
                    || !PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(p.level(), p, pos, state, null)) return false;
            // The block becomes air with no drops and no AFTER event.
            p.level().setBlock(pos, Blocks.AIR.defaultBlockState());
            return true;
        });
    }

    /** The player uses their held item; false when a mod refused it. */
    public boolean useItem(ServerPlayer p) {
        return call(() -> UseItemCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND) != InteractionResult.FAIL);
    }

    /** The player hits an entity; false when a mod refused it. */
    public boolean attack(ServerPlayer p, Entity target) {
        return call(() -> AttackEntityCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, target,
                new EntityHitResult(target)) != InteractionResult.FAIL);
    }

    /** The player right-clicks an entity; false when a mod refused it. */
    public boolean useEntity(ServerPlayer p, Entity target) {
        return call(() -> UseEntityCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, target,
                new EntityHitResult(target)) != InteractionResult.FAIL);
    }

    /** Damage to an entity; false (and no damage) when a mod refused it. */
    public boolean damage(LivingEntity e, float amount) {
        return call(() -> {
            if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(e, new DamageSource("generic"), amount)) return false;
            e.setHealth(e.getHealth() - amount);
            return true;
        });
    }

    /** The player dies and respawns at the world spawn (or comes back from the End, alive); AFTER_RESPAWN fires. */
    public void respawn(ServerPlayer p, boolean alive) {
        call(() -> {
            var spawn = server.getRespawnData();
            p.teleportTo(server.getLevel(spawn.dimension()), spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5,
                    java.util.Set.of(), spawn.yaw(), spawn.pitch(), false);
            p.setHealth(p.getMaxHealth());
            // The same player object is passed as old and new; vanilla creates a new ServerPlayer
            // on respawn, so the two differ.
            ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(p, p, alive);
            return null;
        });
    }

    /** Text of everything a player was told, oldest first. */
    public static List<String> told(ServerPlayer p) {
        return p.messages().stream().map(Component::getString).toList();
    }
}
