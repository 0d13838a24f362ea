// Stand-in of Mojang's brigadier (com.mojang.brigadier.arguments.StringArgumentType), written from QuavonexCore's calls only.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Parsed<String> parse(String rest) throws CommandSyntaxException {
        // Here a word is any run of characters up to a space. Brigadier's word stops at any
        // character other than letters, digits and _-.+.
        String value = greedy ? rest : ArgumentType.word(rest);
        if (value.isEmpty()) throw new CommandSyntaxException("Expected a word");
        return new Parsed<>(value, value.length());
    }
}
