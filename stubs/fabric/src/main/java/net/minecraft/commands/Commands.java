// Stand-in of Minecraft's server classes (net.minecraft.commands.Commands), written from QuavonexCore's calls only.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The server's command tree: a plain vanilla /clear, and whatever mods register. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int sent;

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    public Commands() {
        // This /clear takes no item or count arguments and sends no feedback, unlike vanilla's.
        dispatcher.register(literal("clear").requires(hasPermission(LEVEL_GAMEMASTERS))
                .executes(c -> clear(c.getSource().getPlayer() == null ? java.util.List.of() : java.util.List.of(c.getSource().getPlayer())))
                .then(argument("targets", EntityArgument.players())
                        .executes(c -> clear(EntityArgument.getPlayers(c, "targets")))));
    }

    private static int clear(java.util.Collection<ServerPlayer> players) {
        int n = 0;
        for (ServerPlayer p : players) n += p.getInventory().clearOrCountMatchingItems(s -> true, false, -1, p.inventoryMenu.getCraftSlots());
        return n;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.permissionLevel() >= level;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading slash is allowed); failures are told to the source, never thrown. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendSystemMessage(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** Resends the command tree a player may use. */
    public void sendCommands(ServerPlayer player) {
        // Only counts the calls; vanilla builds and sends the player a commands packet.
        sent++;
    }

    public int getTimesSent() {
        return sent;
    }
}
