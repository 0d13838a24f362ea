// Stand-in of the Velocitab plugin's API (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab.api;

import com.velocitypowered.api.proxy.Player;

import net.william278.velocitab.Velocitab;
import net.william278.velocitab.vanish.VanishIntegration;

public final class VelocitabAPI {
    private static volatile VelocitabAPI instance;
    private final Velocitab plugin;

    private VelocitabAPI(Velocitab plugin) { this.plugin = plugin; }

    /** Called by the plugin once it has started. */
    public static void register(Velocitab plugin) { instance = new VelocitabAPI(plugin); }

    public static VelocitabAPI getInstance() {
        VelocitabAPI api = instance;
        if (api == null) throw new IllegalStateException("Velocitab has not started");
        return api;
    }

    /** Who is hidden, and from whom, is asked of this from now on. */
    public void setVanishIntegration(VanishIntegration integration) { plugin.getTabList().setVanishIntegration(integration); }

    public void vanishPlayer(Player player) { plugin.getTabList().vanishPlayer(player); }

    public void unVanishPlayer(Player player) { plugin.getTabList().unVanishPlayer(player); }
}
