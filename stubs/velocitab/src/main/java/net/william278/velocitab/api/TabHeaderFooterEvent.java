// Stand-in of the Velocitab plugin's header and footer event (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab.api;

import net.kyori.adventure.text.Component;
import net.william278.velocitab.player.TabPlayer;

/** Fired before a player is sent the tab list header and footer; listeners may change them. */
public final class TabHeaderFooterEvent {
    private final TabPlayer player;
    private Component header;
    private Component footer;

    public TabHeaderFooterEvent(TabPlayer player, Component header, Component footer) {
        this.player = player;
        this.header = header;
        this.footer = footer;
    }

    public TabPlayer getPlayer() { return player; }

    public Component getHeader() { return header; }

    public Component getFooter() { return footer; }

    public void setHeader(Component header) { this.header = header; }

    public void setFooter(Component footer) { this.footer = footer; }
}
