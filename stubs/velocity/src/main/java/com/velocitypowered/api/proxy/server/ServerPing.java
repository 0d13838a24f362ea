// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class ServerPing {
    private final Version version;
    private final Players players;
    private final Component description;

    public ServerPing(Version version, Players players, Component description) {
        this.version = version;
        this.players = players;
        this.description = description;
    }

    public Version getVersion() { return version; }

    public Optional<Players> getPlayers() { return Optional.ofNullable(players); }

    public Component getDescriptionComponent() { return description; }

    public Builder asBuilder() {
        Builder b = new Builder();
        b.version = version;
        b.description = description;
        if (players != null) {
            b.online = players.getOnline();
            b.max = players.getMax();
            b.samples.addAll(players.getSample());
        }
        return b;
    }

    public static Builder builder() { return new Builder(); }

    public record Version(int protocol, String name) {
        public int getProtocol() { return protocol; }

        public String getName() { return name; }
    }

    public static final class Players {
        private final int online;
        private final int max;
        private final List<SamplePlayer> sample;

        public Players(int online, int max, List<SamplePlayer> sample) {
            this.online = online;
            this.max = max;
            this.sample = List.copyOf(sample);
        }

        public int getOnline() { return online; }

        public int getMax() { return max; }

        public List<SamplePlayer> getSample() { return sample; }
    }

    public record SamplePlayer(String name, UUID id) {
        public String getName() { return name; }

        public UUID getId() { return id; }
    }

    public static final class Builder {
        private Version version = new Version(0, "");
        private Component description = Component.empty();
        private int online;
        private int max;
        private final List<SamplePlayer> samples = new ArrayList<>();

        private Builder() { }

        public Builder version(Version version) { this.version = version; return this; }

        public Builder description(Component description) { this.description = description; return this; }

        public Builder onlinePlayers(int online) { this.online = online; return this; }

        public Builder maximumPlayers(int max) { this.max = max; return this; }

        public Builder samplePlayers(SamplePlayer... players) { samples.addAll(List.of(players)); return this; }

        public Builder clearSamplePlayers() { samples.clear(); return this; }

        /**
         * This always builds a Players part, and with the builder's defaults it succeeds even if
         * version and description were never set; Velocity's build throws when either is missing
         * and can leave players out.
         */
        public ServerPing build() { return new ServerPing(version, new Players(online, max, samples), description); }
    }
}
