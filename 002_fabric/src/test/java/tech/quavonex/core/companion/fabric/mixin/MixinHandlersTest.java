/*
 * Calls each mixin handler directly through reflection, with the arguments its injection would
 * pass plus a fresh callback info, against one FabricStandIn server shared by the whole class.
 * start writes a config with protection and its three switches on before the host is built, then
 * joins Alex and Opal, whom every test reuses. A handler's verdict is read from whether its
 * callback was cancelled and, for returnable callbacks, from its return value. Tests that change
 * shared state (game mode, inventory, nicknames, the protection switch) undo it so the next test
 * starts from the same players.
 */
package tech.quavonex.core.companion.fabric.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.standin.FabricStandIn;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tech.quavonex.core.companion.fabric.QuavonexCoreFabric;
import tech.quavonex.core.companion.fabric.ess.Features;

/** Each mixin handler, called as its HEAD injection calls it, on a server running the mod. */
class MixinHandlersTest {

    /**
     * Static so JUnit makes one directory for the class, which the host created in start uses as
     * its root.
     */
    @TempDir
    static Path dir;
    static FabricStandIn host;
    /**
     * Joined with different second arguments; the farmland test shows the handler letting Opal
     * through where Alex is stopped.
     */
    static ServerPlayer alex, opal;

    @BeforeAll
    static void start() throws Exception {
        // Files.writeString does not create parent folders, so shottycore must exist first.
        Files.createDirectories(dir.resolve("shottycore"));
        // Turns on the protection feature and its pressure-plate, still-water and crops switches,
        // which the handler tests below rely on.
        Files.writeString(dir.resolve("shottycore/config.json"), """
                {"features": {"protection": true},
                 "protection": {"pressure-plates": true, "still-water": true, "crops": true}}""");
        host = new FabricStandIn(dir);
        host.start();
        alex = host.join("Alex", 0);
        opal = host.join("Opal", 2);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * A compass whose custom data carries quavonex_locked true; the lock tests treat a stack with
     * this tag as locked and a plain bread stack as free.
     */
    private static ItemStack locked() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("quavonex_locked", true);
        ItemStack stack = new ItemStack(Items.COMPASS);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static CallbackInfo ci(String name) {
        // The true marks the callback cancellable, so a handler's cancel() takes effect and
        // isCancelled reports it.
        return new CallbackInfo(name, true);
    }

    @Test
    void pressurePlatesIgnoreNonCreativePlayersOnly() throws Exception {
        // Injected.handler looks up the handler on the mixin for the given target type; invoking
        // it with a null receiver means it is static, taking the entity and then the callback.
        Method h = Injected.handler(BlockTriggersMixin.class, Entity.class, "shottycore$platesIgnorePlayers");
        var cir = new CallbackInfoReturnable<Boolean>("isIgnoringBlockTriggers", true);
        h.invoke(null, alex, cir);
        // A survival player must be intercepted with true, so plates ignore them.
        assertTrue(cir.isCancelled() && cir.getReturnValue());

        alex.setGameMode(GameType.CREATIVE);
        var creative = new CallbackInfoReturnable<Boolean>("isIgnoringBlockTriggers", true);
        h.invoke(null, alex, creative);
        // Survival is restored before any assert, so a failure cannot leave Alex in creative for
        // later tests.
        alex.setGameMode(GameType.SURVIVAL);
        var mob = new CallbackInfoReturnable<Boolean>("isIgnoringBlockTriggers", true);
        h.invoke(null, new Interaction(alex.level()), mob);
        // Creative players and non-player entities are left to the original method.
        assertFalse(creative.isCancelled() || mob.isCancelled());
    }

    @Test
    void containerClicksOnLockedStacksAreCancelled() throws Exception {
        Method h = Injected.handler(ContainerMenuLockMixin.class, AbstractContainerMenu.class, "shottycore$lockedItems");
        // The locked compass and the bread sit side by side, so the only difference between the
        // two pickup clicks is the lock tag.
        alex.getInventory().setItem(5, locked());
        alex.getInventory().setItem(6, new ItemStack(Items.BREAD));
        AbstractContainerMenu menu = alex.inventoryMenu;
        CallbackInfo onLocked = ci("clicked"), onBread = ci("clicked"), swap = ci("clicked");
        h.invoke(null, menu, 9, 0, ContainerInput.PICKUP, alex, onLocked); // menu slot 9 = inventory slot 5
        h.invoke(null, menu, 10, 0, ContainerInput.PICKUP, alex, onBread);
        // The clicked slot holds bread, so this cancel can only come from the handler also
        // checking the hotbar stack a SWAP click exchanges with.
        h.invoke(null, menu, 10, 5, ContainerInput.SWAP, alex, swap); // swapping with hotbar slot 5
        assertTrue(onLocked.isCancelled());
        assertFalse(onBread.isCancelled());
        assertTrue(swap.isCancelled());
        // Emptied so later tests start with a clear inventory; the drop test fills its own slots.
        alex.getInventory().clearContent();
    }

    @Test
    void aTakenChatMessageIsDroppedOnce() throws Exception {
        Method h = Injected.handler(PlayerListChatMixin.class, PlayerList.class, "shottycore$dropTakenMessage");
        PlayerList list = host.server().getPlayerList();
        // The drop is keyed by Alex's UUID and the SHA-256 of the message's UTF-8 text, so the
        // handler must hash each broadcast message the same way to match it.
        QuavonexCoreFabric.DROPS.add(alex.getUUID(),
                MessageDigest.getInstance("SHA-256").digest("buy cheap gold".getBytes(StandardCharsets.UTF_8)), 5000);
        ChatType.Bound bound = new ChatType.Bound(alex.getDisplayName());
        Predicate<ServerPlayer> all = p -> true;
        CallbackInfo first = ci("broadcastChatMessage"), again = ci("broadcastChatMessage"), other = ci("broadcastChatMessage");
        // The same text twice from Alex: only the first is cancelled, so a drop is used up by its
        // first match.
        h.invoke(null, list, new PlayerChatMessage("buy cheap gold"), all, alex, bound, first);
        h.invoke(null, list, new PlayerChatMessage("buy cheap gold"), all, alex, bound, again);
        // A different text with a null sender must pass.
        h.invoke(null, list, new PlayerChatMessage("hello"), all, null, bound, other);
        assertTrue(first.isCancelled());
        assertFalse(again.isCancelled() || other.isCancelled());
    }

    @Test
    void fluidsStandStillWhileTheWorldRuleIsOn() throws Exception {
        Method h = Injected.handler(StillWaterMixin.class, FlowingFluid.class, "shottycore$stillWater");
        ServerLevel level = host.server().overworld();
        // An empty anonymous subclass is enough because only the handler runs, never the fluid's
        // own tick.
        FlowingFluid water = new FlowingFluid() {};
        CallbackInfo on = ci("tick"), off = ci("tick");
        h.invoke(null, water, level, new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState(), new FluidState(false, 7), on);
        // Switching protection off through Features at runtime, with the same inputs to the
        // handler, shows the handler reads the live switch.
        Features.get().apply(host.server(), Map.of("protection", false));
        h.invoke(null, water, level, new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState(), new FluidState(false, 7), off);
        // Turned back on before the asserts so a failure cannot leave protection off for other
        // tests.
        Features.get().apply(host.server(), Map.of("protection", true));
        assertTrue(on.isCancelled());
        assertFalse(off.isCancelled());
    }

    @Test
    void droppingOrSwappingALockedStackIsCancelled() throws Exception {
        Method h = Injected.handler(PlayerActionLockMixin.class, ServerGamePacketListenerImpl.class, "shottycore$lockedItemActions");
        Inventory inv = alex.getInventory();
        // Slot 0 is selected and holds the locked compass, so DROP_ITEM, which acts on the held
        // stack, must be cancelled while START_DESTROY_BLOCK passes.
        inv.setSelectedSlot(0);
        inv.setItem(0, locked());
        CallbackInfo drop = ci("handlePlayerAction"), dig = ci("handlePlayerAction"), swap = ci("handlePlayerAction"), plain = ci("handlePlayerAction");
        h.invoke(null, alex.connection, action(ServerboundPlayerActionPacket.Action.DROP_ITEM), drop);
        h.invoke(null, alex.connection, action(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK), dig);
        // Now the held stack is bread and the locked stack is in the offhand, so the swap cancel
        // proves both hands are checked.
        inv.setItem(0, new ItemStack(Items.BREAD));
        inv.setItem(Inventory.SLOT_OFFHAND, locked());
        h.invoke(null, alex.connection, action(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND), swap);
        inv.setItem(Inventory.SLOT_OFFHAND, ItemStack.EMPTY);
        // With bread held and the offhand empty nothing locked is involved, so DROP_ALL_ITEMS
        // passes.
        h.invoke(null, alex.connection, action(ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS), plain);
        assertTrue(drop.isCancelled() && swap.isCancelled());
        assertFalse(dig.isCancelled() || plain.isCancelled());
        inv.clearContent();
    }

    private static ServerboundPlayerActionPacket action(ServerboundPlayerActionPacket.Action a) {
        return new ServerboundPlayerActionPacket(a, new BlockPos(0, 0, 0), Direction.DOWN);
    }

    @Test
    void onlyBypassHoldersTrampleProtectedFarmland() throws Exception {
        Method h = Injected.handler(FarmlandTrampleMixin.class, Object.class, "shottycore$noTrampling");
        Level level = host.server().overworld();
        BlockState farmland = Blocks.FARMLAND.defaultBlockState();
        BlockPos pos = new BlockPos(3, 63, 3);
        CallbackInfo byAlex = ci("turnToDirt"), byMob = ci("turnToDirt"), byOpal = ci("turnToDirt"), covered = ci("turnToDirt");
        // Alex and a non-player entity are stopped while Opal passes, so the bypass depends on
        // which player it is, not on being a player.
        h.invoke(null, alex, farmland, level, pos, byAlex);
        h.invoke(null, new Interaction(level), farmland, level, pos, byMob);
        h.invoke(null, opal, farmland, level, pos, byOpal);
        // A null entity is left to the original method too.
        h.invoke(null, null, farmland, level, pos, covered);
        assertTrue(byAlex.isCancelled() && byMob.isCancelled());
        assertFalse(byOpal.isCancelled() || covered.isCancelled());
    }

    @Test
    void theNicknameFromTheProxyIsTheDisplayName() throws Exception {
        Method h = Injected.handler(DisplayNameMixin.class, Player.class, "shottycore$nickname");
        // NICKS is the shared map the handler reads; the entry is removed before the asserts so
        // other tests see Alex's own name.
        QuavonexCoreFabric.NICKS.put(alex.getUUID(), "Skyler");
        var nicked = new CallbackInfoReturnable<Component>("getDisplayName", true);
        var plain = new CallbackInfoReturnable<Component>("getDisplayName", true);
        h.invoke(null, alex, nicked);
        h.invoke(null, opal, plain);
        QuavonexCoreFabric.NICKS.remove(alex.getUUID());
        // The callback's return value must be a component whose text is the nickname; Opal, with
        // no entry, is not intercepted.
        assertEquals("Skyler", nicked.getReturnValue().getString());
        assertFalse(plain.isCancelled());
    }
}
