// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit;

/** A world rule of a given value type. */
public final class GameRule<T> {
    private final String name;
    private final T initial;

    public GameRule(String name, T initial) { this.name = name; this.initial = initial; }

    public String getName() { return name; }
    public T getDefault() { return initial; }
}
