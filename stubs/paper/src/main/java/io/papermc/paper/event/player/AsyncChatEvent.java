// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package io.papermc.paper.event.player;

import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** A chat line, fired off the main thread. */
public class AsyncChatEvent extends PlayerEvent {
    /**
     * Unlike Paper's chat event, this one cannot be cancelled and has no viewers or renderer.
     */
    private final SignedMessage signed;
    private Component message;

    public AsyncChatEvent(Player player, SignedMessage signed) {
        super(player, true);
        this.signed = signed;
        this.message = Component.text(signed.message());
    }

    public SignedMessage signedMessage() { return signed; }
    public Component message() { return message; }
    public void message(Component m) { message = m; }
}
