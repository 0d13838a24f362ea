/*
 * Turns a player name or UUID into a Target holding the UUID, name, last-known IP and online flag.
 * Both find overloads first check the proxy's live player list and, on a hit, answer at once with
 * the IP taken from the connection. Otherwise they query the players table through the database's
 * async call, or return an empty result straight away when no database is set up. suggest feeds
 * tab completion from the live list, filtered through the core's visibility check.
 */
package tech.quavonex.core.player;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import tech.quavonex.core.QuavonexCore;

/**
 * Resolves a targeted name or UUID to a {@link Target} with its last-known IP,
 * checking the live player list first and the offline-player table second.
 */
public final class PlayerLookup {

    private final QuavonexCore core;

    public PlayerLookup(QuavonexCore core) {
        this.core = core;
    }

    /** The remote address of an online player, as the bare host. */
    public static String ipOf(Player p) {
        // A resolved address yields its numeric host; an unresolved one has no InetAddress, so the
        // host string it was built from is returned instead.
        InetSocketAddress a = p.getRemoteAddress();
        return a.getAddress() != null ? a.getAddress().getHostAddress() : a.getHostString();
    }

    /** Resolve by exact name: online first, then the most recently seen offline player. */
    public CompletableFuture<Optional<Target>> find(String name) {
        Optional<Player> online = core.proxy().getPlayer(name);
        if (online.isPresent()) {
            Player p = online.get();
            return CompletableFuture.completedFuture(
                    Optional.of(new Target(p.getUniqueId(), p.getUsername(), ipOf(p), true)));
        }
        // With no database, a player who is not online cannot be resolved, so the result is an
        // empty Optional rather than an error.
        if (core.database() == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return core.database().async(c -> {
            // If several rows share a name, ordering by last_seen descending and taking one row
            // picks the most recently seen holder of that name.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, name, last_ip FROM players WHERE name = ? ORDER BY last_seen DESC LIMIT 1")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return Optional.<Target>empty();
                    UUID id = UUID.fromString(rs.getString(1));
                    // The online flag is checked again by the stored UUID instead of being assumed
                    // false, because the exact-name check above already missed this row.
                    return Optional.of(new Target(id, rs.getString(2), rs.getString(3),
                            core.proxy().getPlayer(id).isPresent()));
                }
            }
        });
    }

    /** Resolve by UUID: online first, otherwise the offline-player table. */
    public CompletableFuture<Optional<Target>> find(UUID uuid) {
        Optional<Player> online = core.proxy().getPlayer(uuid);
        if (online.isPresent()) {
            Player p = online.get();
            return CompletableFuture.completedFuture(
                    Optional.of(new Target(p.getUniqueId(), p.getUsername(), ipOf(p), true)));
        }
        if (core.database() == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return core.database().async(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT name, last_ip FROM players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Online is reported as false here because the live-list check above already
                    // failed for this exact UUID.
                    return rs.next()
                            ? Optional.of(new Target(uuid, rs.getString(1), rs.getString(2), false))
                            : Optional.<Target>empty();
                }
            }
        });
    }

    /** Case-insensitive prefix completions over the currently visible player list. */
    public List<String> suggest(CommandSource viewer, String prefix) {
        // The prefix is lowercased once with the root locale, so matching does not depend on the
        // default locale; for example, "Ab" matches both "abby" and "ABE". The matches are sorted
        // by their original names and capped at 50.
        String p = prefix.toLowerCase(Locale.ROOT);
        return core.proxy().getAllPlayers().stream()
                .filter(pl -> core.canSee(viewer, pl))
                .map(Player::getUsername)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(p))
                .sorted()
                .limit(50)
                .toList();
    }
}
