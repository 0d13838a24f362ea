package tech.quavonex.core.hook;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.messaging.MessagingService;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.QueryOptions;

/**
 * Every way the panel reads or changes LuckPerms lives here.
 *
 * Calls into LuckPerms wait at most {@link #WAIT_SECONDS} via {@link #await}; writes
 * roll themselves back rather than saving an edit that locks the editor out.
 */
public final class LuckPermsAdmin {

    private LuckPermsAdmin() {
    }

    /**
     * A change the panel refused, worded for a player.
     */
    public static final class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }

    /**
     * Where an edit lands. Exactly one of the two fields is set.
     */
    public record Holder(String group, UUID user) {
        /**
         * Group names are lowercased so a Holder matches the stored name.
         */
        public static Holder ofGroup(String name) {
            return new Holder(name.toLowerCase(Locale.ROOT), null);
        }

        public static Holder ofUser(UUID uuid) {
            return new Holder(null, uuid);
        }

        public boolean isGroup() {
            return group != null;
        }

        public String label() {
            return isGroup() ? "group:" + group : "player:" + user;
        }
    }

    @FunctionalInterface
    private interface Edit {
        /**
         * Applies the change to the loaded holder and reports what it added and removed, which
         * transact uses to undo it.
         */
        Change apply(PermissionHolder holder);
    }

    /**
     * The nodes an edit added and removed, with a readable summary of it.
     */
    public record Change(Holder holder, List<Node> added, List<Node> removed, String summary) {
    }

    private static final Pattern GROUP_NAME = Pattern.compile("[a-z0-9_-]{1,36}");
    private static final long WAIT_SECONDS = 15;

    private static LuckPerms lp() {
        return LuckPermsProvider.get();
    }

    /**
     * A failure inside LuckPerms is reported with its cause; a timeout or an interrupt gets the
     * "try again" message. Every outcome other than a value becomes Refused.
     */
    private static <T> T await(CompletableFuture<T> future) {
        try {
            return future.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new Refused("LuckPerms could not do that: " + cause.getMessage());
        } catch (Exception e) {
            throw new Refused("LuckPerms did not answer in time. Try again.");
        }
    }

    /* =========================================================== read */

    public static List<Map<String, Object>> groups() {
        await(lp().getGroupManager().loadAllGroups());
        List<Group> all = new ArrayList<>(lp().getGroupManager().getLoadedGroups());
        // Heaviest first; a group with no weight sorts as 0, and ties go by name. Weights 100,
        // none and 10 list as 100, 10, none.
        all.sort(Comparator.<Group>comparingInt(g -> g.getWeight().orElse(0)).reversed()
                .thenComparing(Group::getName));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Group g : all) {
            out.add(summary(g));
        }
        return out;
    }

    private static Map<String, Object> summary(Group g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", g.getName());
        m.put("displayName", g.getDisplayName());
        // null rather than 0, so the panel can tell "no weight" from a weight of 0.
        m.put("weight", g.getWeight().isPresent() ? g.getWeight().getAsInt() : null);
        CachedMetaData meta = g.getCachedData().getMetaData(QueryOptions.nonContextual());
        m.put("prefix", meta.getPrefix());
        m.put("suffix", meta.getSuffix());
        List<String> parents = new ArrayList<>();
        int permissions = 0;
        for (Node n : g.getNodes()) {
            if (n instanceof InheritanceNode in) {
                parents.add(in.getGroupName());
            } else if (n.getType() == NodeType.PERMISSION || n.getType() == NodeType.REGEX_PERMISSION) {
                permissions++;
            }
        }
        m.put("parents", parents);
        m.put("permissions", permissions);
        return m;
    }

    /**
     * One group with every node it carries, the groups that inherit from it, and its
     * members. Members are found with a search for the group's inheritance node; the
     * listing stops once {@code memberLimit} rows are reached, while the count covers
     * everyone found.
     */
    public static Map<String, Object> group(String name, int memberLimit) {
        Group g = requireGroup(name);
        Map<String, Object> m = summary(g);
        m.put("nodes", nodes(g));
        List<String> children = new ArrayList<>();
        // Only groups already loaded are scanned.
        for (Group other : lp().getGroupManager().getLoadedGroups()) {
            for (Node n : other.getNodes()) {
                if (n instanceof InheritanceNode in && in.getGroupName().equalsIgnoreCase(g.getName())) {
                    children.add(other.getName());
                    break;
                }
            }
        }
        Collections.sort(children);
        m.put("children", children);
        // memberCount is the number of players found; a player holding the group in several scopes
        // gives several rows.
        Map<UUID, Collection<InheritanceNode>> found = await(
                lp().getUserManager().searchAll(NodeMatcher.key(InheritanceNode.builder(g.getName()).build())));
        List<Map<String, Object>> members = new ArrayList<>();
        for (Map.Entry<UUID, Collection<InheritanceNode>> e : found.entrySet()) {
            if (members.size() >= memberLimit) {
                break;
            }
            for (InheritanceNode in : e.getValue()) {
                Map<String, Object> row = json(in);
                row.put("uuid", e.getKey().toString());
                members.add(row);
            }
        }
        m.put("members", members);
        m.put("memberCount", found.size());
        return m;
    }

    /**
     * The whole stored record of one player, loaded from storage.
     */
    public static Map<String, Object> user(UUID uuid) {
        User u = await(lp().getUserManager().loadUser(uuid));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", uuid.toString());
        m.put("name", u.getUsername());
        m.put("primaryGroup", u.getPrimaryGroup());
        CachedMetaData meta = u.getCachedData().getMetaData();
        m.put("prefix", meta.getPrefix());
        List<String> inherited = new ArrayList<>();
        for (Group g : u.getInheritedGroups(QueryOptions.nonContextual())) {
            inherited.add(g.getName());
        }
        m.put("inherits", inherited);
        m.put("nodes", nodes(u));
        return m;
    }

    /**
     * Everyone holding the given permission: first through any non-default group that
     * grants it, heaviest group first, then anyone holding it directly, who is listed
     * with no rank. Each player appears once.
     */
    public static List<Map<String, Object>> staff(String permission) {
        await(lp().getGroupManager().loadAllGroups());
        List<Group> groups = new ArrayList<>();
        for (Group g : lp().getGroupManager().getLoadedGroups()) {
            // The default group is skipped because every player is in it.
            if (g.getName().equalsIgnoreCase("default")) {
                continue;
            }
            if (g.getCachedData().getPermissionData(QueryOptions.nonContextual())
                    .checkPermission(permission).asBoolean()) {
                groups.add(g);
            }
        }
        groups.sort(Comparator.<Group>comparingInt(g -> g.getWeight().orElse(0)).reversed()
                .thenComparing(Group::getName));
        Map<UUID, Map<String, Object>> out = new LinkedHashMap<>();
        for (Group g : groups) {
            Map<UUID, Collection<InheritanceNode>> found = await(
                    lp().getUserManager().searchAll(NodeMatcher.key(InheritanceNode.builder(g.getName()).build())));
            List<UUID> ids = new ArrayList<>(found.keySet());
            Collections.sort(ids);
            // Sorting gives a stable order within one group; a player already listed under a
            // heavier group keeps that row.
            for (UUID id : ids) {
                if (out.containsKey(id)) {
                    continue;
                }
                InheritanceNode held = null;
                // Negated and expired grants are passed over; if several qualify, the last one is
                // kept.
                for (InheritanceNode n : found.get(id)) {
                    if (n.getValue() && !n.hasExpired()) {
                        held = n;
                    }
                }
                if (held == null) {
                    continue; // only negated or expired grants of this group
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("uuid", id.toString());
                row.put("group", g.getName());
                // The display name when it is set and differs from the name; otherwise the name
                // with a capital first letter, so "mod" becomes "Mod".
                row.put("rank", g.getDisplayName() != null && !g.getDisplayName().isBlank()
                        && !g.getDisplayName().equals(g.getName()) ? g.getDisplayName()
                        : Character.toUpperCase(g.getName().charAt(0)) + g.getName().substring(1));
                row.put("weight", g.getWeight().orElse(0));
                row.put("only_on", held.getContexts().getAnyValue("server").orElse(null));
                row.put("expiry", held.hasExpiry() && held.getExpiry() != null
                        ? held.getExpiry().toEpochMilli() : null);
                out.put(id, row);
            }
        }
        // Players already listed through a group are skipped, so a direct grant never replaces a
        // group row.
        Map<UUID, Collection<Node>> direct = await(
                lp().getUserManager().searchAll(NodeMatcher.key(permission)));
        for (Map.Entry<UUID, Collection<Node>> e : direct.entrySet()) {
            if (out.containsKey(e.getKey())) {
                continue;
            }
            boolean held = false;
            for (Node n : e.getValue()) {
                if (n.getValue() && !n.hasExpired()) {
                    held = true;
                }
            }
            if (!held) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("uuid", e.getKey().toString());
            row.put("group", null);
            row.put("rank", "No rank");
            // -1 sets these rows apart from groups with no weight, which report 0.
            row.put("weight", -1);
            row.put("only_on", null);
            row.put("expiry", null);
            out.put(e.getKey(), row);
        }
        return new ArrayList<>(out.values());
    }

    /** The last known name for a UUID, or null if none arrives within five seconds. */
    public static String nameOf(UUID uuid) {
        try {
            // A shorter wait than await, and any failure gives null instead of Refused, so a
            // missing name never stops the caller.
            return lp().getUserManager().lookupUsername(uuid).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /** The UUID LuckPerms has on file for this name. */
    public static UUID lookup(String name) {
        return await(lp().getUserManager().lookupUniqueId(name));
    }

    /**
     * Every permission string carried by any loaded group, sorted.
     */
    public static Set<String> knownKeys() {
        Set<String> keys = new TreeSet<>();
        for (Group g : lp().getGroupManager().getLoadedGroups()) {
            for (Node n : g.getNodes()) {
                // Regex permissions are not included, and only groups already loaded are read.
                if (n.getType() == NodeType.PERMISSION) {
                    keys.add(n.getKey());
                }
            }
        }
        return keys;
    }

    /** Servers any group node is scoped to, sorted. */
    public static Set<String> knownServers() {
        Set<String> servers = new TreeSet<>();
        for (Group g : lp().getGroupManager().getLoadedGroups()) {
            for (Node n : g.getNodes()) {
                // Nodes of every type count, not only permissions.
                servers.addAll(n.getContexts().getValues("server"));
            }
        }
        return servers;
    }

    /* ---------------------------------------------------------- nodes */

    /**
     * Every node the holder has: inheritance first, then permissions, then the rest,
     * each part sorted by key.
     */
    private static List<Map<String, Object>> nodes(PermissionHolder holder) {
        List<Node> list = new ArrayList<>(holder.getNodes());
        list.sort(Comparator.<Node>comparingInt(LuckPermsAdmin::typeOrder)
                .thenComparing(Node::getKey));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Node n : list) {
            out.add(json(n));
        }
        return out;
    }

    private static int typeOrder(Node n) {
        if (n instanceof InheritanceNode) {
            return 0;
        }
        // 0 for inheritance, 1 for plain and regex permissions, 2 for everything else.
        return (n.getType() == NodeType.PERMISSION || n.getType() == NodeType.REGEX_PERMISSION) ? 1 : 2;
    }

    private static Map<String, Object> json(Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id(n));
        m.put("key", n.getKey());
        m.put("value", n.getValue());
        m.put("type", n.getType().name().toLowerCase(Locale.ROOT));
        ImmutableContextSet ctx = n.getContexts();
        // With several server values, any one of them is shown.
        m.put("server", ctx.getAnyValue("server").orElse(null));
        m.put("world", ctx.getAnyValue("world").orElse(null));
        StringJoiner other = new StringJoiner(", ");
        ctx.forEach(c -> {
            if (!c.getKey().equals("server") && !c.getKey().equals("world")) {
                other.add(c.getKey() + "=" + c.getValue());
            }
        });
        // null when the node has no context besides server and world.
        m.put("context", other.length() == 0 ? null : other.toString());
        m.put("expiry", n.hasExpiry() && n.getExpiry() != null ? n.getExpiry().toEpochMilli() : null);
        if (n instanceof InheritanceNode in) {
            m.put("group", in.getGroupName());
        }
        if (n instanceof PrefixNode p) {
            m.put("text", p.getMetaValue());
            m.put("priority", p.getPriority());
        }
        if (n instanceof SuffixNode s) {
            m.put("text", s.getMetaValue());
            m.put("priority", s.getPriority());
        }
        return m;
    }

    /**
     * A node has no identifier of its own. This one is a URL-safe Base64 of the
     * lowercased key and the sorted contexts, so a node keeps its id when only its
     * value or expiry changes.
     */
    private static String id(Node n) {
        List<String> ctx = new ArrayList<>();
        n.getContexts().forEach(c -> ctx.add(c.getKey() + "=" + c.getValue()));
        // Sorting makes the id independent of the order the contexts come in.
        Collections.sort(ctx);
        // Worked example: key "Essentials.Fly" with contexts world=nether and server=lobby gives
        // "essentials.fly\nserver=lobby;world=nether" before encoding. The value is left out, so
        // allowed and denied entries of one key and scope share an id; setNode and toggleNode rely
        // on that to replace rather than duplicate.
        String raw = n.getKey().toLowerCase(Locale.ROOT) + "\n"
                + String.join(";", ctx);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    private static Group requireGroup(String name) {
        // Tries the cached group first and loads every group from storage only on a miss.
        Group g = name == null ? null : lp().getGroupManager().getGroup(name.toLowerCase(Locale.ROOT));
        if (g == null) {
            await(lp().getGroupManager().loadAllGroups());
            g = name == null ? null : lp().getGroupManager().getGroup(name.toLowerCase(Locale.ROOT));
        }
        if (g == null) {
            throw new Refused("There is no group called \"" + name + "\"");
        }
        return g;
    }

    /* =========================================================== write */

    /*
     * Every write is one transaction:
     *
     *   1. load the target and REMEMBER which of the must-keep permissions the editor held;
     *   2. apply the edit;
     *   3. ask again — if anything they had is now denied, UNDO the change and refuse,
     *      leaving the record as it was;
     *   4. save.
     *
     * Checking after the edit also catches a permission lost indirectly, through an
     * inheritance chain.
     */

    private static final Object LOCK = new Object();

    /**
     * Runs the four steps above under one lock, so two panel writes cannot interleave between the
     * check and the save. An Edit may throw Refused before it changes anything; that propagates
     * and nothing is saved.
     */
    private static Change transact(Holder holder, UUID editor, List<String> mustKeep, Edit edit) {
        synchronized (LOCK) {
            User editorUser = null;
            if (editor != null) {
                editorUser = lp().getUserManager().getUser(editor);
                if (editorUser == null) {
                    editorUser = await(lp().getUserManager().loadUser(editor));
                }
            }
            PermissionHolder target;
            if (holder.isGroup()) {
                target = await(lp().getGroupManager().loadGroup(holder.group()))
                        .orElseThrow(() -> new Refused("There is no group called \"" + holder.group() + "\""));
            } else {
                // When players edit their own record, the edit lands on the same User object whose
                // permissions are checked again afterwards, so the recheck sees it.
                target = editorUser != null && holder.user().equals(editor)
                        ? editorUser
                        : await(lp().getUserManager().loadUser(holder.user()));
            }
            // Only permissions the editor held beforehand are guarded; one they never had cannot
            // be lost. With no editor, or an empty mustKeep, nothing is checked.
            List<String> had = new ArrayList<>();
            if (editorUser != null) {
                for (String perm : mustKeep) {
                    if (allowed(editorUser, perm)) {
                        had.add(perm);
                    }
                }
            }
            Change change = edit.apply(target);
            if (editorUser != null) {
                // Cached permission data would otherwise still give the answer from before the
                // edit; invalidating makes it be worked out again from the current nodes and
                // groups.
                editorUser.getCachedData().invalidate();
                for (String perm : had) {
                    if (allowed(editorUser, perm)) {
                        continue;
                    }
                    // This change would have locked them out. Put the record back
                    // exactly as we found it — everything added is removed, everything
                    // removed is re-added, nothing else is touched — then say so plainly.
                    undo(target, change, editorUser);
                    throw new Refused("That would take away your own access to this page, "
                            + "so it was not saved.");
                }
            }
            // Saving only after the check means a refused edit never reaches storage.
            try {
                if (target instanceof Group g) {
                    await(lp().getGroupManager().saveGroup(g));
                } else {
                    await(lp().getUserManager().saveUser((User) target));
                }
            } catch (Refused e) {
                // Not saved, so the loaded record goes back to how it was found.
                undo(target, change, editorUser);
                throw e;
            }
            return change;
        }
    }

    /** Takes an applied change back off the loaded record, and lets the editor's permissions be worked out again. */
    private static void undo(PermissionHolder target, Change change, User editorUser) {
        for (Node n : change.added()) {
            target.data().remove(n);
        }
        for (Node n : change.removed()) {
            target.data().add(n);
        }
        if (editorUser != null) {
            editorUser.getCachedData().invalidate();
        }
    }

    private static boolean allowed(User user, String permission) {
        return user.getCachedData().getPermissionData().checkPermission(permission).asBoolean();
    }

    /**
     * A new node carrying the same key, scope and expiry as {@code n} but the value
     * given.
     */
    private static Node fresh(Node n, boolean value) {
        NodeBuilder<?, ?> b = lp().getNodeBuilderRegistry().forKey(n.getKey())
                .value(value).context(n.getContexts());
        if (n.hasExpiry() && n.getExpiry() != null) {
            // getEpochSecond drops any fraction of a second from the expiry.
            b.expiry(n.getExpiry().getEpochSecond());
        }
        return b.build();
    }

    /** Remove every node with {@code nodeId}, returning what was taken. */
    private static List<Node> take(PermissionHolder h, String nodeId) {
        List<Node> taken = new ArrayList<>();
        for (Node existing : new ArrayList<>(h.getNodes())) {
            if (id(existing).equals(nodeId)) {
                h.data().remove(existing);
                taken.add(existing);
            }
        }
        return taken;
    }

    /**
     * Tell other servers about a change through the messaging service, if there is one.
     * A loaded user gets a user update; anything else gets a full update.
     */
    public static void push(Holder holder) {
        try {
            Optional<MessagingService> ms = lp().getMessagingService();
            if (ms.isEmpty()) {
                return;
            }
            // A group change can reach many players, so it gets a full update; so does a user not
            // loaded here, since pushUserUpdate needs the User.
            if (holder == null || holder.isGroup()) {
                ms.get().pushUpdate();
                return;
            }
            User u = lp().getUserManager().getUser(holder.user());
            if (u != null) {
                ms.get().pushUserUpdate(u);
            } else {
                ms.get().pushUpdate();
            }
        } catch (Throwable ignored) {
            // A failed publish is not a failed edit.
        }
    }

    /** A new group with no permissions of its own. */
    public static void createGroup(String name) {
        // Lowercased before matching, so "Admin" is accepted as "admin".
        String n = name.toLowerCase(Locale.ROOT);
        if (!GROUP_NAME.matcher(n).matches()) {
            throw new Refused("Group names use lowercase letters, numbers, - and _ "
                    + "(36 at most)");
        }
        synchronized (LOCK) {
            // Loading every group first catches a name that exists in storage but is not loaded
            // yet.
            await(lp().getGroupManager().loadAllGroups());
            if (lp().getGroupManager().getGroup(n) != null) {
                throw new Refused("There is already a group called \"" + n + "\"");
            }
            await(lp().getGroupManager().createAndLoadGroup(n));
        }
    }

    private static final String LOCKOUT =
            "That would take away your own access to this page, so it was not saved.";

    /**
     * Remove a group — but only one nothing depends on: not the default group, not a
     * group other groups inherit from, and not a group with members.
     */
    public static void deleteGroup(String name) {
        synchronized (LOCK) {
            Group g = requireGroup(name);
            if (g.getName().equalsIgnoreCase("default")) {
                throw new Refused("The default group can't be deleted: every player is in it");
            }
            // A member limit of 1 keeps the listing short, while memberCount still counts every
            // member.
            Map<String, Object> full = group(g.getName(), 1);
            List<String> children = (List<String>) full.get("children");
            if (!children.isEmpty()) {
                throw new Refused("Other groups inherit from this one ("
                        + String.join(", ", children) + "). Remove it from them first.");
            }
            int members = (Integer) full.get("memberCount");
            if (members > 0) {
                throw new Refused(members + " player" + (members == 1 ? " is" : "s are")
                        + " in this group. Remove them first.");
            }
            await(lp().getGroupManager().deleteGroup(g));
        }
    }

    /**
     * Add a node, optionally scoped to one server and optionally temporary.
     * Adding replaces any node with the same key and contexts, so "add the same
     * permission again" is a correction rather than a duplicate line.
     */
    public static Change setNode(Holder holder, UUID editor, List<String> mustKeep,
            String key, boolean value, String server, long durationMillis) {
        NodeBuilder<?, ?> builder;
        try {
            // forKey may throw on a key it cannot parse; that becomes a readable refusal.
            builder = lp().getNodeBuilderRegistry().forKey(key).value(value);
        } catch (RuntimeException e) {
            throw new Refused("LuckPerms does not accept that permission: " + e.getMessage());
        }
        if (server != null && !server.isEmpty()) {
            // Server names are stored lowercased, so the id of the new node matches however the
            // name was typed.
            builder.withContext("server", server.toLowerCase(Locale.ROOT));
        }
        // Zero or a negative duration means the node is permanent.
        if (durationMillis > 0) {
            builder.expiry(durationMillis, TimeUnit.MILLISECONDS);
        }
        Node node = builder.build();
        // forKey picks the node type from the key, so a group key such as group.admin builds an
        // inheritance node and is checked here.
        if (node instanceof InheritanceNode in) {
            // This also refuses inheriting from a group that does not exist.
            Group target = requireGroup(in.getGroupName());
            // Refuse an inheritance loop before it is saved.
            if (holder.isGroup() && inheritsFrom(target, holder.group())) {
                throw new Refused("\"" + target.getName() + "\" already inherits from \""
                        + holder.group() + "\", so that would loop");
            }
        }
        return transact(holder, editor, mustKeep, h -> {
            // Same permission AND same scope: re-granting is a correction, not a
            // second line.
            List<Node> removed = take(h, id(node));
            h.data().add(node);
            return new Change(holder, List.of(node), removed, describe(node));
        });
    }

    public static Change removeNode(Holder holder, UUID editor, List<String> mustKeep, String nodeId) {
        return transact(holder, editor, mustKeep, h -> {
            List<Node> removed = take(h, nodeId);
            if (removed.isEmpty()) {
                throw new Refused("That entry is already gone. Reload the page.");
            }
            // The summary names the first node taken; there is more than one only when several
            // nodes share the id.
            return new Change(holder, List.of(), removed, describe(removed.get(0)));
        });
    }

    /**
     * Allow a node that is denied, or deny one that is allowed, keeping its key,
     * contexts and expiry.
     */
    public static Change toggleNode(Holder holder, UUID editor, List<String> mustKeep, String nodeId) {
        return transact(holder, editor, mustKeep, h -> {
            List<Node> removed = take(h, nodeId);
            if (removed.isEmpty()) {
                throw new Refused("That entry is already gone. Reload the page.");
            }
            // fresh rebuilds from the key, so the flipped node keeps its type, scope and expiry.
            Node flipped = fresh(removed.get(0), !removed.get(0).getValue());
            h.data().add(flipped);
            return new Change(holder, List.of(flipped), removed, describe(flipped));
        });
    }

    /**
     * Fields of a group rather than of a node: its weight, the prefix and suffix it
     * shows, its display name. A null argument leaves that field alone, an empty one
     * clears it. Prefix and suffix get the new weight as priority, or the current
     * weight (100 if none) when no weight is given.
     */
    public static Change setDetails(String group, UUID editor, List<String> mustKeep,
            boolean setWeight, Integer weight, String prefix, String suffix, String displayName) {
        Holder holder = Holder.ofGroup(group);
        // The holder is a group, so transact loads h as a Group and the cast below holds.
        return transact(holder, editor, mustKeep, h -> {
            List<Node> added = new ArrayList<>();
            List<Node> removed = new ArrayList<>();
            // Worked example: weight null on a group with no weight gives priority 100; weight 50
            // gives priority 50 even when setWeight is false.
            int priority = weight != null ? weight :
                    ((Group) h).getWeight().orElse(100);
            // One of each it is, so a later save wins with no second line to clean up.
            // Prefix, suffix and display name nodes with a context are left alone.
            for (Node n : new ArrayList<>(h.getNodes())) {
                boolean global = n.getContexts().isEmpty();
                // setWeight with a null weight drops the weight node here and adds none below,
                // which clears it.
                boolean drop = (setWeight && n instanceof WeightNode)
                        || (prefix != null && n instanceof PrefixNode && global)
                        || (suffix != null && n instanceof SuffixNode && global)
                        || (displayName != null && n instanceof DisplayNameNode && global);
                if (drop) {
                    h.data().remove(n);
                    removed.add(n);
                }
            }
            List<Node> wanted = new ArrayList<>();
            if (setWeight && weight != null) {
                wanted.add(WeightNode.builder(weight).build());
            }
            // An empty string removes the old node above and adds nothing here, clearing the
            // field.
            if (prefix != null && !prefix.isEmpty()) {
                wanted.add(PrefixNode.builder(prefix, priority).build());
            }
            if (suffix != null && !suffix.isEmpty()) {
                wanted.add(SuffixNode.builder(suffix, priority).build());
            }
            if (displayName != null && !displayName.isEmpty()) {
                wanted.add(DisplayNameNode.builder(displayName).build());
            }
            for (Node n : wanted) {
                h.data().add(n);
                added.add(n);
            }
            StringJoiner what = new StringJoiner(", ");
            if (setWeight) {
                what.add("weight " + (weight == null ? "cleared" : weight));
            }
            if (prefix != null) {
                what.add("prefix " + (prefix.isEmpty() ? "cleared" : "\"" + prefix + "\""));
            }
            if (suffix != null) {
                what.add("suffix " + (suffix.isEmpty() ? "cleared" : "\"" + suffix + "\""));
            }
            if (displayName != null) {
                what.add("display name " + (displayName.isEmpty() ? "cleared" : "\"" + displayName + "\""));
            }
            return new Change(holder, added, removed, what.toString());
        });
    }

    /** True if {@code group} is {@code ancestor} or inherits from it. */
    private static boolean inheritsFrom(Group group, String ancestor) {
        // A group counts as inheriting from itself, so adding a group to itself is refused too.
        if (group.getName().equalsIgnoreCase(ancestor)) {
            return true;
        }
        for (Group g : group.getInheritedGroups(QueryOptions.nonContextual())) {
            if (g.getName().equalsIgnoreCase(ancestor)) {
                return true;
            }
        }
        return false;
    }

    private static String describe(Node n) {
        StringBuilder sb = new StringBuilder(n.getKey()).append(" = ").append(n.getValue());
        List<String> extra = new ArrayList<>();
        n.getContexts().forEach(c -> extra.add(c.getKey() + "=" + c.getValue()));
        if (n.hasExpiry() && n.getExpiry() != null) {
            extra.add("until " + n.getExpiry());
        }
        if (!extra.isEmpty()) {
            sb.append(" (").append(String.join(", ", extra)).append(')');
        }
        return sb.toString();
    }
}
