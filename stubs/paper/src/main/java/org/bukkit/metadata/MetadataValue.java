// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    Plugin getOwningPlugin();
    /**
     * Only a Boolean value counts as true here, while Bukkit also converts numbers and strings.
     */
    default boolean asBoolean() { return value() instanceof Boolean b ? b : false; }
    default String asString() { return String.valueOf(value()); }
}
