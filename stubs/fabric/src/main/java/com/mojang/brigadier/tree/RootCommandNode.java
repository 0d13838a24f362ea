// Stand-in of Mojang's brigadier (com.mojang.brigadier.tree.RootCommandNode), written from QuavonexCore's calls only.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.builder.ArgumentBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public ArgumentBuilder<S, ?> createBuilder() {
        throw new IllegalStateException("Cannot convert root into a builder");
    }
}
