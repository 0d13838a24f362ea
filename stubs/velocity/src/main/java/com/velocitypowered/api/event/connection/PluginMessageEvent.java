// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    /**
     * Null arguments are kept in this stub; Velocity's constructor throws a NullPointerException
     * for them.
     */
    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() { return source; }

    public ChannelIdentifier getIdentifier() { return identifier; }

    public byte[] getData() { return data.clone(); }

    @Override public ForwardResult getResult() { return result; }

    /**
     * Takes null in this stub; Velocity's setResult throws a NullPointerException for it.
     */
    @Override public void setResult(ForwardResult result) { this.result = result; }

    public static final class ForwardResult implements Result {
        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);
        private final boolean forward;

        private ForwardResult(boolean forward) { this.forward = forward; }

        public static ForwardResult forward() { return FORWARD; }

        public static ForwardResult handled() { return HANDLED; }

        @Override public boolean isAllowed() { return forward; }
    }
}
