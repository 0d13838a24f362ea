// Stand-in Paper server host (not part of the Paper API): runs one plugin from its plugin.yml.
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

/** The server console: may do anything; what it is told is logged and kept. */
public final class Console implements ConsoleCommandSender {
    private static final Logger LOG = Logger.getLogger("Server");
    private final List<String> said = java.util.Collections.synchronizedList(new ArrayList<>());

    @Override public void sendMessage(String message) {
        // Unlike a real console, each line is also kept for messages().
        said.add(message);
        LOG.info(message);
    }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public boolean isOp() { return true; }

    /** Every line the console was sent. */
    public List<String> messages() {
        synchronized (said) { return List.copyOf(said); }
    }
}
