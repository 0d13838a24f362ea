// Stand-in of the Fabric loader and Fabric API (net.fabricmc.loader.api.Version), written from QuavonexCore's calls only.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
