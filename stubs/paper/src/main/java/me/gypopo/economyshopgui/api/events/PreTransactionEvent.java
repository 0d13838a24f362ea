// Stand-in of EconomyShopGUI's purchase event, as QuavonexCore reaches it by reflection.
package me.gypopo.economyshopgui.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Fired before the shop completes a transaction; cancelling it stops the transaction. */
public class PreTransactionEvent extends CancellableEvent {
    public enum Type { BUY_SCREEN, SELL_SCREEN }

    /** The shop item: its section and its location "section.page.item". */
    public record ShopItem(String section, String itemLoc) {}

    private final ShopItem item;
    private final Player player;
    private final int amount;
    private final double price;
    private final Type type;

    public PreTransactionEvent(ShopItem item, Player player, int amount, double price, Type type) {
        this.item = item; this.player = player; this.amount = amount; this.price = price; this.type = type;
    }

    public ShopItem getShopItem() { return item; }
    public Player getPlayer() { return player; }
    public int getAmount() { return amount; }
    public double getPrice() { return price; }
    public Type getTransactionType() { return type; }
}
