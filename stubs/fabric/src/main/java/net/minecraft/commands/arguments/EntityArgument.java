// Stand-in of Minecraft's server classes (net.minecraft.commands.arguments.EntityArgument), written from QuavonexCore's calls only.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Players by name, or @a (everyone) / @s (the source). */
public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(String text) {}

    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        // Only @a, @s or a player's name resolve here; vanilla also takes @p, @r, @e, selector
        // arguments in brackets and UUIDs.
        List<ServerPlayer> found = switch (text) {
            case "@a" -> List.copyOf(source.getServer().getPlayerList().getPlayers());
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                yield p == null ? List.of() : List.of(p);
            }
        };
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public Parsed<Selector> parse(String rest) throws CommandSyntaxException {
        String word = ArgumentType.word(rest);
        if (!word.matches("@[as]|[A-Za-z0-9_]{1,16}")) throw new CommandSyntaxException("Invalid name or selector");
        return new Parsed<>(new Selector(word), word.length());
    }
}
