// Stand-in of Mojang's brigadier (com.mojang.brigadier.tree.CommandNode), written from QuavonexCore's calls only.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.ArgumentBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: its children by name, split again into literals and arguments. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public abstract ArgumentBuilder<S, ?> createBuilder();

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Adds a child; one of the same name is merged into, keeping the existing node's requirement. */
    public void addChild(CommandNode<S> node) {
        // Adding a RootCommandNode is not rejected here; brigadier throws
        // UnsupportedOperationException.
        CommandNode<S> same = children.get(node.getName());
        if (same != null) {
            if (node.getCommand() != null) same.command = node.getCommand();
            for (CommandNode<S> grand : node.getChildren()) same.addChild(grand);
            return;
        }
        children.put(node.getName(), node);
        if (node instanceof LiteralCommandNode<S> literal) literals.put(node.getName(), literal);
        else if (node instanceof ArgumentCommandNode<S, ?> argument) arguments.put(node.getName(), argument);
    }
}
