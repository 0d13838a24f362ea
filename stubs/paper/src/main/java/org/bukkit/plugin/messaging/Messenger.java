// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plugin channels: who listens to what coming in, who may send what going out. */
public class Messenger {
    /** Where messages the server sends to a player's connection go (the proxy side). */
    public interface Outgoing { void send(Player player, String channel, byte[] data); }

    private record In(Plugin plugin, String channel, PluginMessageListener listener) {}
    private record Out(Plugin plugin, String channel) {}

    private final List<In> incoming = new CopyOnWriteArrayList<>();
    private final Set<Out> outgoing = new java.util.concurrent.CopyOnWriteArraySet<>();
    private volatile Outgoing sink = (p, c, d) -> {};

    /**
     * Channel names are not checked here; Bukkit rejects malformed and reserved channel names.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new In(plugin, channel, listener));
    }
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(new Out(plugin, channel)); }
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin() == plugin); }
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.removeIf(o -> o.plugin() == plugin); }

    public void setOutgoing(Outgoing sink) { this.sink = sink; }

    /** A player's connection sends this plugin's message; refused for channels not registered outgoing. */
    public void send(Plugin plugin, Player player, String channel, byte[] data) {
        // No size limit is applied here, where Bukkit throws MessageTooLargeException for messages
        // over Messenger.MAX_MESSAGE_SIZE.
        if (!outgoing.contains(new Out(plugin, channel)))
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        sink.send(player, channel, data.clone());
    }

    /** A message arrived on a player's connection: every listener of the channel gets it. */
    public void dispatchIncoming(Player player, String channel, byte[] data) {
        for (In i : incoming) {
            if (!i.channel().equals(channel)) continue;
            try {
                i.listener().onPluginMessageReceived(channel, player, data.clone());
            } catch (Throwable t) {
                i.plugin().getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to " + i.plugin().getName(), t);
            }
        }
    }
}
