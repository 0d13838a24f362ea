/*
 * Loads the player-facing texts from messages.yml and turns them into Adventure components with
 * MiniMessage. Callers either render a key in one step with get, or take the raw text with raw and
 * pass it, perhaps changed, to render. Both paths add the core tag alongside the caller's own
 * resolvers. A missing key falls back to the key's own name and is warned about once per load.
 * load must run before texts are read, and it can run again to pick up edits.
 */
package tech.quavonex.core.lang;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.quavonex.core.config.ConfigFile;

/**
 * The player-facing texts from messages.yml, in MiniMessage. Every text may
 * use {@code <core>}, which renders the network prefix "[Name] ".
 */
public final class Lang {

    /**
     * One shared MiniMessage instance, public so other code parses and serializes with the same
     * one.
     */
    public static final MiniMessage MM = MiniMessage.miniMessage();

    private static final Logger LOG = LoggerFactory.getLogger(Lang.class);

    private final ConfigFile file;
    /**
     * Volatile, so a supplier set on one thread is seen by renders on other threads; until network
     * is called, the prefix uses this fallback name.
     */
    private volatile Supplier<String> network = () -> "My Network";
    // Keys already reported missing since the last load, so each is logged once.
    private final Set<String> missing = ConcurrentHashMap.newKeySet();

    public Lang(Path dataDir) {
        this.file = new ConfigFile(dataDir, "messages.yml");
    }

    /** (Re)reads messages.yml, writing the shipped one first when there is none. */
    public void load() throws IOException {
        file.load();
        // Cleared after the reload, so a key that is still missing in the new file is warned about
        // again.
        missing.clear();
    }

    /** Where the {@code <core>} tag takes the network name from; asked on every render. */
    public void network(Supplier<String> name) {
        this.network = name;
    }

    public Component get(String key, TagResolver... resolvers) {
        return render(raw(key), resolvers);
    }

    /** The unrendered text of a key; a missing key comes back as the key itself. */
    public String raw(String key) {
        Object v = file.get(key);
        // A Map value means the key names a section of further keys, not a text, so it is treated
        // as missing.
        if (v == null || v instanceof Map<?, ?>) {
            if (missing.add(key)) LOG.warn("messages.yml has no text for \"{}\"", key);
            return key;
        }
        return String.valueOf(v);
    }

    public Component render(String miniMessage, TagResolver... resolvers) {
        if (miniMessage == null) return Component.empty();
        return MM.deserialize(miniMessage, TagResolver.resolver(TagResolver.resolver(resolvers), core()));
    }

    /**
     * Built fresh on every render, so the prefix follows the supplier's current answer without a
     * reload; a supplier giving Foo renders a gold "[Foo] ".
     */
    private TagResolver core() {
        return TagResolver.resolver("core", Tag.selfClosingInserting(
                Component.text("[" + network.get() + "] ", NamedTextColor.GOLD)));
    }
}
