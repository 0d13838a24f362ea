// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;

public final class CommandExecuteEvent implements ResultedEvent<CommandExecuteEvent.CommandResult> {
    private final CommandSource source;
    private final String command;
    private CommandResult result = CommandResult.allowed();

    /**
     * A null source or command is kept in this stub; Velocity's constructor throws a
     * NullPointerException for either.
     */
    public CommandExecuteEvent(CommandSource source, String command) {
        this.source = source;
        this.command = command;
    }

    public CommandSource getCommandSource() { return source; }

    /** The line without its leading slash. */
    public String getCommand() { return command; }

    @Override public CommandResult getResult() { return result; }

    /**
     * Takes null in this stub; Velocity's setResult throws a NullPointerException for it.
     */
    @Override public void setResult(CommandResult result) { this.result = result; }

    public static final class CommandResult implements Result {
        private static final CommandResult ALLOWED = new CommandResult(true, false);
        private static final CommandResult DENIED = new CommandResult(false, false);
        private static final CommandResult FORWARD = new CommandResult(false, true);
        private final boolean allowed;
        private final boolean forward;

        private CommandResult(boolean allowed, boolean forward) {
            this.allowed = allowed;
            this.forward = forward;
        }

        public static CommandResult allowed() { return ALLOWED; }

        public static CommandResult denied() { return DENIED; }

        public static CommandResult forwardToServer() { return FORWARD; }

        public boolean isForwardToServer() { return forward; }

        @Override public boolean isAllowed() { return allowed; }
    }
}
