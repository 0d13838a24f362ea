/*
 * Identifies stacks whose custom data holds either of two marker keys, and tells callers whether a
 * container click or a player action would move one. is reads the CUSTOM_DATA component, while
 * blocksClick and blocksAction apply it to the stacks each input can touch and return true to
 * block. Spectators are never blocked.
 */
package tech.quavonex.core.companion.fabric;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Locked items: stacks whose custom data carries {@code quavonex_selector} or {@code quavonex_locked}.
 * These checks tell whether a container click or a player action would move such a stack.
 * Spectators are exempt.
 */
public final class LockedItems {

  private LockedItems() {
  }

  /** Whether this stack is a quavonex-locked item ({@code quavonex_selector} / {@code quavonex_locked}). */
  public static boolean is(ItemStack stack) {
    if (stack == null || stack.isEmpty()) {
      return false;
    }
    CustomData data = stack.get(DataComponents.CUSTOM_DATA);
    if (data == null || data.isEmpty()) {
      return false;
    }
    CompoundTag nbt = data.copyTag();
    // Only the presence of a key counts; its value is never read.
    return nbt.contains("quavonex_selector") || nbt.contains("quavonex_locked");
  }

  /**
   * Whether a container click touches a locked stack: the carried stack, the clicked slot, or,
   * for a swap, the hotbar or offhand stack it would swap with.
   */
  public static boolean blocksClick(
      AbstractContainerMenu menu, int slotId, int button, ContainerInput type, ServerPlayer player) {
    if (player.isSpectator()) {
      return false;
    }
    // A locked stack already on the cursor blocks every click, whatever slot is targeted.
    if (is(menu.getCarried())) {
      return true;
    }
    // The range check skips slot ids that name no slot, such as negative ids, before the slot is
    // read.
    if (slotId >= 0 && slotId < menu.slots.size() && is(menu.getSlot(slotId).getItem())) {
      return true;
    }
    if (type == ContainerInput.SWAP) {
      // For SWAP, button is the hotbar index 0 to 8, so a swap with a locked hotbar stack is
      // blocked even when the clicked slot holds nothing locked.
      if (button >= 0 && button < 9 && is(player.getInventory().getItem(button))) {
        return true;
      }
      if (button == 40 && is(player.getOffhandItem())) { // 40: swap with the offhand
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a player action would move a locked stack: dropping the held stack (DROP_ITEM or
   * DROP_ALL_ITEMS), or swapping hands while either hand holds one.
   */
  public static boolean blocksAction(ServerPlayer player, ServerboundPlayerActionPacket.Action action) {
    if (player == null || player.isSpectator()) {
      return false;
    }
    return switch (action) {
      // Only the main hand is checked for drops, since both drop actions take the selected stack.
      case DROP_ITEM, DROP_ALL_ITEMS -> is(player.getMainHandItem());
      case SWAP_ITEM_WITH_OFFHAND ->
          is(player.getMainHandItem()) || is(player.getOffhandItem());
      default -> false;
    };
  }
}
