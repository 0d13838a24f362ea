// Stand-in of Minecraft's server classes (net.minecraft.core.Registry), written from QuavonexCore's calls only.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, Holder.Reference<T>> entries = new ConcurrentHashMap<>();

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }

    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    public T register(Identifier id, T value) {
        // A repeated id replaces its entry; vanilla throws on duplicate keys.
        entries.put(id, new Holder.Reference<>(id, value));
        return value;
    }
}
