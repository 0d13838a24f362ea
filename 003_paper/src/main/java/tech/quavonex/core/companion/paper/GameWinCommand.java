/*
 * A console-only /gamewin command that checks a game id and a known player name, optionally reads
 * a money amount and a display label, then passes the win to ProxyLink.win and confirms it back to
 * the sender.
 */
package tech.quavonex.core.companion.paper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

final class GameWinCommand extends Command {

    private final ProxyLink link;

    GameWinCommand(ProxyLink link) {
        super("gamewin", "Report a game win to the network (console only)",
                "/gamewin <game> <player> [money] [label ...]", List.of());
        this.link = link;
        setPermission("shottycore.gamewin");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Players are refused whatever their permission; only the local and remote consoles pass.
        if (!(sender instanceof ConsoleCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
            sender.sendMessage("Only the console reports game wins.");
            return true;
        }
        // The game id is lowercased first, so "Sky_Wars" passes as "sky_wars", while "bed.wars" or
        // a 33-character id shows the usage.
        if (args.length < 2 || !args[0].toLowerCase(Locale.ROOT).matches("[a-z0-9_-]{1,32}")) {
            sender.sendMessage("Usage: " + getUsage());
            return true;
        }
        Player online = Bukkit.getPlayerExact(args[1]);
        // An online exact match wins; otherwise only a player the server has cached is accepted.
        OfflinePlayer who = online != null ? online : Bukkit.getOfflinePlayerIfCached(args[1]);
        if (who == null || who.getName() == null) {
            sender.sendMessage("No player called " + args[1] + " has been on this server.");
            return true;
        }
        int money = 0;
        int rest = 2;
        // "/gamewin skywars Alex 50 Final Round" gives money 50 and label "Final Round"; "/gamewin
        // skywars Alex Final Round" fails the parse, leaving money 0 and rest 2. Negative amounts
        // clamp to 0, and a number too large for int becomes a label word.
        if (args.length > 2) {
            try {
                money = Math.max(0, Integer.parseInt(args[2]));
                rest = 3;
            } catch (NumberFormatException ignored) {
                // not a number; treat it as the first word of the label
            }
        }
        String game = args[0].toLowerCase(Locale.ROOT);
        // Without label words the game id itself is shown.
        String shown = args.length > rest ? String.join(" ", Arrays.copyOfRange(args, rest, args.length)) : game;
        link.win(game, shown, who.getUniqueId(), who.getName(), money);
        sender.sendMessage("%s won %s%s - passed on to the proxy.".formatted(
                who.getName(), shown, money > 0 ? " (asking for " + money + ")" : ""));
        return true;
    }
}
