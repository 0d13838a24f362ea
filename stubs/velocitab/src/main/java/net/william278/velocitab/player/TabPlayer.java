// Stand-in of the Velocitab plugin's player record (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab.player;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.velocitypowered.api.proxy.Player;

import net.william278.velocitab.tab.PlayerTabList;

/** A player in the tab list, with the names their own tab list shows. */
public final class TabPlayer {
    private final Player player;
    private final PlayerTabList.Group group;
    private final Set<String> listed = ConcurrentHashMap.newKeySet();

    public TabPlayer(Player player, PlayerTabList.Group group) {
        this.player = player;
        this.group = group;
    }

    public Player getPlayer() { return player; }

    public PlayerTabList.Group getGroup() { return group; }

    /** The names in this player's tab list, sorted. */
    public List<String> getListed() { return listed.stream().sorted().toList(); }

    /** @return whether the name was not listed yet */
    public boolean list(String name) { return listed.add(name); }

    public void unlist(String name) { listed.remove(name); }
}
