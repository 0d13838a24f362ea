// Stand-in of the LuckPerms plugin: users, groups, their node maps and the data worked out from them (written from QuavonexCore's calls only).
package tech.quavonex.stub.luckperms;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.metastacking.MetaStackDefinition;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.DataType;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.data.TemporaryNodeMergeStrategy;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.Flag;
import net.luckperms.api.query.OptionKey;
import net.luckperms.api.query.QueryMode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;

import static tech.quavonex.stub.luckperms.Nodes.no;

/**
 * Everything here is worked out from the stored nodes on every call, so "cached" data is never
 * stale and invalidating it does nothing. Rules: expired nodes never count; a contextual query
 * (the holder's own) counts only nodes whose contexts it satisfies - it has none, so only nodes
 * without contexts - while a non-contextual query counts nodes of any context. A holder's own
 * nodes come first, then those of the groups it inherits (transitively; every user also inherits
 * "default"), heaviest group first; the first node for a key decides it.
 */
final class Holders {
    private Holders() {}

    /** Query options: contextual (with no contexts) or non-contextual. */
    record Query(boolean contextual) implements QueryOptions {
        /**
         * CONTEXTUAL never carries contexts, whereas LuckPerms fills a player's contextual query
         * options with their current contexts, such as the world they are in.
         */
        static final Query CONTEXTUAL = new Query(true);
        static final Query NON_CONTEXTUAL = new Query(false);

        @Override public QueryMode mode() { return contextual ? QueryMode.CONTEXTUAL : QueryMode.NON_CONTEXTUAL; }
        @Override public ImmutableContextSet context() { return Nodes.Contexts.EMPTY; }
        /**
         * flag, flags, satisfies and toBuilder throw UnsupportedOperationException here, while
         * LuckPerms' query options answer them.
         */
        @Override public boolean flag(Flag flag) { return no(); }
        @Override public Set<Flag> flags() { return no(); }
        @Override public <O> Optional<O> option(OptionKey<O> key) { return Optional.empty(); }
        @Override public Map<OptionKey<?>, Object> options() { return Map.of(); }
        @Override public boolean satisfies(ContextSet set, ContextSatisfyMode mode) { return no(); }
        @Override public Builder toBuilder() { return no(); }
    }

    static boolean applies(Node n, QueryOptions q) {
        return !n.hasExpired() && (q.mode() == QueryMode.NON_CONTEXTUAL
                || Nodes.Contexts.of(n.getContexts()).satisfiedBy(q.context()));
    }

    record Res<T, N extends Node>(T result, N node) implements Result<T, N> {}

    /* ---------------------------------------------------------- holders */

    abstract static class Holder implements PermissionHolder {
        final StandInLuckPerms lp;
        final Store data = new Store();
        final Store transientData = new Store();

        Holder(StandInLuckPerms lp) { this.lp = lp; }

        /** Names of the groups this holder inherits directly under {@code q}. */
        List<String> parents(QueryOptions q) {
            List<String> out = new ArrayList<>();
            for (Node n : getNodes()) {
                if (n instanceof InheritanceNode in && n.getValue() && applies(n, q)) out.add(in.getGroupName());
            }
            return out;
        }

        /** Every group inherited, directly or not, heaviest first; never the holder itself. */
        List<Group> groups(QueryOptions q) {
            Set<Group> seen = new LinkedHashSet<>();
            List<Holder> todo = new ArrayList<>(List.of(this));
            while (!todo.isEmpty()) {
                for (String name : todo.remove(0).parents(q)) {
                    GroupImpl g = lp.groups.get(name.toLowerCase(Locale.ROOT));
                    if (g != null && g != this && seen.add(g)) todo.add(g);
                }
            }
            List<Group> out = new ArrayList<>(seen);
            out.sort(Comparator.comparingInt((Group g) -> g.getWeight().orElse(0)).reversed());
            return out;
        }

        /** The holder's own nodes that count under {@code q}, then those of every inherited group. */
        List<Node> resolved(QueryOptions q) {
            List<Node> out = new ArrayList<>();
            for (Node n : getNodes()) if (applies(n, q)) out.add(n);
            for (Group g : groups(q)) for (Node n : g.getNodes()) if (applies(n, q)) out.add(n);
            return out;
        }

        /**
         * getIdentifier, getDistinctNodes and resolveDistinctInheritedNodes throw
         * UnsupportedOperationException here, where LuckPerms returns the holder's identifier and
         * its sorted node sets.
         */
        @Override public Identifier getIdentifier() { return no(); }
        @Override public QueryOptions getQueryOptions() { return Query.CONTEXTUAL; }
        @Override public CachedDataManager getCachedData() { return new Cached(this); }
        @Override public NodeMap getData(DataType type) { return type == DataType.TRANSIENT ? transientData : data; }
        @Override public NodeMap data() { return data; }
        @Override public NodeMap transientData() { return transientData; }
        @Override public SortedSet<Node> getDistinctNodes() { return no(); }
        @Override public Collection<Node> resolveInheritedNodes(QueryOptions q) { return resolved(q); }
        @Override public SortedSet<Node> resolveDistinctInheritedNodes(QueryOptions q) { return no(); }
        @Override public Collection<Group> getInheritedGroups(QueryOptions q) { return groups(q); }
        @Override public void auditTemporaryNodes() { data.toCollection(); transientData.toCollection(); }
    }

    static final class UserImpl extends Holder implements User {
        final UUID uuid;
        volatile String username;

        UserImpl(StandInLuckPerms lp, UUID uuid) {
            super(lp);
            this.uuid = uuid;
            data.add(Nodes.forKey("group.default").build());
        }

        @Override List<String> parents(QueryOptions q) {
            List<String> out = super.parents(q);
            // Every user inherits default here even without a group.default node; LuckPerms
            // inherits only the groups a user holds and adds default only to a user left with no
            // group node.
            if (!out.contains("default")) out.add("default");
            return out;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getUsername() { return username; }
        @Override public String getFriendlyName() { return username != null ? username : uuid.toString(); }

        /** The heaviest existing group held directly and without contexts, else "default". */
        @Override public String getPrimaryGroup() {
            return super.parents(Query.CONTEXTUAL).stream().map(lp.groups::get).filter(g -> g != null)
                    .min(Comparator.<GroupImpl>comparingInt(g -> g.getWeight().orElse(0)).reversed().thenComparing(GroupImpl::getName))
                    .map(GroupImpl::getName).orElse("default");
        }

        /**
         * Throws UnsupportedOperationException, whereas LuckPerms stores the given group as the
         * user's primary group.
         */
        @Override public DataMutateResult setPrimaryGroup(String group) { return no(); }
    }

    static final class GroupImpl extends Holder implements Group {
        final String name;

        GroupImpl(StandInLuckPerms lp, String name) {
            super(lp);
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public String getFriendlyName() { return getDisplayName() != null ? getDisplayName() : name; }
        @Override public String getDisplayName() { return getDisplayName(Query.CONTEXTUAL); }

        /** The group's own display name node, or null when it has none. */
        @Override public String getDisplayName(QueryOptions q) {
            for (Node n : getNodes()) {
                if (n instanceof DisplayNameNode d && n.getValue() && applies(n, q)) return d.getDisplayName();
            }
            return null;
        }

        /** The largest of the group's own weight nodes, or empty. */
        @Override public OptionalInt getWeight() {
            return getNodes().stream().filter(n -> n instanceof WeightNode && n.getValue() && applies(n, Query.CONTEXTUAL))
                    .mapToInt(n -> ((WeightNode) n).getWeight()).max();
        }
    }

    /* --------------------------------------------------------- node map */

    record Merged(DataMutateResult result, Node node) implements DataMutateResult.WithMergedNode {
        @Override public DataMutateResult getResult() { return result; }
        @Override public Node getMergedNode() { return node; }
    }

    /** A holder's nodes; expired ones are dropped whenever the map is read. */
    static final class Store implements NodeMap {
        private final List<Node> nodes = new CopyOnWriteArrayList<>();

        @Override public Collection<Node> toCollection() {
            nodes.removeIf(Node::hasExpired);
            return List.copyOf(nodes);
        }

        @Override public synchronized DataMutateResult add(Node n) {
            if (nodes.contains(n)) return DataMutateResult.FAIL_ALREADY_HAS;
            nodes.add(n);
            return DataMutateResult.SUCCESS;
        }

        /** Merges a timed node into a live timed node of the same key, value and contexts. */
        @Override public synchronized DataMutateResult.WithMergedNode add(Node n, TemporaryNodeMergeStrategy how) {
            Node old = !n.hasExpiry() || how == TemporaryNodeMergeStrategy.NONE ? null : toCollection().stream()
                    .filter(o -> o.hasExpiry() && o.getKey().equalsIgnoreCase(n.getKey())
                            && o.getValue() == n.getValue() && o.getContexts().equals(n.getContexts()))
                    .findFirst().orElse(null);
            if (old == null) return new Merged(add(n), n);
            Instant until = how == TemporaryNodeMergeStrategy.ADD_NEW_DURATION_TO_EXISTING
                    ? old.getExpiry().plus(Duration.between(Instant.now(), n.getExpiry())).truncatedTo(ChronoUnit.SECONDS)
                    : (n.getExpiry().isAfter(old.getExpiry()) ? n.getExpiry() : old.getExpiry());
            NodeBuilder<?, ?> b = n.toBuilder();
            b.expiry(until);
            Node merged = b.build();
            nodes.remove(old);
            nodes.add(merged);
            return new Merged(DataMutateResult.SUCCESS, merged);
        }

        @Override public synchronized DataMutateResult remove(Node n) {
            return nodes.remove(n) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        @Override public void clear() { nodes.clear(); }
        @Override public void clear(Predicate<? super Node> test) { nodes.removeIf(test); }
        /**
         * Clearing by context, toMap and contains throw UnsupportedOperationException here;
         * LuckPerms' node maps support them.
         */
        @Override public void clear(ContextSet contexts) { no(); }
        @Override public void clear(ContextSet contexts, Predicate<? super Node> test) { no(); }
        @Override public Map<ImmutableContextSet, Collection<Node>> toMap() { return no(); }
        @Override public Tristate contains(Node n, NodeEqualityPredicate how) { return no(); }
    }

    /* ------------------------------------------------------ cached data */

    record Cached(Holder holder) implements CachedDataManager {
        /**
         * permissionData and metaData throw UnsupportedOperationException, whereas LuckPerms
         * returns containers that hold cached data per query.
         */
        @Override public Container<CachedPermissionData> permissionData() { return no(); }
        @Override public Container<CachedMetaData> metaData() { return no(); }
        @Override public CachedPermissionData getPermissionData(QueryOptions q) { return new Perms(holder, q); }
        @Override public CachedMetaData getMetaData(QueryOptions q) { return new Meta(holder, q); }
        @Override public CachedPermissionData getPermissionData() { return getPermissionData(holder.getQueryOptions()); }
        @Override public CachedMetaData getMetaData() { return getMetaData(holder.getQueryOptions()); }
        @Override public void invalidate() {}
        @Override public void invalidatePermissionCalculators() {}
    }

    record Perms(Holder holder, QueryOptions q) implements CachedPermissionData {
        /** Lower-cased key to the node that decides it. */
        private Map<String, Node> decided() {
            Map<String, Node> map = new LinkedHashMap<>();
            for (Node n : holder.resolved(q)) map.putIfAbsent(n.getKey().toLowerCase(Locale.ROOT), n);
            return map;
        }

        /** The exact key first, then "a.b.*", "a.*" and "*" for "a.b.c". */
        @Override public Result<Tristate, Node> queryPermission(String permission) {
            Map<String, Node> map = decided();
            String p = permission.toLowerCase(Locale.ROOT);
            List<String> tries = new ArrayList<>(List.of(p));
            for (int i = p.lastIndexOf('.'); i > 0; i = p.lastIndexOf('.', i - 1)) tries.add(p.substring(0, i) + ".*");
            tries.add("*");
            for (String key : tries) {
                Node n = map.get(key);
                if (n != null) return new Res<>(Tristate.of(n.getValue()), n);
            }
            return new Res<>(Tristate.UNDEFINED, null);
        }

        @Override public Map<String, Boolean> getPermissionMap() {
            Map<String, Boolean> out = new LinkedHashMap<>();
            decided().forEach((k, n) -> out.put(k, n.getValue()));
            return out;
        }

        @Override public void invalidateCache() {}
        @Override public QueryOptions getQueryOptions() { return q; }
    }

    record Meta(Holder holder, QueryOptions q) implements CachedMetaData {
        /** The granted chat meta node of the given kind with the highest priority; the first one wins a tie. */
        private <N extends ChatMetaNode<?, ?>> Result<String, N> best(Class<N> kind) {
            N best = null;
            for (Node n : holder.resolved(q)) {
                if (kind.isInstance(n) && n.getValue() && (best == null || kind.cast(n).getPriority() > best.getPriority())) best = kind.cast(n);
            }
            return new Res<>(best == null ? null : best.getMetaValue(), best);
        }

        @Override public Result<String, PrefixNode> queryPrefix() { return best(PrefixNode.class); }
        @Override public Result<String, SuffixNode> querySuffix() { return best(SuffixNode.class); }

        @Override public Result<Integer, WeightNode> queryWeight() {
            WeightNode best = null;
            for (Node n : holder.resolved(q)) {
                if (n instanceof WeightNode w && n.getValue() && (best == null || w.getWeight() > best.getWeight())) best = w;
            }
            return new Res<>(best == null ? null : best.getWeight(), best);
        }

        @Override public String getPrimaryGroup() { return holder instanceof User u ? u.getPrimaryGroup() : null; }
        /**
         * queryMetaValue, getMeta, getPrefixes, getSuffixes and both stack definitions throw
         * UnsupportedOperationException here, unlike LuckPerms, which answers them from the
         * holder's meta, prefix and suffix nodes.
         */
        @Override public Result<String, MetaNode> queryMetaValue(String key) { return no(); }
        @Override public Map<String, List<String>> getMeta() { return no(); }
        @Override public SortedMap<Integer, String> getPrefixes() { return no(); }
        @Override public SortedMap<Integer, String> getSuffixes() { return no(); }
        @Override public MetaStackDefinition getPrefixStackDefinition() { return no(); }
        @Override public MetaStackDefinition getSuffixStackDefinition() { return no(); }
        @Override public QueryOptions getQueryOptions() { return q; }
    }
}
