// Stand-in of Mojang's brigadier (com.mojang.brigadier.CommandDispatcher), written from QuavonexCore's calls only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The command tree and the dispatch of typed commands, checking every node's requirement on the way. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Runs a typed command (no leading slash) as source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> end = walk(root, input, 0, source, args);
        if (end == null || end.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return end.getCommand().run(new CommandContext<>(source, args));
    }

    private CommandNode<S> walk(CommandNode<S> node, String input, int at, S source, Map<String, Object> args) {
        if (at >= input.length()) return node;
        if (node != root) {
            if (input.charAt(at) != ' ') return null;
            at++;
        }
        String rest = input.substring(at);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            int length;
            Object value = null;
            if (child instanceof LiteralCommandNode<S>) {
                String word = com.mojang.brigadier.arguments.ArgumentType.word(rest);
                // A literal matches here ignoring case, and it is tried in insertion order
                // alongside argument siblings. Brigadier compares literals case-sensitively, and
                // when the next word names a literal child it tries only that literal.
                if (!word.equalsIgnoreCase(child.getName())) continue;
                length = word.length();
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    var parsed = argument.getType().parse(rest);
                    value = parsed.value();
                    length = parsed.length();
                } catch (CommandSyntaxException e) {
                    continue;
                }
            } else continue;
            Map<String, Object> tried = new HashMap<>(args);
            if (value != null) tried.put(child.getName(), value);
            CommandNode<S> end = walk(child, input, at + length, source, tried);
            if (end != null && end.getCommand() != null) {
                args.putAll(tried);
                return end;
            }
        }
        return null;
    }

    /** What a player would be offered for the last argument of a typed command. */
    public List<String> suggest(String input, S source) throws CommandSyntaxException {
        int space = input.lastIndexOf(' ');
        String head = space < 0 ? "" : input.substring(0, space);
        // The head is followed through exact child names only, so a head that holds a typed
        // argument value gives no suggestions. Brigadier parses arguments before it suggests.
        CommandNode<S> node = head.isEmpty() ? root : walkAny(head, source);
        List<String> out = new ArrayList<>();
        if (node == null) return out;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            // The literal prefix is compared case-sensitively here, where brigadier lowercases
            // both sides.
            if (child instanceof LiteralCommandNode<S> && child.getName().startsWith(input.substring(space + 1))) out.add(child.getName());
            if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                Suggestions s = argument.getCustomSuggestions()
                        .getSuggestions(new CommandContext<>(source, Map.of()), new SuggestionsBuilder(input, space + 1)).join();
                out.addAll(s.list());
            }
        }
        return out;
    }

    private CommandNode<S> walkAny(String head, S source) {
        CommandNode<S> node = root;
        for (String word : head.split(" ")) {
            CommandNode<S> next = node.getChild(word);
            if (next == null || !next.canUse(source)) return null;
            node = next;
        }
        return node;
    }
}
