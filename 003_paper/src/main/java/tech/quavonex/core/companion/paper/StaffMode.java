package tech.quavonex.core.companion.paper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;

/**
 * Staff mode for vanished moderators: their own items are put aside and given back on the way
 * out, they fly, and they never pick anything up or take damage.
 *
 * <p>The inventory is written to disk, not held in memory, the moment staff mode turns on, so a
 * player who crashes while hidden gets it back on the next join. Leaving restores whatever is in
 * that file.
 *
 * <p>Tools are tagged in the item itself rather than by material, so a compass in someone's own
 * bag is never treated as one of ours. A tool's ordinary use is cancelled whether or not we act on
 * the click.
 */
final class StaffMode implements Listener {

    /**
     * Holders of this permission keep seeing players in staff mode. Everyone else has them hidden,
     * both on enter and on their own join.
     */
    private static final String SEE_PERMISSION = "shottycore.staffmode.see";

    /** Editing someone else's inventory rather than just looking at it. */
    private static final String MODIFY_PERMISSION = "shottycore.invsee.modify";

    private final QuavonexCorePaper plugin;
    private final NamespacedKey toolKey;
    private final File folder;

    /** Whoever the proxy says should be in staff mode. The truth to re-assert from. */
    private final Set<UUID> known = ConcurrentHashMap.newKeySet();
    /** Who we have actually put into staff mode on this server. */
    private final Set<UUID> active = ConcurrentHashMap.newKeySet();

    /** Viewers without the modify permission, so their clicks are cancelled. */
    private final Set<UUID> viewOnly = ConcurrentHashMap.newKeySet();

    StaffMode(QuavonexCorePaper plugin) {
        this.plugin = plugin;
        // The tag lives in the item's persistent data under this plugin's namespace. toolId reads
        // it, so material and name play no part in what counts as a tool.
        this.toolKey = new NamespacedKey(plugin, "tool");
        // One save file per player in here, named by UUID.
        this.folder = new File(plugin.getDataFolder(), "staffmode");
    }

    /** Puts online staff back how they were before staff mode. */
    void shutdown() {
        // This is a copy because leave removes from active while the loop runs.
        for (UUID id : new ArrayList<>(active)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) leave(p);
        }
    }

    // ------------------------------------------------------------ the proxy's word

    /** Applies the proxy's word on whether this player is in staff mode. */
    void set(UUID id, boolean on) {
        // known is updated even when the player is offline here, so onJoin can put them into staff
        // mode when they arrive.
        if (on) known.add(id); else known.remove(id);

        Player p = Bukkit.getPlayer(id);
        if (p == null) return; // not online here

        // Both enter and leave do nothing when the player is already in the asked-for state, so a
        // repeated word from the proxy changes nothing.
        if (on) enter(p); else leave(p);
    }

    // ------------------------------------------------------------ enter / leave

    private void enter(Player p) {
        // Without this guard a second enter would clear the inventory and hand out the tools
        // again.
        if (!active.add(p.getUniqueId())) return; // already in
        // The save must come before the clear: once the inventory is emptied, the file is the only
        // copy of the items.
        save(p);
        p.getInventory().clear();
        giveTools(p);
        p.setAllowFlight(true);
        p.setFlying(true);
        p.setInvulnerable(true);
        p.setCollidable(false);
        p.setCanPickupItems(false);
        p.setAffectsSpawning(false);
        p.setSleepingIgnored(true);
        // 20 is a full food bar. Hunger changes are cancelled while active, so it stays full.
        p.setFoodLevel(20);
        p.setMetadata("vanished", new FixedMetadataValue(plugin, true));
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(p) && !other.hasPermission(SEE_PERMISSION)) {
                other.hidePlayer(plugin, p);
            }
        }
    }

    private void leave(Player p) {
        // Only players put into staff mode here are restored, which also makes a repeated leave
        // harmless.
        if (!active.remove(p.getUniqueId())) return;
        viewOnly.remove(p.getUniqueId());
        // Any open view, including a spectated inventory, is closed before the contents are
        // replaced.
        p.closeInventory();
        // Flight is set back from the save. leave does not turn flight off itself.
        restore(p);
        p.setInvulnerable(false);
        p.setCollidable(true);
        p.setCanPickupItems(true);
        p.setAffectsSpawning(true);
        p.setSleepingIgnored(false);
        p.removeMetadata("vanished", plugin);
        // Shown to everyone, including viewers who never had them hidden.
        for (Player other : Bukkit.getOnlinePlayers()) other.showPlayer(plugin, p);
    }

    // ------------------------------------------------------------ the saved inventory

    private File file(UUID id) {
        // For example "<uuid>.yml". While this file exists it marks an unrestored save.
        return new File(folder, id + ".yml");
    }

    /**
     * Writes the inventory to disk before it is cleared. An existing save is never overwritten; a
     * failed write is logged.
     */
    private void save(Player p) {
        File f = file(p.getUniqueId());
        // After a crash, entering again keeps the older file, which holds the real items rather
        // than the tools.
        if (f.exists()) return; // a live, unrestored save for this person: never overwrite it

        YamlConfiguration y = new YamlConfiguration();
        // YAML holds strings, so the serialized item bytes are stored as Base64.
        y.set("items", Base64.getEncoder().encodeToString(
                ItemStack.serializeItemsAsBytes(p.getInventory().getContents())));
        y.set("allow-flight", p.getAllowFlight());
        y.set("flying", p.isFlying());
        y.set("held-slot", p.getInventory().getHeldItemSlot());
        try {
            folder.mkdirs();
            y.save(f);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + p.getName() + "'s inventory before staff mode: "
                    + e.getMessage());
        }
    }

    private void restore(Player p) {
        File f = file(p.getUniqueId());
        // With no save there is nothing to restore, and the inventory is left unchanged.
        if (!f.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        // The file is deleted only once everything was read back cleanly.
        try {
            String items = y.getString("items");
            if (items != null) {
                // The tools are cleared out before the saved contents go in.
                p.getInventory().clear();
                p.getInventory().setContents(ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(items)));
            }
            boolean flight = y.getBoolean("allow-flight");
            p.setAllowFlight(flight);
            // Flying is only set when flight is allowed, because Bukkit refuses setFlying(true)
            // without allow-flight.
            p.setFlying(flight && y.getBoolean("flying"));
            // The slot is clamped to the hotbar, 0 to 8. For example 12 becomes 8, -1 becomes 0,
            // and a missing key reads as 0.
            p.getInventory().setHeldItemSlot(Math.max(0, Math.min(8, y.getInt("held-slot"))));

            // A file that cannot be deleted now goes at JVM exit. Until then it still exists, so
            // save will not overwrite it.
            if (!f.delete()) f.deleteOnExit();
        } catch (RuntimeException e) {
            // Keep the file: it is the only record of this inventory from here on.
            plugin.getLogger().severe("Could not restore " + p.getName()
                    + "'s inventory after staff mode (kept " + f.getName() + "): " + e.getMessage());
        }
    }

    // ------------------------------------------------------------ the tools

    private ItemStack tool(Material material, String id, String name, String hint) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // The client shows custom names and lore in italics unless that is turned off.
        meta.displayName(Component.text(name, NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text(hint, NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The tools go in slots 0, 1, 2 and 8, and slot 0 is selected so the compass is in hand.
     */
    private void giveTools(Player p) {
        p.getInventory().setItem(0, tool(Material.COMPASS, "teleport",
                "Random teleport", "Right-click to jump to a random player"));
        p.getInventory().setItem(1, tool(Material.PACKED_ICE, "freeze",
                "Freeze / unfreeze", "Right-click a player"));
        p.getInventory().setItem(2, tool(Material.BOOK, "inspect",
                "Inspect inventory", "Right-click a player"));
        p.getInventory().setItem(8, tool(Material.BARRIER, "exit",
                "Leave staff mode", "Right-click to leave"));
        p.getInventory().setHeldItemSlot(0);
    }

    private String toolId(ItemStack item) {
        // Returns null for anything without meta or without our tag.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
    }

    // ------------------------------------------------------------ the tools in use

    /** Only our own tagged tools count; their ordinary use is always cancelled. */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        // Interact events fire once per hand. Off-hand events are ignored so a click is not
        // handled twice.
        if (!active.contains(p.getUniqueId()) || event.getHand() != EquipmentSlot.HAND) return;

        String id = toolId(event.getItem());
        if (id == null) return;

        event.setCancelled(true); // one of ours whatever we make of the click
        // Left clicks and physical actions on a tool are cancelled, but nothing else happens.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        switch (id) {
            case "teleport" -> {
                List<Player> others = new ArrayList<>();
                for (Player other : Bukkit.getOnlinePlayers()) {
                    // Other players in staff mode are never picked.
                    if (!other.equals(p) && !active.contains(other.getUniqueId())) others.add(other);
                }
                if (others.isEmpty()) {
                    p.sendActionBar(Component.text("Nobody else is on this server", NamedTextColor.GRAY));
                    return;
                }
                // nextInt(size) gives 0 to size-1. With 3 candidates that is index 0, 1 or 2.
                Player to = others.get(ThreadLocalRandom.current().nextInt(others.size()));
                p.teleport(to);
                p.sendActionBar(Component.text("Teleported to " + to.getName(), NamedTextColor.AQUA));
            }
            // Leaving is asked of the proxy.
            case "exit" -> plugin.request(p, QuavonexCorePaper.ACTION_EXIT, null);
            // Freeze and inspect act on a clicked player, in onUseOnPlayer.
            default -> p.sendActionBar(Component.text("Right-click a player with this", NamedTextColor.GRAY));
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onUseOnPlayer(PlayerInteractEntityEvent event) {
        Player p = event.getPlayer();
        if (!active.contains(p.getUniqueId()) || event.getHand() != EquipmentSlot.HAND) return;

        // This event carries no item, so the main hand is read directly.
        String id = toolId(p.getInventory().getItemInMainHand());
        if (id == null) return;
        // Cancelled for any tagged tool, even when the clicked entity is not a player.
        event.setCancelled(true);

        if (!(event.getRightClicked() instanceof Player target)) return;
        switch (id) {
            // Freeze and inspect are carried out by the proxy, not here.
            case "freeze" -> plugin.request(p, QuavonexCorePaper.ACTION_FREEZE, target.getUniqueId());
            case "inspect" -> plugin.request(p, QuavonexCorePaper.ACTION_INVSEE, target.getUniqueId());
            default -> { }
        }
    }

    // ------------------------------------------------------------ inventory spectating

    /**
     * Opens the target's inventory for a staff member. Without the modify permission the view is
     * read-only.
     */
    void openInventory(Player staff, Player target) {
        // Decided again on each open, so a permission change applies from the next view.
        if (staff.hasPermission(MODIFY_PERMISSION)) {
            viewOnly.remove(staff.getUniqueId());
        } else {
            viewOnly.add(staff.getUniqueId());
        }
        // This is the target's live inventory. A permitted viewer's edits land in it directly.
        staff.openInventory(target.getInventory());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        // view-only is checked before active, so a read-only viewer is blocked even outside staff
        // mode.
        if (viewOnly.contains(p.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        if (!active.contains(p.getUniqueId())) return;

        // getHotbarButton is -1 unless a number key was pressed. A number key swaps the hotbar
        // item in, so that item is checked too.
        ItemStack hotbar = event.getHotbarButton() >= 0
                ? p.getInventory().getItem(event.getHotbarButton()) : null;
        if (toolId(event.getCurrentItem()) != null
                || toolId(event.getCursor()) != null
                || toolId(hotbar) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        // Drags are only blocked for read-only viewers.
        if (event.getWhoClicked() instanceof Player p && viewOnly.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Closing any inventory ends read-only viewing.
        viewOnly.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrop(PlayerDropItemEvent event) {
        // This also keeps tools from being dropped.
        if (active.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // This also keeps a tool from going to the off hand.
        if (active.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player p && active.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDamage(EntityDamageEvent event) {
        // Every damage cause is cancelled, on top of setInvulnerable.
        if (event.getEntity() instanceof Player p && active.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onHunger(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player p && active.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------------ being targeted

    /** Mobs do not target players in staff mode. */
    @EventHandler(priority = EventPriority.LOW)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        // Cancelled only when the target is in staff mode, so mobs ignore them.
        if (event.getTarget() instanceof Player p && active.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ------------------------------------------------------------ joins and crashes

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // A leftover file is restored only when the proxy does not want staff mode. Otherwise
        // enter keeps the file, and the real items from before the crash are kept with it.
        if (file(p.getUniqueId()).exists() && !known.contains(p.getUniqueId())) {
            // A leftover save with no staff mode behind it: give the gear back.
            restore(p);
        }
        if (known.contains(p.getUniqueId())) {
            // Staff in staff mode join silently.
            event.joinMessage(null);
            enter(p);
        }
        // A joining player without the see permission must not see those in staff mode.
        if (!p.hasPermission(SEE_PERMISSION)) {
            // active may now include p, who is skipped below.
            for (UUID id : active) {
                Player hidden = Bukkit.getPlayer(id);
                if (hidden != null && !hidden.equals(p)) p.hidePlayer(plugin, hidden);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Read-only viewing ends with the quit, in or out of staff mode.
        viewOnly.remove(p.getUniqueId());
        if (active.contains(p.getUniqueId())) {
            // Leave silently, giving the saved gear back on the way out.
            event.quitMessage(null);
            // The player leaves holding their own items, not the tools.
            leave(p);
        }
    }
}
