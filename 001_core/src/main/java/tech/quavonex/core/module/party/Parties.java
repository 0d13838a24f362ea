package tech.quavonex.core.module.party;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * All party state, behind one lock.
 *
 * <p>Everything here is pure Java: it only keeps track of who is in what, who
 * is allowed to invite, and who inherits a dying party. Callers turn the
 * results into whatever they need.</p>
 */
final class Parties {

    /** Live, mutable internals.
     *  Everything outside this class sees a {@link Snapshot}.                */
    static final class Party {
        final long id;
        UUID leader;
        // Ordered, because the head of this map is who inherits a party.
        final LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
        // player to invite expiry, in the order the invites arrived.
        final LinkedHashMap<UUID, Long> invites = new LinkedHashMap<>();
        // invited player to their name.
        final Map<UUID, String> invitedNames = new HashMap<>();
        // player to when they last went inactive.
        final Map<UUID, Long> away = new HashMap<>();

        Party(long id, UUID leader, String leaderName) {
            this.id = id;
            this.leader = leader;
            members.put(leader, leaderName);
        }

        String leaderName() {
            return members.get(leader);
        }

        Snapshot snapshot() {
            // Members are copied into a new LinkedHashMap to keep join order; away has no order to
            // keep.
            return new Snapshot(id, leader, new LinkedHashMap<>(members), Map.copyOf(away));
        }
    }

    /** What callers get to look at. Copied out so nothing can reach back in. */
    record Snapshot(long id, UUID leader, LinkedHashMap<UUID, String> members, Map<UUID, Long> away) {
        String leaderName() {
            return members.get(leader);
        }

        boolean has(UUID player) {
            return members.containsKey(player);
        }
    }

    enum Invite {SENT, NOT_LEADER, FULL, MEMBER, ALREADY}

    enum Join {JOINED, NO_INVITE, IN_PARTY, FULL}

    /** An action's result and, where there is one, the party it left standing. */
    record Outcome<T>(T result, Snapshot party) {
    }

    /** What became of a party after a member left it. */
    record Removal(Snapshot party, UUID removed, String name, UUID newLeader, boolean disbanded,
                   List<UUID> leftBehind) {
    }

    /** A timed-out invite, with the party's leader at the time it expired.
     *  leaderName is captured at the time, because the party may change shape
     *  (or disband) before the notification goes out.                        */
    record Expired(UUID leader, String leaderName, UUID invited, String invitedName) {
    }

    private final Map<UUID, Party> byMember = new HashMap<>();
    private final Map<Long, Party> byId = new HashMap<>();
    /**
     * Ids start at 1 and are never reused.
     */
    private long nextId = 1L;

    synchronized Optional<Snapshot> of(UUID player) {
        Party p = byMember.get(player);
        return p == null ? Optional.empty() : Optional.of(p.snapshot());
    }

    synchronized List<Snapshot> all() {
        return byId.values().stream().map(Party::snapshot).toList();
    }

    // Invites

    /**
     * Record an invite.
     *
     * @param targetName the invited player's name, stored so a later timeout
     *                   notification can still name them
     */
    synchronized Outcome<Invite> invite(UUID from, String fromName, UUID target, String targetName, long now, long ttlMillis, int max) {
        Party p = byMember.get(from);
        // A player outside any party may invite, and becomes the leader of a new party.
        if (p != null && !p.leader.equals(from)) return new Outcome<>(Invite.NOT_LEADER, p.snapshot());
        if (p != null && p.members.containsKey(target)) return new Outcome<>(Invite.MEMBER, p.snapshot());

        if (p != null) {
            // Already invited and still pending.
            Long until = p.invites.get(target);
            if (until != null && until > now)
                return new Outcome<>(Invite.ALREADY, p.snapshot());

            // Reap expired invites so they stop counting against the party cap.
            p.invites.values().removeIf(t -> t <= now);

            // Pending invites count toward the cap. For example, with max 4, two members and two
            // live invites already make the party FULL. A brand-new party skips this check.
            if (p.members.size() + p.invites.size() >= max)
                return new Outcome<>(Invite.FULL, p.snapshot());
        }

        // First outstanding invite creates the party.
        if (p == null) {
            // A party starts with just the leader and one invite. dropIfLonely disbands it if that
            // invite is denied or expires before anyone joins.
            p = new Party(nextId++, from, fromName);
            byMember.put(from, p);
            byId.put(p.id, p);
        }
        // The target is never already a key here: a live invite returned ALREADY and an expired
        // one was just reaped, so the entry always goes to the end.
        p.invites.put(target, now + ttlMillis);
        p.invitedNames.put(target, targetName);
        return new Outcome<>(Invite.SENT, p.snapshot());
    }

    /** Parties with a live invite for this player, most recent first. */
    synchronized List<Snapshot> invitesFor(UUID player, long now) {
        return byId.values().stream()
                .filter(p -> p.invites.getOrDefault(player, 0L) > now)
                .sorted(Comparator.<Party>comparingLong(p -> p.invites.get(player)).reversed())
                .map(Party::snapshot)
                .toList();
    }

    /**
     * Accept an invite. With a party member named, accept that member's party;
     * without, accept the most recent invite.
     */
    synchronized Outcome<Join> accept(UUID player, String playerName, UUID from, long now, int max) {
        // Someone already in a party cannot join another.
        if (byMember.containsKey(player))
            return new Outcome<>(Join.IN_PARTY, byMember.get(player).snapshot());

        // A named player may be any member of the inviting party, not just its leader.
        Party p = from == null ? newestInviteFor(player, now) : byMember.get(from);
        // A missing invite reads as expiry 0, so it counts as expired for any positive now.
        if (p == null || p.invites.getOrDefault(player, 0L) <= now)
            return new Outcome<>(Join.NO_INVITE, null);

        // Only members are counted, because this player's own invite already took a slot when it
        // was sent.
        if (p.members.size() >= max)
            return new Outcome<>(Join.FULL, p.snapshot());

        p.invites.remove(player);
        p.invitedNames.remove(player);
        p.members.put(player, playerName);
        byMember.put(player, p);
        return new Outcome<>(Join.JOINED, p.snapshot());
    }

    private Party newestInviteFor(UUID player, long now) {
        return byId.values().stream()
                .filter(p -> p.invites.getOrDefault(player, 0L) > now)
                .max(Comparator.comparingLong(p -> p.invites.get(player)))
                .orElse(null);
    }

    synchronized Optional<Snapshot> deny(UUID player, UUID from, long now) {
        Party p = from == null ? newestInviteFor(player, now) : byMember.get(from);
        // With a named member, an expired invite that has not yet been reaped can still be denied.
        if (p == null || p.invites.remove(player) == null) return Optional.empty();
        p.invitedNames.remove(player);
        Snapshot s = p.snapshot(); // Snapshot before dropIfLonely — disband() clears the party's members and invites
        dropIfLonely(p);
        return Optional.of(s);
    }

    // Leaving

    /**
     * Remove a player from their party, by choice or because they left the
     * server. Decides the leader's succession and whether the party survives
     * this in the same call.
     *
     * <p>Succession goes to the longest-standing member who is not away, or
     * the longest-standing member if everyone is away.</p>
     */
    synchronized Removal remove(UUID player) {
        Party p = byMember.remove(player);
        if (p == null) return null;
        String name = p.members.remove(player);
        p.away.remove(player);

        UUID newLeader = null;
        if (p.leader.equals(player) && !p.members.isEmpty()) {
            // Prefer a member who is not away; fall back to the oldest member.
            newLeader = p.members.keySet().stream()
                    .filter(m -> !p.away.containsKey(m))
                    .findFirst()
                    .orElse(p.members.keySet().iterator().next());
            p.leader = newLeader;
        }

        // A party of one with no pending invites, or with no members at all,
        // is disbanded.
        if ((p.members.size() <= 1 && p.invites.isEmpty()) || p.members.isEmpty()) {
            // Copy the members before disband clears them.
            List<UUID> left = new ArrayList<>(p.members.keySet());
            disband(p);
            return new Removal(null, player, name, null, true, left);
        }
        return new Removal(p.snapshot(), player, name, newLeader, false, List.of());
    }

    synchronized Optional<Snapshot> transfer(UUID leader, UUID to) {
        Party p = byMember.get(leader);
        // The target must be another current member of the caller's party.
        if (p == null || !p.leader.equals(leader) || !p.members.containsKey(to) || leader.equals(to))
            return Optional.empty();
        p.leader = to;
        return Optional.of(p.snapshot());
    }

    synchronized Optional<Snapshot> disbandById(long id) {
        Party p = byId.get(id);
        if (p == null) return Optional.empty();
        Snapshot s = p.snapshot();
        disband(p);
        return Optional.of(s);
    }

    synchronized Optional<Snapshot> disband(UUID leader) {
        Party p = byMember.get(leader);
        if (p == null || !p.leader.equals(leader)) return Optional.empty();
        Snapshot s = p.snapshot();
        disband(p);
        return Optional.of(s);
    }

    private void disband(Party p) {
        p.members.keySet().forEach(byMember::remove);
        // Catches any byMember entry still pointing at this party whose key is no longer in
        // members; the match is by identity.
        byMember.values().removeIf(x -> x == p);
        byId.remove(p.id);
        p.members.clear();
        p.invites.clear();
    }

    private void dropIfLonely(Party p) {
        if (p.members.size() <= 1 && p.invites.isEmpty()) disband(p);
    }

    // Activity

    synchronized Optional<Snapshot> away(UUID player, long now) {
        Party p = byMember.get(player);
        if (p == null) return Optional.empty();
        p.away.put(player, now);
        return Optional.of(p.snapshot());
    }

    synchronized Optional<Snapshot> back(UUID player) {
        Party p = byMember.get(player);
        // Empty when the player was not marked away.
        if (p == null || p.away.remove(player) == null) return Optional.empty();
        return Optional.of(p.snapshot());
    }

    // Reaping

    /** Expired invites, with names captured before they are forgotten. */
    synchronized List<Expired> expireInvites(long now) {
        List<Expired> out = new ArrayList<>();
        // Iterate over a copy because dropIfLonely can disband the party, which removes it from
        // byId during the loop.
        for (Party p : List.copyOf(byId.values())) {
            Iterator<Map.Entry<UUID, Long>> it = p.invites.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> e = it.next();
                if (e.getValue() > now) continue;
                it.remove();
                // Capture the leader's name before dropIfLonely runs, since disbanding clears
                // members and leaderName() would then return null.
                out.add(new Expired(p.leader, p.leaderName(), e.getKey(), p.invitedNames.remove(e.getKey())));
            }
            dropIfLonely(p);
        }
        return out;
    }

    /** Members away long enough to remove. */
    synchronized List<UUID> awayTooLong(long now, long graceMillis) {
        List<UUID> out = new ArrayList<>();
        for (Party p : byId.values())
            p.away.forEach((id, since) -> { if (now - since >= graceMillis) out.add(id); });
        return out;
    }
}
