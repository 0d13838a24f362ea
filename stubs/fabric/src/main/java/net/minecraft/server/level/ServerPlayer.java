// Stand-in of Minecraft's server classes (net.minecraft.server.level.ServerPlayer), written from QuavonexCore's calls only.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Component> messages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private int permissionLevel;
    private int containerCounter;
    private boolean disconnected;
    private Component menuTitle;

    /** Where a player respawns instead of the world spawn, such as a bed. */
    public record RespawnConfig(ResourceKey<Level> dimension, BlockPos pos) {}

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yRot, float xRot, boolean resetCamera) {
        // Just sets level, position and rotation, ignoring relative and resetCamera; vanilla
        // applies relative offsets, changes dimension properly and tells the client.
        setLevel(level);
        setPos(x, y, z);
        setRot(yRot, xRot);
        return true;
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnConfig(RespawnConfig config) {
        respawnConfig = config;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getGameProfile().name(), permissionLevel, this::sendSystemMessage);
    }

    public void sendSystemMessage(Component message) {
        // Stored for messages() instead of sent to a client as vanilla does.
        messages.add(message);
    }

    /** Everything this player was told, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        // A null menu is kept; vanilla then returns an empty OptionalInt, and otherwise sends an
        // open-screen packet.
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        menuTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    public Component menuTitle() {
        return containerMenu == inventoryMenu ? null : menuTitle;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
