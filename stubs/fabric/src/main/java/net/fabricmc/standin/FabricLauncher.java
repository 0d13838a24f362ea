// Stand-in of a Fabric dedicated server's console (a plain launcher for local runs; not the real product).
package net.fabricmc.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs the mod on a ticking stand-in server and takes lines on standard input:
 * <pre>
 * join &lt;name&gt; [op level]       a player logs in
 * quit &lt;name&gt;                  the player leaves
 * chat &lt;name&gt; &lt;text&gt;           the player chats
 * cmd &lt;name&gt; &lt;command&gt;        the player types a command
 * console &lt;command&gt;            the console runs a command
 * proxy &lt;name&gt; &lt;channel&gt; &lt;base64&gt;  a custom payload arrives on the player's connection
 * players | stop
 * </pre>
 * Payloads the server sends print as {@code [fabric->proxy] <player> <channel> <base64>}, and what players are told
 * as {@code [to <player>] <text>}. Argument: the config folder (default {@code run/fabric/config}).
 */
public final class FabricLauncher {

    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        FabricStandIn host = new FabricStandIn(Path.of(args.length > 0 ? args[0] : "run/fabric/config"));
        host.onPayload((p, channel, data) -> out.println("[fabric->proxy] " + p.getGameProfile().name() + " " + channel + " "
                + Base64.getEncoder().encodeToString(data)));
        host.start();
        host.startTicking();
        Map<String, Integer> seen = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "join" -> host.join(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                    case "quit" -> host.quit(player(host, w[1]));
                    case "chat" -> host.chat(player(host, w[1]), w[2]);
                    case "cmd" -> host.runCommand(player(host, w[1]), w[2]);
                    case "console" -> host.console(line.trim().substring(8)).forEach(s -> out.println("[console] " + s));
                    case "proxy" -> {
                        String[] cd = w[2].split(" ", 2);
                        host.receive(player(host, w[1]), cd[0], Base64.getDecoder().decode(cd[1]));
                    }
                    case "players" -> host.server().getPlayerList().getPlayers().forEach(p -> out.println("[fabric] "
                            + p.getGameProfile().name() + " at " + p.getX() + " " + p.getY() + " " + p.getZ()));
                    case "stop" -> {
                        host.close();
                        return;
                    }
                    case "" -> {}
                    default -> out.println("[fabric] join, quit, chat, cmd, console, proxy, players, stop");
                }
            } catch (RuntimeException e) {
                out.println("[fabric] " + e);
            }
            // Player messages print only after each input line and a 100 ms pause, so whatever
            // ticks tell players in between waits for the next line, unlike a live console.
            Thread.sleep(100);
            host.call(() -> {
                for (ServerPlayer p : host.server().getPlayerList().getPlayers()) {
                    String name = p.getGameProfile().name();
                    int from = seen.getOrDefault(name, 0);
                    for (int i = from; i < p.messages().size(); i++) out.println("[to " + name + "] " + p.messages().get(i).getString());
                    seen.put(name, p.messages().size());
                }
                return null;
            });
        }
        host.close();
    }

    private static ServerPlayer player(FabricStandIn host, String name) {
        ServerPlayer p = host.player(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }
}
