// Stand-in of the Fabric loader and Fabric API (net.fabricmc.loader.api.FabricLoader), written from QuavonexCore's calls only.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The loader as a mod sees it: the config folder and the mods loaded, set up by the host. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, String> mods = new ConcurrentHashMap<>();
    private volatile Path configDir = Path.of("config");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = mods.get(id);
        // A container holds only its version string; Fabric's also holds the mod's id, files and
        // other metadata.
        return version == null ? Optional.empty() : Optional.of(() -> () -> () -> version);
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** Host side: the folder mods keep their files in, and the mods present with their versions. */
    public void setUp(Path configDir, Map<String, String> mods) {
        this.configDir = configDir;
        this.mods.clear();
        this.mods.putAll(mods);
    }
}
