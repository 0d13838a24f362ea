package tech.quavonex.core.player;

import java.util.UUID;

/** A resolved moderation target. */
public record Target(UUID uuid, String name, String lastIp, boolean online) {
}
