package tech.quavonex.core.companion.paper;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads votes from Votifier without depending on its classes, so the plugin stays optional.
 *
 * <p>Subscribed by class name and read by reflection rather than by importing the event, so
 * nothing here needs Votifier to be installed.
 */
final class VoteHook implements Listener {

    private VoteHook() {}

    /** @return whether Votifier is here to be listened to */
    static boolean start(JavaPlugin plugin, ProxyLink link) {
        Class<? extends Event> type;
        try {
            // The event class is looked up by name at runtime. If it is absent, start returns
            // false and nothing is registered.
            type = Class.forName("com.vexsoftware.votifier.model.VotifierEvent")
                    .asSubclass(Event.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return false;
        }
        // Registered at MONITOR with ignoreCancelled true, so only votes that went through are
        // observed, and none is changed.
        plugin.getServer().getPluginManager().registerEvent(type, new VoteHook(),
                EventPriority.MONITOR, (listener, event) -> {
                    // The executor can be handed events of other types, and those are ignored.
                    if (!type.isInstance(event)) return;
                    try {
                        Object vote = event.getClass().getMethod("getVote").invoke(event);
                        String name = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
                        String site = String.valueOf(vote.getClass().getMethod("getServiceName").invoke(vote));

                        // Only plausible player names and a named site are passed on.
                        if (!name.matches("[A-Za-z0-9_]{1,16}") || site.isBlank()) return;
                        // The site name is cut to 64 characters; a longer one keeps its first 64.
                        link.vote(name, site.length() > 64 ? site.substring(0, 64) : site,
                                System.currentTimeMillis());
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        plugin.getLogger().warning("Could not read a vote from Votifier: " + e);
                    }
                }, plugin, true);
        return true;
    }
}
