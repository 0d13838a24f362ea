// Stand-in of Minecraft's server classes (net.minecraft.commands.CommandSourceStack), written from QuavonexCore's calls only.
package net.minecraft.commands;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player or the console, with an op level and where replies go. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String textName;
    private final int permissionLevel;
    private final Consumer<Component> output;

    /**
     * Vanilla's source also carries a position, rotation, level and entity; this one holds only
     * these five values.
     */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String textName, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public void sendSystemMessage(Component message) {
        output.accept(message);
    }
}
