// Stand-in of the GrimAC API, as QuavonexCore reaches it by reflection.
package ac.grim.grimac.api;

import java.util.UUID;

public interface GrimIdentity {
    UUID getUniqueId();
}
