// Stand-in of the Fabric loader and Fabric API (net.fabricmc.loader.api.ModContainer), written from QuavonexCore's calls only.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    /**
     * Fabric's container offers more.
     */
    ModMetadata getMetadata();
}
