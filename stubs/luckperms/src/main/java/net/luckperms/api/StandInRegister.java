// Stand-in of the LuckPerms plugin: the only way in to the API's package-private provider registration.
package net.luckperms.api;

/** Lets the LuckPerms stand-in register itself as the provider LuckPermsProvider.get() returns. */
public final class StandInRegister {
    private StandInRegister() {}

    public static void register(LuckPerms luckPerms) {
        LuckPermsProvider.register(luckPerms);
    }
}
