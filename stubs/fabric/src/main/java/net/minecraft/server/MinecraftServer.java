// Stand-in of Minecraft's server classes (net.minecraft.server.MinecraftServer), written from QuavonexCore's calls only.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

/** The server: its worlds, players, commands, tick count and the tasks queued for the game thread. */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final RegistryAccess registries = new RegistryAccess();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> console = new ArrayList<>();
    private volatile int tickCount;
    private RespawnData respawnData = new RespawnData(Level.OVERWORLD, new BlockPos(0, 64, 0), 0, 0);

    /** The world spawn. */
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {}

    public MinecraftServer() {
        // Only the overworld and the nether exist here; vanilla also has the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        // Registers just three enchantments, unlike vanilla's full set.
        Registry<Enchantment> enchantments = registries.add(Registries.ENCHANTMENT, new Registry<>());
        for (String name : List.of("sharpness", "unbreaking", "efficiency"))
            enchantments.register(Identifier.withDefaultNamespace(name), new Enchantment(name));
    }

    /** Queues a task for the game thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queues; vanilla runs the task at once when called on the server thread outside a
        // task.
        tasks.add(task);
    }

    /** Host side: runs the queued tasks, then counts the tick. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public void countTick() {
        tickCount++;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        // Output goes to the list console() reads, not to a log as in vanilla.
        return new CommandSourceStack(this, null, "Server", 4, line -> {
            synchronized (console) {
                console.add(line);
            }
        });
    }

    /** What the console was told, oldest first. */
    public List<Component> console() {
        synchronized (console) {
            return List.copyOf(console);
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(RespawnData data) {
        respawnData = data;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}
