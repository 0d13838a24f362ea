// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;

        private ComponentResult(Component reason) { this.reason = reason; }

        public static ComponentResult allowed() { return ALLOWED; }

        /**
         * A null reason gives an allowed result here; Velocity's denied throws on a null reason.
         */
        public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }

        @Override public boolean isAllowed() { return reason == null; }

        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
