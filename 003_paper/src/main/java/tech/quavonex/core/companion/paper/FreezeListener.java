/*
 * Keeps a set of frozen player ids and cancels their actions through Bukkit handlers at LOWEST
 * priority: block breaking and placing, block and entity interaction, dropping, picking up, hand
 * swapping, inventory clicks and opens, damage taken and damage dealt. onMove pins a frozen
 * player's horizontal position. set adds or removes an id, and freezing an online player also
 * closes their inventory. The set is concurrent, so set and isFrozen need no extra locking when
 * called off the event thread.
 */
package tech.quavonex.core.companion.paper;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

final class FreezeListener implements Listener {

    /**
     * An id stays here until set(id, false) is called; nothing in this listener removes it when a
     * player leaves.
     */
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    boolean isFrozen(UUID id) {
        return frozen.contains(id);
    }

    /**
     * Freezing an offline player only records the id, since Bukkit.getPlayer returns null; the
     * handlers act on their events from then on.
     */
    void set(UUID id, boolean on) {
        if (on) {
            frozen.add(id);
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.closeInventory();
        } else {
            frozen.remove(id);
        }
    }

    // Cancels the corresponding action for anyone frozen.
    private void stop(Cancellable event, Player player) {
        // Shared by the handlers below, which only pick out the acting player; the concurrent set
        // makes this lookup cheap on each event.
        if (frozen.contains(player.getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent event) {
        // A move without a position change is only head rotation, so frozen players can still look
        // around.
        if (!frozen.contains(event.getPlayer().getUniqueId()) || !event.hasChangedPosition()) return;
        // Keep the horizontal position fixed and never let them rise, but let them fall.
        Location from = event.getFrom();
        // The clamped copy is handed back through setTo; for example, from (10, 64, 5) to (10.3,
        // 64.4, 5.1) becomes (10, 64, 5), while to y 63 becomes (10, 63, 5), so they still fall.
        Location to = event.getTo().clone();
        to.setX(from.getX());
        to.setZ(from.getZ());
        if (to.getY() > from.getY()) to.setY(from.getY());
        event.setTo(to);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(BlockBreakEvent e) {
        stop(e, e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(BlockPlaceEvent e) {
        stop(e, e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(PlayerInteractEvent e) {
        stop(e, e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(PlayerInteractEntityEvent e) {
        stop(e, e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(PlayerDropItemEvent e) {
        stop(e, e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(PlayerSwapHandItemsEvent e) {
        stop(e, e.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(InventoryClickEvent e) {
        // The clicker is a HumanEntity, so only Player instances are checked.
        if (e.getWhoClicked() instanceof Player p) stop(e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player p) stop(e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void on(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p) stop(e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent e) {
        // Frozen players take no damage; onAttack separately stops them dealing it.
        if (e.getEntity() instanceof Player p) stop(e, p);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAttack(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player p) stop(e, p);
    }
}
