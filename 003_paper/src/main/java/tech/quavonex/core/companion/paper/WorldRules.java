package tech.quavonex.core.companion.paper;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the locator bar game rule off in every world, unless {@code worlds.locator-bar} is set in
 * the config.
 */
final class WorldRules implements Listener {

    private final Plugin plugin;

    WorldRules(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Applied now, for the worlds already running -- e.g. after a plugin reload. */
    void applyAll() {
        // Worlds already loaded never fire WorldLoadEvent, so they get the rule here.
        for (World w : Bukkit.getWorlds()) apply(w);
    }

    @EventHandler
    public void onLoad(WorldLoadEvent e) {
        // Worlds loaded later get the rule as they arrive.
        apply(e.getWorld());
    }

    /**
     * The config is read on each call, so a reloaded setting applies to the next world.
     */
    private void apply(World w) {
        // Config opt-out: leave the locator bar alone.
        if (plugin.getConfig().getBoolean("worlds.locator-bar", false)) return;

        // Nothing to do when the rule is already off.
        if (Boolean.FALSE.equals(w.getGameRuleValue(GameRules.LOCATOR_BAR))) return;

        w.setGameRule(GameRules.LOCATOR_BAR, false);
    }
}
