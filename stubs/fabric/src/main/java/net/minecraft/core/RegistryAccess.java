// Stand-in of Minecraft's server classes (net.minecraft.core.RegistryAccess), written from QuavonexCore's calls only.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> found = registries.get(key);
        if (found == null) throw new IllegalStateException("Missing registry " + key.identifier());
        return (Registry<T>) found;
    }

    /**
     * Only this stub has this setter; the game fills its registries itself.
     */
    public <T> Registry<T> add(ResourceKey<Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
        return registry;
    }
}
