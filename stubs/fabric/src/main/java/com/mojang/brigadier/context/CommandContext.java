// Stand-in of Mojang's brigadier (com.mojang.brigadier.context.CommandContext), written from QuavonexCore's calls only.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed arguments of one typed command. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "'");
        // A value of the wrong type throws ClassCastException here. Brigadier throws
        // IllegalArgumentException, and it accepts primitive classes.
        return type.cast(value);
    }
}
