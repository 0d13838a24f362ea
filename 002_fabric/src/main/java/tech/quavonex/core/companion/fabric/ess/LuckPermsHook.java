package tech.quavonex.core.companion.fabric.ess;

import java.util.Map;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads a player's permissions from LuckPerms's API.
 *
 * <p>Read only: this never assigns a node. It is only called when LuckPerms is present (see {@link
 * Perms}), so a server without LuckPerms never touches it.
 */
final class LuckPermsHook {
  private LuckPermsHook() {}

  private static CachedPermissionData of(ServerPlayer player) {
    return LuckPermsProvider.get()
        .getPlayerAdapter(ServerPlayer.class)
        .getPermissionData(player);
  }

  /**
   * What LuckPerms actually says, or null when it has nothing to say.
   *
   * <p>The answer is used when LuckPerms names this exact node, or settles it through a wildcard or
   * regex node. When the deciding node is only a parent of this one (its key followed by a dot), or
   * the answer is undefined, or LuckPerms fails, null is returned so the caller can fall back.
   */
  static Boolean check(ServerPlayer player, String node) {
    try {
      // Gives both the answer and the node that decided it.
      Result<Tristate, Node> result = of(player).queryPermission(node);
      Tristate answer = result.result();
      if (answer == Tristate.UNDEFINED) {
        return null;
      }

      Node cause = result.node();
      if (cause != null) {
        String key = cause.getKey();
        boolean itself = key.equalsIgnoreCase(node);
        // A wildcard or regex node settles any node it matches, so its answer stands.
        boolean wildcard = key.contains("*") || cause.getType() == NodeType.REGEX_PERMISSION;

        // A node only inherited from its parent does not count, compared ignoring case. Example:
        // checking "ess.home.other" when "ess.home" decided gives null, so the caller's own
        // default applies.
        if (!itself && !wildcard && node.regionMatches(true, 0, key + ".", 0, key.length() + 1)) {
          return null;
        }
      }

      return answer.asBoolean();
    } catch (RuntimeException | LinkageError e) {
      return null;
    }
  }

  /**
   * The highest {@code <prefix>N} this player is granted, or 0.
   *
   * <p>Read from the player's cached permission map, so anything inherited is included.
   */
  static int highest(ServerPlayer player, String prefix) {
    int best = 0;
    try {
      for (Map.Entry<String, Boolean> e : of(player).getPermissionMap().entrySet()) {
        // Only granted entries count. The prefix should end with its separator: with "ess.homes.",
        // the key "ess.homes.5" gives 5.
        if (e.getValue().booleanValue() && e.getKey().startsWith(prefix)) {
          try {
            // A negative number parses but never beats the starting zero.
            best = Math.max(best, Integer.parseInt(e.getKey().substring(prefix.length())));
          } catch (NumberFormatException ignored) {
            // not followed by a number: skip it
          }
        }
      }
    } catch (RuntimeException | LinkageError ignored) {
      // LuckPerms failed: keep what was found so far
    }
    return best;
  }
}
