// Stand-in of Mojang's brigadier (com.mojang.brigadier.arguments.ArgumentType), written from QuavonexCore's calls only.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument from the rest of the input; returns the value and how much it used. */
public interface ArgumentType<T> {
    /**
     * Brigadier's parse reads from a StringReader and returns only the value.
     */
    Parsed<T> parse(String rest) throws CommandSyntaxException;

    record Parsed<T>(T value, int length) {}

    /** The next space-free word of rest. */
    static String word(String rest) {
        int space = rest.indexOf(' ');
        return space < 0 ? rest : rest.substring(0, space);
    }
}
