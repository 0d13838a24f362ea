/*
 * Opens a five-row chest screen showing another player's 41 inventory slots. open chooses between
 * an editable menu backed by Live and a read-only menu over a SimpleContainer. Live reads and
 * writes the target's own Inventory, so changes apply immediately; the SimpleContainer holds
 * copies taken when the view opens. Slots 41 to 44 show a shared filler stack in the editable view
 * and stay empty in the read-only one. Both menus refuse interaction with those slots, and the
 * read-only menu refuses every click.
 */
package tech.quavonex.core.companion.fabric;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tech.quavonex.core.companion.fabric.ess.Features;

/**
 * `/invsee` for Fabric: an online player's inventory shown as a 45-slot chest, its 41 real
 * slots followed by four filler slots. Staff allowed to modify get a live, editable view;
 * everyone else gets a read-only copy.
 */
final class InventoryView {

  // the number of real inventory slots shown
  private static final int REAL = 41;

  private InventoryView() {
  }

  /**
   * Opens the editable view when the staff player may modify another player's inventory, and
   * the read-only copy otherwise.
   */
  static void open(ServerPlayer staff, ServerPlayer target) {
    String name = target.getName().getString();
    // A staff player who opens their own inventory always gets the read-only copy, even with the
    // modify permission.
    if (staff != target && Features.allowed(staff, "shottycore.invsee.modify")) {
      // Live keeps the target player rather than the Inventory, so every access goes through
      // getInventory again.
      Live live = new Live(target);
      staff.openMenu(new SimpleMenuProvider(
          (id, inv, player) -> new EditMenu(id, inv, live), Component.literal(name + "'s inventory")));
      return;
    }
    // copy the real slots; the remaining four stay empty
    SimpleContainer view = new SimpleContainer(REAL + 4);
    Inventory inv = target.getInventory();
    for (int i = 0; i < REAL; i++) {
      // Each stack is copied, so later changes in the target's inventory do not show in this view.
      view.setItem(i, inv.getItem(i).copy());
    }
    staff.openMenu(new SimpleMenuProvider(
        (id, inv2, player) -> new ReadOnlyMenu(id, inv2, view),
        Component.literal(name + "'s inventory (view only)")));
  }

  // Shown in the four spare slots of the editable view: a blank-named structure void.
  private static final ItemStack FILLER = filler();

  /**
   * Built once and shared; Live returns this same instance for every spare slot.
   */
  private static ItemStack filler() {
    ItemStack pane = new ItemStack(Items.STRUCTURE_VOID);
    pane.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
    return pane;
  }

  /**
   * The editable variant: the 41 real slots wired straight to the target's inventory, the four
   * spare slots filler that ignores every interaction.
   */
  private static final class EditMenu extends ChestMenu {

    EditMenu(int id, Inventory inv, Container live) {
      // GENERIC_9x5 with 5 rows matches the 45-slot container, and ChestMenu adds the staff
      // player's own inventory slots after index 44.
      super(MenuType.GENERIC_9x5, id, inv, live, 5);
    }

    /**
     * Menu indices 41 to 44 are the spare container slots; indices 45 and up belong to the staff
     * player's inventory and behave normally.
     */
    private static boolean spare(int slot) {
      return slot >= REAL && slot < REAL + 4;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
      if (spare(slot)) {
        // The client has already applied the click locally, so the full menu state is resent to
        // undo it on screen.
        sendAllDataToRemote(); // resync the client
        return;
      }
      super.clicked(slot, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
      // Shift-clicking a spare slot moves nothing.
      return spare(index) ? ItemStack.EMPTY : super.quickMoveStack(player, index);
    }
  }

  /**
   * The target's inventory wired into the 41 real slots of the 45-slot page; the spare slots
   * show the filler and accept nothing.
   */
  private static final class Live implements Container {

    private final ServerPlayer owner;

    Live(ServerPlayer owner) {
      this.owner = owner;
    }

    private Inventory inv() {
      return owner.getInventory();
    }

    @Override
    public int getContainerSize() {
      return REAL + 4;
    }

    @Override
    public boolean isEmpty() {
      return inv().isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
      // Every slot from REAL upward reads as the shared filler.
      return slot < REAL ? inv().getItem(slot) : FILLER;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
      return slot < REAL ? inv().removeItem(slot, amount) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
      return slot < REAL ? inv().removeItemNoUpdate(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
      if (slot < REAL) {
        inv().setItem(slot, stack);
      }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
      // Only slots below 41 accept items, which keeps stacks out of the filler positions.
      return slot < REAL;
    }

    @Override
    public void setChanged() {
      inv().setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
      // The editable view closes once the target disconnects or dies.
      return !owner.hasDisconnected() && owner.isAlive();
    }

    @Override
    public void clearContent() {
      // clearing through this view is ignored
    }
  }

  private static final class ReadOnlyMenu extends ChestMenu {

    ReadOnlyMenu(int id, Inventory inv, Container view) {
      super(MenuType.GENERIC_9x5, id, inv, view, 5);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
      // Every click is ignored and answered with a full resync, so the staff player can take or
      // place nothing, not even in their own inventory slots.
      sendAllDataToRemote();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
      return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
      // The view stays open after the target leaves, because the container is a copy and does not
      // depend on them.
      return true; // a detached copy stays valid
    }
  }
}
