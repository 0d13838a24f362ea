// Stand-in of the Fabric loader and Fabric API (net.fabricmc.loader.api.metadata.ModMetadata), written from QuavonexCore's calls only.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    /**
     * Fabric's metadata offers more.
     */
    Version getVersion();
}
