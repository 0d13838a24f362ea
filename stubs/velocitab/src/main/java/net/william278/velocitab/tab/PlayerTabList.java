// Stand-in of the Velocitab plugin's tab list (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab.tab;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.protocol.packet.HeaderAndFooterPacket;
import com.velocitypowered.proxy.standin.StandInPlayer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import net.kyori.adventure.text.Component;
import net.william278.velocitab.Velocitab;
import net.william278.velocitab.api.TabHeaderFooterEvent;
import net.william278.velocitab.packet.UpdateTeamsPacket;
import net.william278.velocitab.player.TabPlayer;
import net.william278.velocitab.vanish.VanishIntegration;

/**
 * Every player's tab list: who is listed to whom (vanished players only to those who may see them), the header and
 * footer, and Velocitab's own teams. Velocitab's handler {@code velocitab} in each player's pipeline keeps the
 * backends' team packets from the player.
 */
public final class PlayerTabList {
    /** A tab list group; the stand-in has the one. */
    public record Group(String name) { }

    private final Velocitab plugin;
    private final Map<UUID, TabPlayer> players = new ConcurrentHashMap<>();
    private final Group group = new Group("default");
    private volatile Component header = Component.empty();
    private volatile Component footer = Component.empty();
    private volatile VanishIntegration vanish = new VanishIntegration() {
        @Override public boolean canSee(String viewer, String target) { return true; }

        @Override public boolean isVanished(String name) { return false; }
    };

    public PlayerTabList(Velocitab plugin) { this.plugin = plugin; }

    public Map<UUID, TabPlayer> getPlayers() { return players; }

    public Group getGroupOrDefault(Player player) { return group; }

    public void setVanishIntegration(VanishIntegration integration) { vanish = integration; }

    /** The header and footer every player is shown (as configured); sends them to everyone. */
    public void setHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
        players.values().forEach(this::sendHeaderAndFooter);
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        Channel channel = channel(event.getPlayer());
        if (channel.pipeline().get("velocitab") == null) channel.pipeline().addBefore("handler", "velocitab", new TeamFilter());
    }

    @Subscribe
    public void onServer(ServerPostConnectEvent event) {
        Player player = event.getPlayer();
        TabPlayer record = players.get(player.getUniqueId());
        if (record == null) joinPlayer(player, getGroupOrDefault(player));
        else sendHeaderAndFooter(record);
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        Player gone = event.getPlayer();
        TabPlayer record = players.get(gone.getUniqueId());
        if (record == null || record.getPlayer() != gone || !players.remove(gone.getUniqueId(), record)) return;
        for (TabPlayer viewer : players.values()) viewer.unlist(gone.getUsername());
        players.values().forEach(this::sendHeaderAndFooter);
    }

    private void joinPlayer(Player player, Group group) {
        TabPlayer joined = new TabPlayer(player, group);
        players.put(player.getUniqueId(), joined);
        for (TabPlayer viewer : players.values()) {
            show(viewer, joined);
            show(joined, viewer);
        }
        players.values().forEach(this::sendHeaderAndFooter);
    }

    public void vanishPlayer(Player player) {
        for (TabPlayer viewer : players.values()) {
            if (!canSee(viewer, player)) viewer.unlist(player.getUsername());
        }
        players.values().forEach(this::sendHeaderAndFooter);
    }

    public void unVanishPlayer(Player player) {
        TabPlayer target = players.get(player.getUniqueId());
        if (target == null) return;
        for (TabPlayer viewer : players.values()) show(viewer, target);
        players.values().forEach(this::sendHeaderAndFooter);
    }

    private boolean canSee(TabPlayer viewer, Player target) {
        String name = target.getUsername();
        return !vanish.isVanished(name) || vanish.canSee(viewer.getPlayer().getUsername(), name);
    }

    /** Lists the target to the viewer, with the target in Velocitab's team for its group. */
    private void show(TabPlayer viewer, TabPlayer target) {
        String name = target.getPlayer().getUsername();
        if (!canSee(viewer, target.getPlayer()) || !viewer.list(name)) return;
        // Written from Velocitab's own place in the pipeline, so its filter lets its own teams through.
        ChannelHandlerContext own = channel(viewer.getPlayer()).pipeline().context("velocitab");
        if (own != null) own.writeAndFlush(new UpdateTeamsPacket(target.getGroup().name(), List.of(name)));
    }

    /** Asks listeners (TabHeaderFooterEvent) for the last word on the header and footer, then sends them. */
    private void sendHeaderAndFooter(TabPlayer viewer) {
        Player player = viewer.getPlayer();
        synchronized (viewer) {
            TabHeaderFooterEvent event = plugin.getServer().getEventManager()
                    .fire(new TabHeaderFooterEvent(viewer, header, footer)).join();
            channel(player).writeAndFlush(HeaderAndFooterPacket.create(event.getHeader(), event.getFooter(), player.getProtocolVersion()));
        }
    }

    private static Channel channel(Player player) {
        return ((StandInPlayer) player).getConnection().getChannel();
    }

    /** Team packets written to the player through this handler come from the backends; they stop here. */
    private static final class TeamFilter extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof UpdateTeamsPacket) {
                promise.setSuccess();
                return;
            }
            ctx.write(msg, promise);
        }
    }
}
