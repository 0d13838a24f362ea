// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final org.bukkit.event.block.Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;
    /**
     * This is kept apart from the cancelled flag. In Bukkit, cancelling sets it to DENY and
     * isCancelled reads it back.
     */
    private Event.Result useBlock = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player, org.bukkit.event.block.Action action, ItemStack item, Block clicked, EquipmentSlot hand) {
        super(player);
        this.action = action; this.item = item; this.clicked = clicked; this.hand = hand;
    }

    public org.bukkit.event.block.Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Event.Result r) { useBlock = r; }
}
