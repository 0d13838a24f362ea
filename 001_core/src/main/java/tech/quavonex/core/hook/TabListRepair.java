package tech.quavonex.core.hook;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Removes entries Velocitab keeps in its player records for a connection that
 * is no longer the player's current one, and after such a clean-up on a first
 * connection adds the player to the tab list again.
 *
 * <p>An entry counts as left over when the {@code TabPlayer} stored under a
 * player's UUID holds a different {@link Player} object than the one now
 * connected; {@code TabPlayer} is compared by identity.
 */
public final class TabListRepair {

    private final Object plugin;
    private final ProxyServer proxy;
    private final Logger logger;
    private final Object tabList;
    /**
     * Entries are only removed with remove(key, value), so a record replaced in the meantime is
     * kept.
     */
    private final Map<UUID, Object> records;
    private final Method heldPlayer; private final Method groupOf, addPlayer;

    private TabListRepair(Object plugin, ProxyServer proxy, Logger logger, Object tabList,
                           Map<UUID, Object> records, Method heldPlayer,
                           Method groupOf, Method addPlayer) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
        this.tabList = tabList;
        this.records = records;
        this.heldPlayer = heldPlayer;
        this.groupOf = groupOf;
        this.addPlayer = addPlayer;
    }

    /**
     * Returns null unless Velocitab, its tab list, its player records and a
     * {@code TabPlayer} holding a {@code Player} are all reachable.
     */
    public static TabListRepair register(Object plugin, ProxyServer proxy, Logger logger) {
        try {
            // A missing plugin, or one without an instance, gives null and registers nothing.
            Object velocitab = proxy.getPluginManager().getPlugin("velocitab")
                    .flatMap(PluginContainer::getInstance).orElse(null);
            if (velocitab == null) return null;
            Object tabList = velocitab.getClass().getMethod("getTabList").invoke(velocitab);
            if (tabList == null) return null;
            @SuppressWarnings("unchecked")
            Map<UUID, Object> records = (Map<UUID, Object>) tabList.getClass()
                    .getMethod("getPlayers").invoke(tabList);
            Method heldPlayer = Class.forName("net.william278.velocitab.player.TabPlayer").getMethod("getPlayer");
            // The return type check backs the identity comparison with the current Player in
            // clearLeftover.
            if (records == null || !Player.class.isAssignableFrom(heldPlayer.getReturnType())) return null;
            // Adding the player back is optional; without it only the clean-up runs.
            Method groupOf = null, addPlayer = null;
            try {
                groupOf = tabList.getClass().getMethod("getGroupOrDefault", Player.class);
                // joinPlayer's second parameter type is taken from getGroupOrDefault's return
                // type, so the group class is never named. setAccessible allows calling it even if
                // it is not public.
                addPlayer = tabList.getClass().getDeclaredMethod("joinPlayer", Player.class, groupOf.getReturnType());
                addPlayer.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ignored) { addPlayer = null; }

            TabListRepair repair = new TabListRepair(plugin, proxy, logger, tabList, records, heldPlayer, groupOf, addPlayer);
            proxy.getEventManager().register(plugin, repair);
            return repair;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            logger.debug("Velocitab's player list is not reachable, so leftover tab entries are not cleaned up: {}", e.toString());
            return null;
        }
    }

    public void shutdown() { proxy.getEventManager().unregisterListener(plugin, this); }

    /**
     * Priority 100 clears a leftover ahead of listeners at the default priority.
     */
    @Subscribe(priority = 100)
    public void onLogin(PostLoginEvent event) { clearLeftover(event.getPlayer()); }

    /**
     * Clears a leftover on every server connection. On the first connection it
     * checks again after three seconds and, if a leftover was cleared then,
     * adds the player to the tab list again.
     */
    @Subscribe(priority = 100)
    public void onServer(ServerPostConnectEvent event) {
        Player player = event.getPlayer();
        clearLeftover(player);
        // Only a first connection, with no previous server, schedules the later check.
        if (event.getPreviousServer() != null) return;
        proxy.getScheduler().buildTask(plugin, () -> {
            // The player must still be online and on a server. They are only added back if this
            // later check actually removed a record.
            if (player.isActive() && player.getCurrentServer().isPresent() && clearLeftover(player)) {
                addAgain(player);
            }
        }).delay(3, TimeUnit.SECONDS).schedule();
    }

    /**
     * Two seconds after a player leaves, removes the entry Velocitab still
     * holds for that same connection, if any.
     */
    @Subscribe
    public void onQuit(DisconnectEvent event) {
        Player gone = event.getPlayer();
        UUID id = gone.getUniqueId();
        // The delay gives Velocitab time to handle the quit itself first.
        proxy.getScheduler().buildTask(plugin, () -> {
            try {
                Object record = records.get(id);
                // If the player has already reconnected, the record holds the new Player object
                // and is left alone.
                if (record == null || heldPlayer.invoke(record) != gone) return;
                // This removes only if the map still holds this exact record.
                if (records.remove(id, record)) {
                    logger.info("Velocitab: removed the tab entry it kept for {} after they had left", gone.getUsername());
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                logger.debug("Velocitab leftover check failed for {}: {}", gone.getUsername(), e.toString());
            }
        }).delay(2, TimeUnit.SECONDS).schedule();
    }

    /**
     * Removes the record under the player's UUID if it holds a different
     * {@link Player} object.
     *
     * @return whether a record was removed
     */
    private boolean clearLeftover(Player current) {
        try {
            Object record = records.get(current.getUniqueId());
            // Compared by identity: a record holding the Player now connected is the right one and
            // stays.
            if (record == null || heldPlayer.invoke(record) == current) return false;
            if (!records.remove(current.getUniqueId(), record)) return false;
            logger.info("Velocitab: cleared a leftover tab entry for {} from a join that was cut short", current.getUsername());
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.debug("Velocitab leftover check failed for {}: {}", current.getUsername(), e.toString());
            return false;
        }
    }

    /** Adds the player to their tab group again, if that method was found. */
    private void addAgain(Player player) {
        if (addPlayer == null) return;
        try {
            addPlayer.invoke(tabList, player, groupOf.invoke(tabList, player));
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warn("Velocitab could not rebuild the tab list for {}; it will be right after they reconnect: {}",
                    player.getUsername(), e.toString());
        }
    }
}
