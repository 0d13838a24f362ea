// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api;

import java.util.UUID;

public interface GrimIdentity {
    UUID getUniqueId();
}
