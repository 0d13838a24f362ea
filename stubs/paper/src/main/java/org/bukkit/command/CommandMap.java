// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands by label; every command also answers as prefix:label. */
public class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** @return whether the command got its plain name (false when another command already held it) */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean own = add(command.getName(), prefix, command);
        for (String alias : command.getAliases()) add(alias, prefix, command);
        return own;
    }

    private boolean add(String label, String prefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        known.putIfAbsent(prefix + ":" + label, command);
        return known.putIfAbsent(label, command) == null;
    }

    public Command getCommand(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }
    public Map<String, Command> getKnownCommands() { return known; }

    /** Runs a command line given without the slash; false when there is no such command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" ", -1);
        if (words.length == 0 || words[0].isEmpty()) return false;
        Command c = getCommand(words[0]);
        if (c == null) return false;
        // Unlike Bukkit, which wraps an exception from execute in a CommandException, this stub
        // lets it pass through unchanged.
        c.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
