// Stand-in of the Fabric loader and Fabric API (net.fabricmc.api.DedicatedServerModInitializer), written from QuavonexCore's calls only.
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
