package tech.quavonex.core.companion.fabric.ess;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * What decides whether a player may use a command.
 *
 * <p>LuckPerms is asked when it is installed; otherwise vanilla op levels decide.
 */
final class Perms {
  private Perms() {}

  /**
   * Read once, when the class loads.
   */
  private static final boolean LUCKPERMS = FabricLoader.getInstance().isModLoaded("luckperms");

  /**
   * May {@code source} use {@code node}?
   *
   * <p>The console is always allowed. For a player, a definite answer from LuckPerms wins. Anything
   * LuckPerms does not settle is allowed when {@code everyone} is set, and otherwise needs the
   * gamemaster op level.
   */
  static boolean has(CommandSourceStack source, String node, boolean everyone) {
    ServerPlayer player = source.getPlayer();
    if (player == null) {
      // Anything that is not a player, such as the console, gets everything.
      return true;
    }

    // Short-circuits, so without LuckPerms the hook class is never loaded.
    Boolean granted = LUCKPERMS ? LuckPermsHook.check(player, node) : null;
    if (granted != null) {
      return granted;
    }

    // Op level 2 is needed unless the command is open to everyone.
    return everyone || Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source);
  }

  /**
   * The highest {@code <prefix>N} this player holds, but never less than {@code base}; just {@code
   * base} when LuckPerms is not installed.
   */
  static int highest(ServerPlayer player, String prefix, int base) {
    // Base is a floor: granting a lower number can never shrink the limit.
    return LUCKPERMS ? Math.max(base, LuckPermsHook.highest(player, prefix)) : base;
  }
}
