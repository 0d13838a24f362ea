package tech.quavonex.core.companion.paper.ess;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The bridge to EconomyShopGUI.
 *
 * <p>Items in the configured shop section stand for kits. A transaction on such an item is cancelled in
 * the shop; a purchase is handed to {@link Kits} with the kit named by the item ({@code kits.courage} →
 * {@code courage}) and the shown price per piece.
 *
 * <p>The event is reached by reflection only, so the shop plugin is not needed to compile or run.
 */
final class ShopKits implements Listener {

    private static final String SHOP = "EconomyShopGUI";
    private static final String EVENT = "me.gypopo.economyshopgui.api.events.PreTransactionEvent";

    private final JavaPlugin plugin;
    private final Kits kits;
    private final String section;

    private Method shopItem;
    private Method player;
    private Method amount;
    private Method price;
    private Method type;
    private boolean broken;

    private ShopKits(JavaPlugin plugin, Kits kits, String section) {
        this.plugin = plugin;
        this.kits = kits;
        this.section = section;
    }

    /**
     * {@code "kits.courage"} → {@code "courage"}.
     */
    static String kitOf(String itemLocation) {
        String location = itemLocation == null ? "" : itemLocation.trim();
        // Takes the text after the last dot, lower-cased. Without a dot it is the whole text; null
        // gives "" and a trailing dot gives "".
        return location.substring(location.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /** Registers the hook only when the shop plugin is present, the section is configured and the purchase event is found. Otherwise nothing happens. */
    static boolean hook(JavaPlugin plugin, Kits kits) {
        String section = plugin.getConfig().getString("kits.shop-section", "kits").trim();
        Plugin shop = Bukkit.getPluginManager().getPlugin(SHOP);
        if (section.isEmpty() || shop == null) {
            return false;
        }

        ShopKits hook = new ShopKits(plugin, kits, section);
        try {
            // Loaded through the class loader of the shop plugin itself.
            Class<? extends Event> event = shop.getClass().getClassLoader().loadClass(EVENT).asSubclass(Event.class);

            // Looked up once, so a missing method shows at start.
            hook.shopItem = event.getMethod("getShopItem");
            hook.player = event.getMethod("getPlayer");
            hook.amount = event.getMethod("getAmount");
            hook.price = event.getMethod("getPrice");
            hook.type = event.getMethod("getTransactionType");

            if (!Cancellable.class.isAssignableFrom(event)) {
                // Thrown as a reflective error so it ends in the same warning as a missing method.
                throw new NoSuchMethodException("the purchase can no longer be stopped");
            }

            // The final true skips events that other listeners have already cancelled. HIGH lets
            // lower priorities act first.
            Bukkit.getPluginManager().registerEvent(event, hook, EventPriority.HIGH,
                    (listener, e) -> {
                        // Only instances of the purchase event reach on().
                        if (event.isInstance(e)) {
                            hook.on(e);
                        }
                    }, plugin, true);
            plugin.getLogger().info("Kits: purchases in the '" + section + "' section of the shop buy kits");
            return true;

        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            plugin.getLogger().warning("Kits: this version of EconomyShopGUI does not offer the"
                    + " purchase event; kits are sold with /kits only (" + e + ")");
            return false;
        }
    }

    /**
     * Handles one shop transaction. Transactions on items of the kit section never go through in the shop;
     * a purchase is passed on to the kits.
     */
    private void on(Event event) {
        // Once this is set, events are passed over entirely and kit items are no longer cancelled.
        if (broken) {
            return;
        }
        try {
            Object item = shopItem.invoke(event);
            if (item == null) {
                return;
            }
            Object in = item.getClass().getMethod("section").invoke(item);
            if (in == null || !section.equalsIgnoreCase(String.valueOf(in))) {
                return;
            }
            // Our item: the shop itself neither sells nor buys it.
            ((Cancellable) event).setCancelled(true);

            // Any transaction type whose name contains BUY counts as a purchase.
            if (!String.valueOf(type.invoke(event)).contains("BUY")
                    || !(player.invoke(event) instanceof Player pl)) {
                return;
            }

            String kit = kitOf(String.valueOf(item.getClass().getMethod("itemLoc").invoke(item)));
            int count = Math.max(1, ((Number) amount.invoke(event)).intValue());
            // The event's price covers all pieces, so 30.00 for 3 gives 1000 cents each. Count is
            // at least 1, which avoids division by zero. A negative or NaN price gives -1.
            long shown = Money.fromDouble(((Number) price.invoke(event)).doubleValue() / count);

            // The delivery runs on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (pl.isOnline()) {
                    pl.closeInventory();
                    kits.boughtInShop(pl, kit, shown);
                }
            });

        } catch (ReflectiveOperationException | RuntimeException e) {
            // Stop trying on every purchase; this transaction is still blocked.
            broken = true;
            if (event instanceof Cancellable c) {
                // The failure may have come before the cancel above, so it is repeated here.
                c.setCancelled(true);
            }
            plugin.getLogger().warning("Kits: the shop hook stopped working and is off until the next"
                    + " restart: " + e);
        }
    }
}
