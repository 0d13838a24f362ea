// Stand-in of Mojang's brigadier (com.mojang.brigadier.tree.LiteralCommandNode), written from QuavonexCore's calls only.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /**
     * Unlike brigadier, rebuilding copies no redirect or fork settings.
     */
    @Override
    public ArgumentBuilder<S, ?> createBuilder() {
        return LiteralArgumentBuilder.<S>literal(literal).requires(getRequirement()).executes(getCommand());
    }
}
