// Stand-in of the GrimAC anticheat's API (ac.grim.grimac.api.GrimIdentity), written from QuavonexCore's calls only.
package ac.grim.grimac.api;

import java.util.UUID;

public interface GrimIdentity {
    UUID getUniqueId();
}
