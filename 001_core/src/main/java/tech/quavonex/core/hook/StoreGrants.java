package tech.quavonex.core.hook;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.TemporaryNodeMergeStrategy;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

/**
 * Gives (and takes back) groups and permission nodes on a player straight
 * through LuckPerms' API.
 *
 * <p>A group is only given if it already exists; a missing one stops the
 * order rather than being created.
 */
public final class StoreGrants {

    private StoreGrants() {}

    /** LuckPerms did not give us an answer, so nothing was decided for certain. */
    public static final class Failed extends RuntimeException {
        public Failed(String message) { super(message); }
    }

    private static LuckPerms lp() {
        return LuckPermsProvider.get();
    }

    private static <T> T await(CompletableFuture<T> f) {
        try {
            // The 15-second bound turns a hung LuckPerms call into Failed instead of blocking the
            // caller. Interruption and failed futures become Failed too.
            return f.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new Failed("LuckPerms did not answer: " + e.getMessage());
        }
    }

    /** Whether the group exists. */
    public static boolean groupExists(String group) {
        // loadGroup asks storage rather than only the groups already loaded.
        return await(lp().getGroupManager().loadGroup(group)).isPresent();
    }

    private static Node node(boolean group, String name, Instant until) {
        if (group) {
            InheritanceNode.Builder b = InheritanceNode.builder(name);
            if (until != null) b.expiry(until);
            return b.build();
        }
        PermissionNode.Builder b =
                PermissionNode.builder(name);
        if (until != null) b.expiry(until);
        return b.build();
    }

    /**
     * Every matching node the player holds outright - not inside any context.
     * Nodes set inside a context are neither counted, reported nor taken back.
     */
    private static List<Node> held(User user, boolean group, String name) {
        // Membership of a group is stored as a node keyed "group.<name>", so that key is matched,
        // ignoring case.
        String key = group ? "group." + name : name;
        List<Node> out = new ArrayList<>();
        for (Node n : user.getNodes())
            if (n.getKey().equalsIgnoreCase(key) && n.getValue() && n.getContexts().isEmpty()) out.add(n);
        return out;
    }

    /**
     * Gives the node, stacking the days onto anything already held: buying
     * twice extends rather than replaces. LuckPerms does the merge.
     *
     * @return what exactly happened
     */
    public static String grant(UUID uuid, String player, boolean group, String name, int days) {
        if (group && !groupExists(name)) {
            throw new Failed("There is no LuckPerms group called \"" + name
                    + "\". Make it on the Permissions page, then deliver again.");
        }
        User user = await(lp().getUserManager().loadUser(uuid, player));
        String what = (group ? "group " : "permission ") + name;
        if (days <= 0) {
            // Zero or less days means for good. A permanent node already held is left alone; only
            // a missing one is added.
            boolean forGood = held(user, group, name).stream().anyMatch(n -> !n.hasExpiry());
            if (!forGood) user.data().add(node(group, name, null));
            save(user);
            return forGood ? what + ": already had it for good" : what + ": given for good";
        }
        // A permanent node already covers any number of days, so nothing is added or saved here.
        if (held(user, group, name).stream().anyMatch(n -> !n.hasExpiry())) {
            return what + ": already had it for good, so the " + days + " days change nothing";
        }
        // 30 days is 30 * 86400 = 2,592,000 seconds. The long literal keeps this from overflowing
        // int beyond 24,855 days. With the merge strategy, a node with 10 days left becomes one
        // with 40.
        user.data().add(node(group, name, Instant.now().plusSeconds(days * 86400L)),
                TemporaryNodeMergeStrategy.ADD_NEW_DURATION_TO_EXISTING);
        save(user);
        // The expiry is read back after saving so the message shows the merged result.
        Instant until = held(user, group, name).stream().filter(Node::hasExpiry)
                .map(Node::getExpiry).max(Instant::compareTo).orElse(null);
        return what + ": " + days + " days, until " + until;
    }

    /**
     * Takes it back - partly. The given days are cut from the latest timed
     * node, which is removed if nothing is left of it.
     *
     * @param days zero or less takes back the node held for good
     */
    public static String revoke(UUID uuid, String player, boolean group, String name, int days) {
        User user = await(lp().getUserManager().loadUser(uuid, player));
        String what = (group ? "group " : "permission ") + name;
        List<Node> nodes = held(user, group, name);
        if (days <= 0) {
            boolean any = false;
            for (Node n : nodes)
                if (!n.hasExpiry()) { user.data().remove(n); any = true; }
            save(user);
            return any ? what + ": taken back" : what + ": was already gone";
        }
        // Only the timed node expiring last is cut; any others stay as they are.
        Node timed = nodes.stream().filter(Node::hasExpiry)
                .max((a, b) -> a.getExpiry().compareTo(b.getExpiry())).orElse(null);
        if (timed == null) return what + ": no days left to take back";
        // With 40 days left, taking back 30 leaves 10. Taking back 50 puts the expiry in the past,
        // so the node is removed and not added again.
        Instant until = timed.getExpiry().minusSeconds(days * 86400L);
        user.data().remove(timed);
        if (until.isAfter(Instant.now())) user.data().add(node(group, name, until));
        save(user);
        return until.isAfter(Instant.now())
                ? what + ": " + days + " days taken back, now until " + until
                : what + ": taken back";
    }

    private static void save(User user) {
        // The push only happens after the save completes. A failed save throws Failed, so nothing
        // is pushed.
        await(lp().getUserManager().saveUser(user));
        LuckPermsAdmin.push(LuckPermsAdmin.Holder.ofUser(user.getUniqueId()));
    }
}
