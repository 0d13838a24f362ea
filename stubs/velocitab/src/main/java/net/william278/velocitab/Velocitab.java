// Stand-in of the Velocitab plugin (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import net.william278.velocitab.api.VelocitabAPI;
import net.william278.velocitab.tab.PlayerTabList;

/** The plugin: a tab list for every player on the proxy. Loaded by its velocity-plugin.json wherever it is on the class path. */
@Plugin(id = "velocitab", name = "Velocitab")
public final class Velocitab {
    private final ProxyServer server;
    private final PlayerTabList tabList;

    @Inject
    public Velocitab(ProxyServer server) {
        this.server = server;
        this.tabList = new PlayerTabList(this);
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        server.getEventManager().register(this, tabList);
        VelocitabAPI.register(this);
    }

    public ProxyServer getServer() { return server; }

    public PlayerTabList getTabList() { return tabList; }
}
