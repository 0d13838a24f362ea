package tech.quavonex.core.companion.fabric.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.standin.FabricStandIn;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server features, every switch on, used by a player (Alex) and an operator (Opal). */
class FeatureJobsTest {

    @TempDir
    static Path dir;
    static FabricStandIn host;
    static ServerPlayer alex, opal;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("shottycore"));
        // Written before the host starts, so the companion reads these switches when it starts.
        Files.writeString(dir.resolve("shottycore/config.json"), """
                {"features": {"economy": true, "homes": true, "teleport-requests": true, "spawn": true, "afk": true,
                              "kits": true, "staff-commands": true, "protection": true},
                 "spawn": {"new-players-start-there": false},
                 "protection": {"entities": true}}""");
        host = new FabricStandIn(dir);
        host.start();
        alex = host.join("Alex", 0);
        opal = host.join("Opal", 2);
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @BeforeEach
    void place() {
        alex.setPos(0.5, 64, 0.5);
        opal.setPos(20.5, 64, 20.5);
        alex.messages().clear();
        opal.messages().clear();
    }

    static String last(ServerPlayer p) {
        List<String> told = FabricStandIn.told(p);
        // No message yields an empty string, so the contains checks fail with last(p) shown rather
        // than throwing an index error.
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    @Test
    void balancePayAndEcoMoveMoney() {
        host.runCommand(alex, "/balance");
        // Alex starts with 250.00. After paying 10 and getting 5.50 from Opal's /eco give, Alex
        // has 250 - 10 + 5.50 = 245.50, and Opal has 250 + 10 = 260.00.
        assertTrue(last(alex).contains("$250.00"), last(alex));
        host.runCommand(alex, "/pay Opal 10");
        host.runCommand(opal, "/eco give Alex 5.50");
        host.runCommand(alex, "/bal");
        host.runCommand(opal, "/balance");
        assertTrue(last(alex).contains("$245.50"), last(alex));
        assertTrue(last(opal).contains("$260.00"), last(opal));
        // Alex has no operator rights, so this /eco give is refused and the balance stays 245.50.
        host.runCommand(alex, "/eco give Alex 1000");
        host.runCommand(alex, "/bal");
        assertTrue(last(alex).contains("$245.50"), "eco is for operators only");
    }

    @Test
    void sethomeThenHomeTakesThePlayerBack() {
        alex.setPos(5.5, 70, -3.5);
        host.runCommand(alex, "/sethome");
        alex.setPos(300, 64, 300);
        host.runCommand(alex, "/home");
        assertEquals(5.5, alex.getX());
        assertEquals(70, alex.getY());
    }

    @Test
    void anAcceptedTeleportRequestBringsTheAskerOver() {
        host.runCommand(alex, "/tpa Opal");
        host.runCommand(opal, "/tpaccept");
        // 100 ticks pass before the position is checked, so the move may land some time after the
        // accept.
        host.ticks(100);
        assertEquals(20.5, alex.getX());
    }

    @Test
    void spawnIsWhereAnOperatorSetItAndWhereTheDeadRespawn() {
        opal.setPos(100.5, 80, 100.5);
        host.runCommand(opal, "/setspawn");
        host.runCommand(alex, "/spawn");
        host.ticks(100);
        assertEquals(100.5, alex.getX());
        alex.setPos(0, 64, 0);
        // After respawn with false, Alex lands at the spawn Opal set, not where Alex stood.
        host.respawn(alex, false);
        assertEquals(100.5, alex.getX());
    }

    @Test
    void afkIsToggledAndTold() {
        host.runCommand(alex, "/afk");
        // Both toggles announce Alex's name to the other players, so Opal sees it each time.
        assertTrue(last(opal).contains("Alex"), last(opal));
        host.runCommand(alex, "/afk");
        assertTrue(last(opal).contains("Alex"));
    }

    @Test
    void staffHelpersAreForOperators() {
        // /fly from Alex for Opal is refused; from Opal for Alex it works.
        host.runCommand(alex, "/fly Opal");
        assertFalse(opal.getAbilities().mayfly);
        host.runCommand(opal, "/fly Alex");
        assertTrue(alex.getAbilities().mayfly);
        alex.setHealth(3);
        alex.getFoodData().setFoodLevel(2);
        host.runCommand(opal, "/heal Alex");
        assertEquals(20, alex.getHealth());
        assertEquals(20, alex.getFoodData().getFoodLevel());
        // A second /fly for Alex is run at the end, since the later tests share this player.
        host.runCommand(opal, "/fly Alex");
    }

    @Test
    void ciAndTheRebuiltClearEmptyInventoriesForStaffOnly() {
        alex.getInventory().add(new ItemStack(Items.BREAD, 10));
        opal.getInventory().add(new ItemStack(Items.BREAD, 10));
        // Both clears by Alex are refused, so Opal keeps her bread.
        host.runCommand(alex, "/clear Opal");
        host.runCommand(alex, "/ci Opal");
        assertFalse(opal.getInventory().isEmpty());
        host.runCommand(opal, "/clear Alex");
        assertTrue(alex.getInventory().isEmpty());
        host.runCommand(opal, "/ci");
        assertTrue(opal.getInventory().isEmpty());
        // The rebuilt /clear takes a player argument, which shows as a child node named player
        // under clear in the command tree.
        assertTrue(host.server().getCommands().getDispatcher().getRoot().getChild("clear").getChild("player") != null);
    }

    @Test
    void theShippedKitIsGivenOnceADayUntilAnAdminResetsIt() {
        // The starter kit puts a stone sword in slot 0 and 16 items in slot 1. A second claim the
        // same day adds nothing, and after kitadmin reset a new claim brings slot 1 to 32.
        host.runCommand(alex, "/kit starter");
        assertTrue(alex.getInventory().getItem(0).is(Items.STONE_SWORD));
        assertEquals(16, alex.getInventory().getItem(1).getCount());
        host.runCommand(alex, "/kit starter");
        assertEquals(16, alex.getInventory().getItem(1).getCount());
        host.runCommand(opal, "/kitadmin reset Alex starter");
        host.runCommand(alex, "/kit starter");
        assertEquals(32, alex.getInventory().getItem(1).getCount());
        // Cleared because later tests share Alex.
        alex.getInventory().clearContent();
    }

    @Test
    void cropsAndDoorsAreProtectedFromPlayersWithoutTheBypass() {
        Level level = alex.level();
        BlockPos wheat = new BlockPos(1, 64, 1), door = new BlockPos(2, 64, 2);
        level.setBlock(wheat, Blocks.WHEAT.defaultBlockState());
        level.setBlock(door, Blocks.OAK_DOOR.defaultBlockState());
        // Alex may neither break the crop nor use the door.
        assertFalse(host.breakBlock(alex, wheat));
        assertFalse(host.useBlock(alex, door));
        // The refused door use still sends Alex a block update for the door's position.
        assertTrue(alex.connection.sentPackets().stream().anyMatch(p -> p instanceof ClientboundBlockUpdatePacket u && u.pos().equals(door)));
        // Opal gets through both, since the bypass applies to her.
        assertTrue(host.useBlock(opal, door));
        assertTrue(host.breakBlock(opal, wheat));
    }

    @Test
    void underTheEntitiesRuleOnlyPlayersAndInteractionsCanBeHitOrUsed() {
        MinecraftServer server = host.server();
        // An anonymous Entity subclass is neither a player nor an Interaction, so under the
        // entities rule Alex can neither attack it nor use it.
        Entity sheep = new Entity(server.overworld(), UUID.randomUUID()) {};
        assertFalse(host.attack(alex, sheep) || host.useEntity(alex, sheep));
        assertTrue(host.useEntity(alex, new Interaction(server.overworld())) && host.attack(alex, opal));
        // After start, both config.json and kits.json exist in the shottycore folder.
        assertTrue(Files.exists(dir.resolve("shottycore/config.json")) && Files.exists(dir.resolve("shottycore/kits.json")));
    }
}
