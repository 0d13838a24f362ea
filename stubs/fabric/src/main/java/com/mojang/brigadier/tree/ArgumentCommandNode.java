// Stand-in of Mojang's brigadier (com.mojang.brigadier.tree.ArgumentCommandNode), written from QuavonexCore's calls only.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
            SuggestionProvider<S> suggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    public SuggestionProvider<S> getCustomSuggestions() {
        return suggestions;
    }

    /**
     * Unlike brigadier, which copies redirect and fork settings with forward, the rebuilt builder
     * carries none.
     */
    @Override
    public ArgumentBuilder<S, ?> createBuilder() {
        return RequiredArgumentBuilder.<S, T>argument(name, type).requires(getRequirement()).executes(getCommand())
                .suggests(suggestions);
    }
}
