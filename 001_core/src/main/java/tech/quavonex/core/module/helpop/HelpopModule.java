/*
 * Handles /helpop. A player's message is rate-limited per player, then rendered and sent to every
 * staff member holding the receive permission. The sender is told whether anyone received it, and
 * the message is published on the core bus under "helpop" with name, server and message fields.
 * Any source that is not a player only gets the players-only reply. The cooldown map is the one
 * piece of state shared across calls.
 */
package tech.quavonex.core.module.helpop;

import static tech.quavonex.core.command.StaffCommand.join;
import static tech.quavonex.core.command.StaffCommand.p;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.module.AbstractModule;

/** {@code /helpop <message>} - one line from a player to every staff member online. */
public final class HelpopModule extends AbstractModule {

    /**
     * Time of each player's last accepted helpop in epoch millis, keyed by UUID. It is written
     * only when a message goes through, so a refused attempt does not restart the cooldown.
     * Nothing here ever removes entries.
     */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    public HelpopModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "helpop";
    }

    @Override
    public void enable() {
        command(StaffCommand.of(core, core.config().string("helpop.permission", ""),
                        "helpop", this::helpop, (s, a) -> List.of()), "helpop");
    }

    private void helpop(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        if (src instanceof Player pl) {
            long cooldown = TimeUnit.SECONDS.toMillis(core.config().integer("helpop.cooldown-seconds", 30));
            long now = System.currentTimeMillis();
            Long prev = last.get(pl.getUniqueId());
            // Example with the 30 s default: if the last message was 12,400 ms ago, 17,600 ms
            // remain and the reply says 17600 / 1000 + 1 = 18 seconds. The +1 rounds up so the
            // wait shown is never 0.
            if (prev != null && now - prev < cooldown && !pl.hasPermission("shottycore.helpop.nocooldown")) {
                src.sendMessage(core.lang().get("helpop.cooldown",
                        p("seconds", (cooldown - (now - prev)) / 1000 + 1)));
                return;
            }
            last.put(pl.getUniqueId(), now);
            String message = join(args, 0);
            String server = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("?");
            int staff = core.notifyStaff("shottycore.helpop.receive", core.lang().get("helpop.staff",
                    p("player", pl.getUsername()), p("server", server), p("message", message)));
            // notifyStaff's return value is used as the number of staff reached, and zero picks
            // the "no staff online" confirmation.
            src.sendMessage(core.lang().get(staff > 0 ? "helpop.sent" : "helpop.sent-no-staff"));
            core.bus().publish("helpop", "name", pl.getUsername(), "server", server, "message", message);
            return;
        }
        src.sendMessage(core.lang().get("players-only"));
    }
}
