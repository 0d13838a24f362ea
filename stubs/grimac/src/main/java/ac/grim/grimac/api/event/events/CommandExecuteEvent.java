// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api.event.events;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimIdentity;

/** A punishment command the anticheat is about to run for a flagged player. */
public class CommandExecuteEvent {
    private final GrimIdentity user;
    private final AbstractCheck check;
    private final double violations;
    private final String verbose;
    private final String command;
    private boolean cancelled;

    public CommandExecuteEvent(GrimIdentity user, AbstractCheck check, double violations, String verbose, String command) {
        this.user = user;
        this.check = check;
        this.violations = violations;
        this.verbose = verbose;
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public GrimIdentity getUser() {
        return user;
    }

    public AbstractCheck getCheck() {
        return check;
    }

    public double getViolations() {
        return violations;
    }

    public String getVerbose() {
        return verbose;
    }
}
