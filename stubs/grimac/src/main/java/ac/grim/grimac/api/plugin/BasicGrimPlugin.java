// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api.plugin;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/** Describes a plugin that subscribes to the anticheat's events. */
public class BasicGrimPlugin {
    private final String version;
    private final String description;
    private final List<String> authors;

    public BasicGrimPlugin(Logger logger, File folder, String version, String description, Collection<String> authors) {
        this.version = version;
        this.description = description;
        this.authors = List.copyOf(authors);
    }

    public String getDescription() {
        return description;
    }
}
