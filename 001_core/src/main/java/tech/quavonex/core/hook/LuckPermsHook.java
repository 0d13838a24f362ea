package tech.quavonex.core.hook;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import tech.quavonex.core.lang.Lang;

/**
 * Thin wrapper over the LuckPerms API. Any failure, including LuckPerms not
 * being loaded, gives an empty or negative answer instead of an exception.
 */
public final class LuckPermsHook {
    private LuckPermsHook() {}

    /** Cached prefix for a player, or empty if none/unavailable. */
    public static Component prefix(UUID uuid) {
        try {
            // getUser only returns a user already loaded in memory, so this never loads one. An
            // unloaded player gets null and so an empty prefix.
            User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
            String raw = user == null ? null : user.getCachedData().getMetaData().getPrefix();
            if (raw == null || raw.isEmpty()) return Component.empty();
            // A prefix with ampersand or section codes is read as legacy text;
            // anything else is read as MiniMessage.
            if (raw.indexOf('&') >= 0 || raw.indexOf('§') >= 0) {
                // Section signs are rewritten to ampersands so one legacy serializer reads both
                // kinds. A prefix mixing the two still parses as one text.
                return LegacyComponentSerializer
                        .legacyAmpersand().deserialize(raw.replace('§', '&'));
            }
            return Lang.MM.deserialize(raw);
        } catch (Throwable ignored) {
            return Component.empty();
        }
    }

    /** Whether the player has the permission, loading the user if needed; false on any failure. */
    public static CompletableFuture<Boolean> hasPermission(UUID uuid, String permission) {
        try {
            // loadUser fetches the user from storage when needed, so this also answers for players
            // who are offline.
            return LuckPermsProvider.get().getUserManager().loadUser(uuid)
                    .thenApply(u -> u.getCachedData().getPermissionData()
                            .checkPermission(permission).asBoolean())
                    .exceptionally(e -> false);
        } catch (Throwable ignored) {
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Whether the player inherits any of the named groups, directly or through other groups. Names
     * match ignoring case, contexts are ignored, and the answer is false on an empty list or any
     * failure.
     */
    public static CompletableFuture<Boolean> inGroup(UUID uuid, Collection<String> groups) {
        // An empty list answers false without touching LuckPerms.
        if (groups.isEmpty()) return CompletableFuture.completedFuture(false);
        try {
            return LuckPermsProvider.get().getUserManager().loadUser(uuid)
                    .thenApply(u -> u.getInheritedGroups(QueryOptions.nonContextual())
                            .stream().anyMatch(g -> groups.stream()
                                    .anyMatch(n -> n.equalsIgnoreCase(g.getName()))))
                    .exceptionally(e -> false);
        } catch (Throwable ignored) {
            return CompletableFuture.completedFuture(false);
        }
    }

    /** Primary group name, or null. */
    public static String primaryGroup(UUID uuid) {
        try {
            // Like prefix, this only asks a user already loaded; otherwise it returns null.
            User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
            return user == null ? null : user.getPrimaryGroup();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
