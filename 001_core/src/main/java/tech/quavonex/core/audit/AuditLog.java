package tech.quavonex.core.audit;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.sql.PreparedStatement;

import tech.quavonex.core.db.Database;
import tech.quavonex.core.player.Actor;

/**
 * Append-only log of staff and admin actions.
 */
public final class AuditLog {

    /** Where an action came from. */
    public enum Source {
        GAME,
        PANEL,
        CONSOLE,
        SYSTEM
    }

    private final Database db;

    public AuditLog(Database db) {
        this.db = db;
    }

    /**
     * Record an action taken by a Velocity {@link CommandSource}. Players are
     * recorded as {@link Source#GAME}, anything else as the console.
     */
    public void record(CommandSource actor, String action, String target, String details) {
        if (actor instanceof Player player) {
            record(player.getUniqueId().toString(), player.getUsername(), Source.GAME, action, target, details);
        } else {
            record(null, "Console", Source.CONSOLE, action, target, details);
        }
    }

    /** Record an action taken by a platform-neutral {@link Actor}. */
    public void record(Actor actor, String action, String target, String details) {
        record(actor.uuidString(), actor.name(), actor.source(), action, target, details);
    }

    public void record(String actorUuid, String actorName, Source source, String action,
                        String target, String details) {
        // Without a database the action is dropped without error.
        if (db == null) return;
        // Length-cap the free-form parts; an overlong target is kept whole in
        // the details column.
        final String name = cut(actorName, 32);
        final String verb = cut(action, 64);
        final String targetPart = cut(target, 64);
        // A target over 64 characters is written whole at the front of details, joined by " | ",
        // so the truncated target column loses nothing.
        final String detailsPart = (target != null && target.length() > 64)
                ? (details == null ? target : target + " | " + details)
                : details;
        // The insert runs later on the database's async path, so created_at is when the statement
        // runs, not when record was called.
        db.async(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO audit_log (actor_uuid, actor_name, source, action, target, details, created_at) "
                            + "VALUES (?,?,?,?,?,?,?)")) {
                // Console and other non-player actors have no UUID and are stored as SQL NULL.
                if (actorUuid == null) {
                    ps.setNull(1, java.sql.Types.CHAR);
                } else {
                    ps.setString(1, actorUuid);
                }
                ps.setString(2, name);
                // Stored by constant name, so renaming a Source constant changes what new rows
                // hold.
                ps.setString(3, source.name());
                ps.setString(4, verb);
                ps.setString(5, targetPart);
                ps.setString(6, detailsPart);
                ps.setLong(7, System.currentTimeMillis());
                return ps.executeUpdate();
            }
        });
    }

    private static String cut(String text, int max) {
        // Keeps max - 1 characters plus an ellipsis, so the result is exactly max long: a
        // 70-character action with max 64 becomes 63 characters and "…". Null passes through.
        return (text == null || text.length() <= max) ? text : text.substring(0, max - 1) + "\u2026";
    }
}
