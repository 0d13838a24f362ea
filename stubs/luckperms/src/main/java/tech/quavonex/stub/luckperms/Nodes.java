// Stand-in of the LuckPerms plugin: nodes, their builders, contexts and key matchers (written from QuavonexCore's calls only).
package tech.quavonex.stub.luckperms;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.luckperms.api.context.Context;
import net.luckperms.api.context.ContextSatisfyMode;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.context.MutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.ChatMetaType;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.ScopedNode;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.metadata.NodeMetadataKey;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;

/**
 * Nodes are immutable values: a key, a value, an optional expiry (whole seconds) and a set of
 * contexts. The key carries the kind: "group.NAME", "prefix.PRIORITY.TEXT", "suffix.PRIORITY.TEXT",
 * "weight.N", "displayname.TEXT"; anything else is a plain permission.
 */
final class Nodes {
    private Nodes() {}

    /**
     * Every member that calls this throws UnsupportedOperationException, where LuckPerms returns a
     * value or carries out the action.
     */
    static <T> T no() {
        throw new UnsupportedOperationException("not part of the LuckPerms stand-in");
    }

    /** The builder for a key, chosen by the key's kind. */
    static NodeBuilder<?, ?> forKey(String key) {
        if (key == null || key.isBlank()) throw new IllegalArgumentException("empty key");
        String[] p = key.split("\\.", 3);
        String kind = p[0].toLowerCase(Locale.ROOT);
        if (p.length >= 2 && kind.equals("group")) return new GroupB().group(key.substring(6));
        if (p.length >= 2 && kind.equals("displayname")) return new NameB().displayName(key.substring(12));
        if (p.length == 2 && kind.equals("weight") && isInt(p[1])) return new WeightB().weight(Integer.parseInt(p[1]));
        if (p.length == 3 && isInt(p[1]) && kind.equals("prefix")) return new PrefixB().prefix(p[2]).priority(Integer.parseInt(p[1]));
        if (p.length == 3 && isInt(p[1]) && kind.equals("suffix")) return new SuffixB().suffix(p[2]).priority(Integer.parseInt(p[1]));
        // A key such as meta.KEY.VALUE falls through to a plain permission here, whereas LuckPerms
        // builds a meta node for it.
        return new PermB().permission(key);
    }

    private static boolean isInt(String s) {
        return s.matches("-?\\d{1,9}");
    }

    /* ------------------------------------------------------------ contexts */

    record Ctx(String key, String value) implements Context {
        @Override public String getKey() { return key; }
        @Override public String getValue() { return value; }
    }

    /** An immutable set of key=value contexts; one key may hold several values. */
    static final class Contexts implements ImmutableContextSet {
        static final Contexts EMPTY = new Contexts(new TreeMap<>());
        private final Map<String, Set<String>> map;

        private Contexts(TreeMap<String, Set<String>> map) {
            this.map = Collections.unmodifiableMap(map);
        }

        static Contexts of(ContextSet set) {
            if (set instanceof Contexts c) return c;
            Contexts out = EMPTY;
            for (Context c : set) out = out.with(c.getKey(), c.getValue());
            return out;
        }

        Contexts with(String key, String value) {
            TreeMap<String, Set<String>> m = new TreeMap<>();
            map.forEach((k, v) -> m.put(k, new TreeSet<>(v)));
            m.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new TreeSet<>()).add(value);
            m.replaceAll((k, v) -> Collections.unmodifiableSet(v));
            return new Contexts(m);
        }

        /** Whether every key of these contexts has one of its values in {@code given}. */
        boolean satisfiedBy(ContextSet given) {
            for (Map.Entry<String, Set<String>> e : map.entrySet()) {
                if (e.getValue().stream().noneMatch(v -> given.contains(e.getKey(), v))) return false;
            }
            return true;
        }

        @Override public boolean isImmutable() { return true; }
        @Override public ImmutableContextSet immutableCopy() { return this; }
        /**
         * mutableCopy, toFlattenedMap and isSatisfiedBy throw UnsupportedOperationException here;
         * satisfiedBy, which needs one value per key, is the only satisfaction test that works.
         */
        @Override public MutableContextSet mutableCopy() { return no(); }
        @Override public Set<Context> toSet() {
            Set<Context> out = new LinkedHashSet<>();
            map.forEach((k, vs) -> vs.forEach(v -> out.add(new Ctx(k, v))));
            return out;
        }
        @Override public Map<String, Set<String>> toMap() { return map; }
        @Override public Map<String, String> toFlattenedMap() { return no(); }
        @Override public Iterator<Context> iterator() { return toSet().iterator(); }
        @Override public boolean containsKey(String key) { return map.containsKey(key.toLowerCase(Locale.ROOT)); }
        @Override public Set<String> getValues(String key) {
            return map.getOrDefault(key.toLowerCase(Locale.ROOT), Set.of());
        }
        @Override public boolean contains(String key, String value) { return getValues(key).contains(value); }
        @Override public boolean isSatisfiedBy(ContextSet other, ContextSatisfyMode mode) { return no(); }
        @Override public boolean isEmpty() { return map.isEmpty(); }
        @Override public int size() { return toSet().size(); }
        @Override public boolean equals(Object o) { return o instanceof Contexts c && c.map.equals(map); }
        @Override public int hashCode() { return map.hashCode(); }
        @Override public String toString() { return map.toString(); }
    }

    /* ---------------------------------------------------------------- nodes */

    abstract static class Base<N extends ScopedNode<N, B>, B extends NodeBuilder<N, B>> implements ScopedNode<N, B> {
        final String key;
        final boolean value;
        final Instant expiry;
        final Contexts contexts;

        Base(String key, Build<N, B> b) {
            this.key = key;
            this.value = b.value;
            this.expiry = b.expiry;
            this.contexts = b.contexts;
        }

        @Override public String getKey() { return key; }
        @Override public boolean getValue() { return value; }
        /**
         * Throws here, whereas LuckPerms expands shorthand written in the key.
         */
        @Override public Collection<String> resolveShorthand() { return no(); }
        @Override public boolean hasExpiry() { return expiry != null; }
        @Override public Instant getExpiry() { return expiry; }
        @Override public boolean hasExpired() { return expiry != null && !expiry.isAfter(Instant.now()); }
        @Override public Duration getExpiryDuration() {
            return expiry == null ? null : Duration.between(Instant.now(), expiry);
        }
        @Override public ImmutableContextSet getContexts() { return contexts; }
        /**
         * Always empty, since withMetadata throws; LuckPerms nodes can carry metadata.
         */
        @Override public <T> Optional<T> getMetadata(NodeMetadataKey<T> key) { return Optional.empty(); }
        /**
         * Throws here, whereas LuckPerms compares the two nodes by the given predicate.
         */
        @Override public boolean equals(Node other, NodeEqualityPredicate predicate) { return no(); }

        @SuppressWarnings("unchecked")
        @Override public B toBuilder() {
            NodeBuilder<?, ?> b = forKey(key).value(value).context(contexts);
            if (expiry != null) b.expiry(expiry);
            return (B) b;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Base<?, ?> n && n.getClass() == getClass() && n.key.equals(key)
                    && n.value == value && Objects.equals(n.expiry, expiry) && n.contexts.equals(contexts);
        }
        @Override public int hashCode() { return Objects.hash(key, value, expiry, contexts); }
        @Override public String toString() {
            return key + "=" + value + (contexts.isEmpty() ? "" : " " + contexts) + (expiry == null ? "" : " until " + expiry);
        }
    }

    static final class Perm extends Base<PermissionNode, PermissionNode.Builder> implements PermissionNode {
        Perm(String key, PermB b) { super(key, b); }
        @Override public String getPermission() { return key; }
        @Override public boolean isWildcard() { return key.equals("*") || key.endsWith(".*"); }
        @Override public OptionalInt getWildcardLevel() { return no(); }
    }

    static final class Inherit extends Base<InheritanceNode, InheritanceNode.Builder> implements InheritanceNode {
        final String group;
        Inherit(String group, GroupB b) { super("group." + group, b); this.group = group; }
        @Override public String getGroupName() { return group; }
    }

    static final class Prefix extends Base<PrefixNode, PrefixNode.Builder> implements PrefixNode {
        final int priority;
        final String text;
        Prefix(int priority, String text, PrefixB b) { super("prefix." + priority + "." + text, b); this.priority = priority; this.text = text; }
        @Override public int getPriority() { return priority; }
        @Override public String getMetaValue() { return text; }
        @Override public ChatMetaType getMetaType() { return ChatMetaType.PREFIX; }
    }

    static final class Suffix extends Base<SuffixNode, SuffixNode.Builder> implements SuffixNode {
        final int priority;
        final String text;
        Suffix(int priority, String text, SuffixB b) { super("suffix." + priority + "." + text, b); this.priority = priority; this.text = text; }
        @Override public int getPriority() { return priority; }
        @Override public String getMetaValue() { return text; }
        @Override public ChatMetaType getMetaType() { return ChatMetaType.SUFFIX; }
    }

    static final class Weight extends Base<WeightNode, WeightNode.Builder> implements WeightNode {
        final int weight;
        Weight(int weight, WeightB b) { super("weight." + weight, b); this.weight = weight; }
        @Override public int getWeight() { return weight; }
    }

    static final class Name extends Base<DisplayNameNode, DisplayNameNode.Builder> implements DisplayNameNode {
        final String name;
        Name(String name, NameB b) { super("displayname." + name, b); this.name = name; }
        @Override public String getDisplayName() { return name; }
    }

    /* ------------------------------------------------------------- builders */

    abstract static class Build<N extends ScopedNode<N, B>, B extends NodeBuilder<N, B>> implements NodeBuilder<N, B> {
        boolean value = true;
        Instant expiry;
        Contexts contexts = Contexts.EMPTY;

        @SuppressWarnings("unchecked")
        B self() { return (B) this; }

        static <T> T need(T t, String what) {
            if (t == null) throw new IllegalStateException("no " + what + " given");
            return t;
        }

        @Override public B value(boolean v) { value = v; return self(); }
        @Override public B negated(boolean n) { value = !n; return self(); }
        @Override public B expiry(long epochSeconds) { expiry = epochSeconds <= 0 ? null : Instant.ofEpochSecond(epochSeconds); return self(); }
        @Override public B expiry(TemporalAccessor at) { expiry = at == null ? null : Instant.from(at).truncatedTo(ChronoUnit.SECONDS); return self(); }
        @Override public B expiry(TemporalAmount d) { expiry = d == null ? null : Instant.now().plus(d).truncatedTo(ChronoUnit.SECONDS); return self(); }
        @Override public B clearExpiry() { expiry = null; return self(); }
        @Override public B context(ContextSet set) { contexts = Contexts.of(set); return self(); }
        @Override public B withContext(String key, String value) { contexts = contexts.with(key, value); return self(); }
        @Override public B withContext(ContextSet set) {
            for (Context c : set) contexts = contexts.with(c.getKey(), c.getValue());
            return self();
        }
        /**
         * Throws UnsupportedOperationException, whereas LuckPerms attaches the metadata to the
         * node being built.
         */
        @Override public <T> B withMetadata(NodeMetadataKey<T> key, T value) { return no(); }
    }

    static final class PermB extends Build<PermissionNode, PermissionNode.Builder> implements PermissionNode.Builder {
        String permission;
        @Override public PermissionNode.Builder permission(String p) { permission = p; return this; }
        @Override public PermissionNode build() { return new Perm(need(permission, "permission"), this); }
    }

    static final class GroupB extends Build<InheritanceNode, InheritanceNode.Builder> implements InheritanceNode.Builder {
        String group;
        @Override public InheritanceNode.Builder group(String g) { group = g.toLowerCase(Locale.ROOT); return this; }
        @Override public InheritanceNode.Builder group(Group g) { return group(g.getName()); }
        @Override public InheritanceNode build() { return new Inherit(need(group, "group"), this); }
    }

    static final class PrefixB extends Build<PrefixNode, PrefixNode.Builder> implements PrefixNode.Builder {
        String text;
        Integer priority;
        @Override public PrefixNode.Builder prefix(String s) { text = s; return this; }
        @Override public PrefixNode.Builder priority(int p) { priority = p; return this; }
        @Override public PrefixNode build() { return new Prefix(need(priority, "priority"), need(text, "prefix"), this); }
    }

    static final class SuffixB extends Build<SuffixNode, SuffixNode.Builder> implements SuffixNode.Builder {
        String text;
        Integer priority;
        @Override public SuffixNode.Builder suffix(String s) { text = s; return this; }
        @Override public SuffixNode.Builder priority(int p) { priority = p; return this; }
        @Override public SuffixNode build() { return new Suffix(need(priority, "priority"), need(text, "suffix"), this); }
    }

    static final class WeightB extends Build<WeightNode, WeightNode.Builder> implements WeightNode.Builder {
        Integer weight;
        @Override public WeightNode.Builder weight(int w) { weight = w; return this; }
        @Override public WeightNode build() { return new Weight(need(weight, "weight"), this); }
    }

    static final class NameB extends Build<DisplayNameNode, DisplayNameNode.Builder> implements DisplayNameNode.Builder {
        String name;
        @Override public DisplayNameNode.Builder displayName(String n) { name = n; return this; }
        @Override public DisplayNameNode build() { return new Name(need(name, "display name"), this); }
    }

    /* ------------------------------------------------------------- matchers */

    /** Matches nodes whose key equals the given one, ignoring case. */
    record KeyMatcher<T extends Node>(String key) implements NodeMatcher<T> {
        @Override public boolean test(Node n) { return n.getKey().equalsIgnoreCase(key); }
    }

    /** The nodes of {@code all} the matcher accepts. */
    @SuppressWarnings("unchecked")
    static <T extends Node> List<T> matching(Collection<Node> all, NodeMatcher<? extends T> matcher) {
        List<T> out = new ArrayList<>();
        for (Node n : all) if (matcher.test(n)) out.add((T) n);
        return out;
    }
}
