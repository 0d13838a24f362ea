// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** An online player; what it is sent is kept (and passed on to {@link #setOutput}'s consumer). */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final List<Component> received = java.util.Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<Component> output = c -> {};
    private volatile boolean online = true;
    private final boolean playedBefore;
    private boolean op;
    private boolean allowFlight;
    private boolean flying;
    private boolean affectsSpawning = true;
    private boolean sleepingIgnored;
    private Component displayName;
    private Component actionBar;
    private Set<String> commands = Set.of();

    public Player(UUID id, String name, Location location, boolean playedBefore) {
        super(id, name, location);
        this.playedBefore = playedBefore;
    }

    // ---- talking to the player ----
    @Override public void sendMessage(String message) { sendMessage(Component.text(message)); }
    /**
     * Unlike a real player, whose messages go to the client, each message here is kept in received
     * and handed to the output consumer.
     */
    @Override public void sendMessage(Component message) {
        received.add(message);
        output.accept(message);
    }
    /**
     * The action bar is only stored for actionBar(). It is neither added to received nor passed to
     * the output consumer.
     */
    @Override public void sendActionBar(Component message) { actionBar = message; }

    /** Stand-in helper: where messages also go, e.g. to the proxy's player. */
    public void setOutput(Consumer<Component> out) { output = out; }
    /** Stand-in helper: every message so far, as plain text. */
    public List<String> messages() {
        synchronized (received) {
            return received.stream().map(c -> PlainTextComponentSerializer.plainText().serialize(c)).toList();
        }
    }
    /** Stand-in helper: the last action bar, as plain text. */
    public String actionBar() { return actionBar == null ? null : PlainTextComponentSerializer.plainText().serialize(actionBar); }

    public void sendPluginMessage(Plugin plugin, String channel, byte[] data) {
        Bukkit.getServer().getMessenger().send(plugin, this, channel, data);
    }

    // ---- names ----
    public Component displayName() { return displayName != null ? displayName : Component.text(getName()); }
    public void displayName(Component name) { displayName = name; }

    // ---- state ----
    @Override public boolean isOnline() { return online; }
    /** Stand-in helper: set by the host when the player leaves. */
    public void setOnline(boolean v) { online = v; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean v) { allowFlight = v; if (!v) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean v) {
        if (v && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = v;
    }
    public boolean getAffectsSpawning() { return affectsSpawning; }
    public void setAffectsSpawning(boolean v) { affectsSpawning = v; }
    public boolean isSleepingIgnored() { return sleepingIgnored; }
    public void setSleepingIgnored(boolean v) { sleepingIgnored = v; }

    // ---- metadata ----
    public void setMetadata(String key, MetadataValue value) {
        metadata.compute(key, (k, list) -> {
            List<MetadataValue> out = list == null ? new ArrayList<>() : new ArrayList<>(list);
            out.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            out.add(value);
            return out;
        });
    }
    public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !getMetadata(key).isEmpty(); }
    public void removeMetadata(String key, Plugin owner) {
        metadata.computeIfPresent(key, (k, list) -> {
            List<MetadataValue> out = new ArrayList<>(list);
            out.removeIf(v -> v.getOwningPlugin() == owner);
            return out.isEmpty() ? null : out;
        });
    }

    // ---- permissions: explicit grants first, then the registered default, else op only ----
    @Override public boolean isOp() { return op; }
    public void setOp(boolean v) { op = v; }
    /** Stand-in helper: grants or denies a node, as a permissions plugin would. */
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }
    @Override public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        // Children of a granted permission are never resolved here, while Bukkit also grants the
        // child nodes of any permission a player holds.
        Permission p = Bukkit.getPluginManager().getPermission(node);
        return p != null ? p.getDefault().getValue(op) : op;
    }
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        permissions.forEach((k, v) -> out.add(new PermissionAttachmentInfo(k, v)));
        return out;
    }

    // ---- who sees whom ----
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    /**
     * The plugin argument is ignored by both hidePlayer and showPlayer, so one show undoes every
     * hide. Bukkit keeps hides per plugin and shows the player again only once every hiding plugin
     * has shown it.
     */
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    /** Re-sends the commands the player may use (those whose silent permission test passes). */
    public void updateCommands() {
        Set<String> names = new HashSet<>();
        for (Map.Entry<String, Command> e : Bukkit.getCommandMap().getKnownCommands().entrySet())
            if (e.getValue().testPermissionSilent(this)) names.add(e.getKey());
        commands = Set.copyOf(names);
    }
    /** Stand-in helper: the command names last sent to the client. */
    public Set<String> sentCommands() { return commands; }

    @Override public boolean equals(Object o) { return o instanceof Player p && p.getUniqueId().equals(getUniqueId()); }
    @Override public int hashCode() { return getUniqueId().hashCode(); }
    @Override public String toString() { return "Player{" + getName() + "}"; }
}
