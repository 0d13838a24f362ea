package tech.quavonex.core.player;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import tech.quavonex.core.audit.AuditLog;

/** Who performed a staff action, as recorded in the audit log. */
public record Actor(UUID uuid, String name, AuditLog.Source source) {

    public static final Actor CONSOLE = new Actor(null, "Console", AuditLog.Source.CONSOLE);
    public static final Actor SYSTEM = new Actor(null, "QuavonexCore", AuditLog.Source.SYSTEM);

    /**
     * Every source that is not a Player, including any non-console source, maps to CONSOLE and is
     * recorded with no UUID.
     */
    public static Actor of(CommandSource src) {
        return (src instanceof Player p)
                ? new Actor(p.getUniqueId(), p.getUsername(), AuditLog.Source.GAME)
                : CONSOLE;
    }

    public static Actor panel(UUID uuid, String name) {
        return new Actor(uuid, name, AuditLog.Source.PANEL);
    }

    /**
     * Null for console and system actors, so the audit entry carries no UUID for them.
     */
    public String uuidString() {
        return uuid == null ? null : uuid.toString();
    }

    /** True for actors without a UUID (console and system). */
    public boolean isConsole() {
        return uuid == null;
    }
}
