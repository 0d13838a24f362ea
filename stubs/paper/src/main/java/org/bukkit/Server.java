// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The server's state: players, worlds, name cache and the managers. */
public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager services = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console;
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, OfflinePlayer> seen = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();

    public Server(ConsoleCommandSender console) { this.console = console; }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return services; }
    public CommandMap getCommandMap() { return commandMap; }
    public Messenger getMessenger() { return messenger; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean dispatchCommand(CommandSender sender, String line) { return commandMap.dispatch(sender, line); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }
    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        if (p != null) return p;
        OfflinePlayer o = seen.get(id);
        return o != null ? o : new Seen(id, null);
    }
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (OfflinePlayer o : seen.values()) if (name.equalsIgnoreCase(o.getName())) return o;
        return null;
    }

    /** Puts a joining player online and into the name cache. */
    public void addPlayer(Player p) {
        online.put(p.getUniqueId(), p);
        seen.put(p.getUniqueId(), new Seen(p.getUniqueId(), p.getName()));
    }
    public void removePlayer(Player p) { online.remove(p.getUniqueId()); }
    public boolean hasSeen(UUID id) { return seen.containsKey(id); }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }
    public void addWorld(World w) { worlds.add(w); }
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return w;
        return null;
    }
    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    /** A player known from an earlier visit. */
    private record Seen(UUID id, String name) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public Player getPlayer() { return Bukkit.getPlayer(id); }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public boolean hasPlayedBefore() { return name != null; }
    }
}
