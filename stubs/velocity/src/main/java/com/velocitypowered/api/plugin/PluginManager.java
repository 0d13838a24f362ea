// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> getPlugin(String id);

    boolean isLoaded(String id);
}
