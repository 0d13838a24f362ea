// Stand-in of the LuckPerms plugin: the API entry point, user and group managers and registries (written from QuavonexCore's calls only).
package tech.quavonex.stub.luckperms;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.StandInRegister;
import net.luckperms.api.actionlog.ActionLogger;
import net.luckperms.api.actionlog.filter.ActionFilterFactory;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.messaging.MessagingService;
import net.luckperms.api.messenger.MessengerProvider;
import net.luckperms.api.metastacking.MetaStackFactory;
import net.luckperms.api.model.PlayerSaveResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.HeldNode;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import net.luckperms.api.node.types.DisplayNameNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.RegexPermissionNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.platform.Health;
import net.luckperms.api.platform.Platform;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.platform.PluginMetadata;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.luckperms.api.track.TrackManager;
import net.luckperms.api.util.Tristate;

import tech.quavonex.stub.luckperms.Holders.GroupImpl;
import tech.quavonex.stub.luckperms.Holders.Query;
import tech.quavonex.stub.luckperms.Holders.UserImpl;

import static tech.quavonex.stub.luckperms.Nodes.no;

/**
 * An in-memory LuckPerms: users and groups live in maps for as long as the JVM runs, saving is a
 * no-op and every future is already complete. The group "default" always exists and every user
 * inherits it. {@link #install()} makes it what {@code LuckPermsProvider.get()} returns.
 */
public final class StandInLuckPerms implements LuckPerms {
    private static volatile StandInLuckPerms installed;

    final Map<UUID, UserImpl> users = new ConcurrentHashMap<>();
    final Map<String, GroupImpl> groups = new ConcurrentHashMap<>();
    private final Users userManager = new Users();
    private final Groups groupManager = new Groups();
    private final Messaging messaging = new Messaging();

    private StandInLuckPerms() {
        groups.put("default", new GroupImpl(this, "default"));
    }

    /** Registers the stand-in as the LuckPerms provider, once; later calls return the same one. */
    public static synchronized StandInLuckPerms install() {
        if (installed == null) {
            installed = new StandInLuckPerms();
            StandInRegister.register(installed);
        }
        return installed;
    }

    /** Whether {@link #install()} has run: the host then reports the plugin "luckperms" as loaded. */
    public static boolean installed() {
        return installed != null;
    }

    /** A player joined: loads (or creates) the user and remembers the name, as the plugin does at login. */
    public static void join(UUID uuid, String name) {
        if (installed != null) installed.userManager.load(uuid, name);
    }

    /**
     * The player's permission as worked out from the nodes (no contexts), or null when the stand-in
     * is not installed or nothing decides it - the host then uses its own answer.
     */
    public static Boolean permission(UUID uuid, String permission) {
        if (installed == null) return null;
        Tristate t = installed.userManager.load(uuid, null).getCachedData().getPermissionData()
                .checkPermission(permission);
        return t == Tristate.UNDEFINED ? null : t.asBoolean();
    }

    /** How many update pushes (full, user) the messaging service was asked for. */
    public int[] pushes() {
        return new int[] {messaging.full.get(), messaging.user.get()};
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    /* ------------------------------------------------------------ LuckPerms */

    @Override public UserManager getUserManager() { return userManager; }
    @Override public GroupManager getGroupManager() { return groupManager; }
    /**
     * LuckPerms gives an empty Optional when no messaging service is configured. This stub always
     * offers one, and that one only counts pushes.
     */
    @Override public Optional<MessagingService> getMessagingService() { return Optional.of(messaging); }
    @Override public NodeBuilderRegistry getNodeBuilderRegistry() { return new Builders(); }
    @Override public QueryOptionsRegistry getQueryOptionsRegistry() { return new Queries(); }
    @Override public NodeMatcherFactory getNodeMatcherFactory() { return new Matchers(); }
    /**
     * LuckPerms reloads data from storage during an update task and completes the future when that
     * is done. Here nothing is reloaded, and the future is already complete.
     */
    @Override public CompletableFuture<Void> runUpdateTask() { return done(null); }

    /** Finds the player's UUID through a public no-argument getUniqueId() or getUUID(). */
    @Override public <T> PlayerAdapter<T> getPlayerAdapter(Class<T> type) {
        // LuckPerms accepts only the platform's player class and throws for any other class. This
        // adapter takes any object with a public no-argument getUniqueId() or getUUID() that
        // returns a UUID. It also gives an empty context set instead of the player's current
        // contexts.
        return new PlayerAdapter<>() {
            @Override public User getUser(T player) {
                for (String m : List.of("getUniqueId", "getUUID")) {
                    try {
                        return userManager.load((UUID) player.getClass().getMethod(m).invoke(player), null);
                    } catch (ReflectiveOperationException | ClassCastException ignored) {
                        // try the next name
                    }
                }
                throw new IllegalArgumentException("no UUID on " + type.getName());
            }
            @Override public ImmutableContextSet getContext(T player) { return Nodes.Contexts.EMPTY; }
            @Override public QueryOptions getQueryOptions(T player) { return Query.CONTEXTUAL; }
        };
    }

    @Override public String getServerName() { return no(); }
    @Override public TrackManager getTrackManager() { return no(); }
    @Override public Platform getPlatform() { return no(); }
    @Override public PluginMetadata getPluginMetadata() { return no(); }
    @Override public EventBus getEventBus() { return no(); }
    @Override public ActionLogger getActionLogger() { return no(); }
    @Override public ContextManager getContextManager() { return no(); }
    @Override public MetaStackFactory getMetaStackFactory() { return no(); }
    @Override public Health runHealthCheck() { return no(); }
    @Override public void registerMessengerProvider(MessengerProvider provider) { no(); }
    @Override public ActionFilterFactory getActionFilterFactory() { return no(); }

    /* ---------------------------------------------------------------- users */

    final class Users implements UserManager {
        UserImpl load(UUID uuid, String name) {
            UserImpl u = users.computeIfAbsent(uuid, id -> new UserImpl(StandInLuckPerms.this, id));
            if (name != null) u.username = name;
            return u;
        }

        @Override public CompletableFuture<User> loadUser(UUID uuid, String name) { return done(load(uuid, name)); }
        @Override public CompletableFuture<UUID> lookupUniqueId(String name) {
            User u = getUser(name);
            return done(u == null ? null : u.getUniqueId());
        }
        @Override public CompletableFuture<String> lookupUsername(UUID uuid) {
            User u = users.get(uuid);
            return done(u == null ? null : u.getUsername());
        }
        /**
         * LuckPerms writes the user to storage here. In this stub the map is the only store, so
         * nothing is written.
         */
        @Override public CompletableFuture<Void> saveUser(User user) { return done(null); }
        @Override public CompletableFuture<PlayerSaveResult> savePlayerData(UUID uuid, String name) { return no(); }
        @Override public CompletableFuture<Void> deletePlayerData(UUID uuid) {
            users.remove(uuid);
            return done(null);
        }
        @Override public CompletableFuture<Set<UUID>> getUniqueUsers() { return done(Set.copyOf(users.keySet())); }

        /** Every user holding a stored node the matcher accepts, with those nodes. */
        @Override public <T extends Node> CompletableFuture<Map<UUID, Collection<T>>> searchAll(NodeMatcher<? extends T> matcher) {
            Map<UUID, Collection<T>> out = new HashMap<>();
            users.forEach((id, u) -> {
                List<T> hit = Nodes.matching(u.data().toCollection(), matcher);
                if (!hit.isEmpty()) out.put(id, hit);
            });
            return done(out);
        }

        @Override public CompletableFuture<List<HeldNode<UUID>>> getWithPermission(String permission) { return no(); }
        @Override public User getUser(UUID uuid) { return users.get(uuid); }
        @Override public User getUser(String name) {
            return users.values().stream().filter(u -> name.equalsIgnoreCase(u.username)).findFirst().orElse(null);
        }
        @Override public Set<User> getLoadedUsers() { return Set.copyOf(users.values()); }
        @Override public boolean isLoaded(UUID uuid) { return users.containsKey(uuid); }
        /**
         * LuckPerms may unload a user whom the platform no longer holds. This stub keeps every
         * user until deletePlayerData removes it.
         */
        @Override public void cleanupUser(User user) {}
    }

    /* --------------------------------------------------------------- groups */

    final class Groups implements GroupManager {
        @Override public CompletableFuture<Group> createAndLoadGroup(String name) {
            return done(groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new GroupImpl(StandInLuckPerms.this, n)));
        }
        @Override public CompletableFuture<Optional<Group>> loadGroup(String name) { return done(Optional.ofNullable(getGroup(name))); }
        /**
         * As with saveUser, nothing is written, because the groups map is the only store.
         */
        @Override public CompletableFuture<Void> saveGroup(Group group) { return done(null); }
        @Override public CompletableFuture<Void> deleteGroup(Group group) {
            if (group.getName().equals("default")) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("the default group can't be deleted"));
            }
            groups.remove(group.getName());
            return done(null);
        }
        /**
         * LuckPerms reloads every group from storage here. In this stub every group already lives
         * in the map, so nothing happens.
         */
        @Override public CompletableFuture<Void> loadAllGroups() { return done(null); }

        @Override public <T extends Node> CompletableFuture<Map<String, Collection<T>>> searchAll(NodeMatcher<? extends T> matcher) {
            Map<String, Collection<T>> out = new HashMap<>();
            groups.forEach((name, g) -> {
                List<T> hit = Nodes.matching(g.data().toCollection(), matcher);
                if (!hit.isEmpty()) out.put(name, hit);
            });
            return done(out);
        }

        @Override public CompletableFuture<List<HeldNode<String>>> getWithPermission(String permission) { return no(); }
        @Override public Group getGroup(String name) { return groups.get(name.toLowerCase(Locale.ROOT)); }
        @Override public Set<Group> getLoadedGroups() { return Set.copyOf(groups.values()); }
        @Override public boolean isLoaded(String name) { return groups.containsKey(name.toLowerCase(Locale.ROOT)); }
    }

    /* ----------------------------------------------------------- registries */

    static final class Builders implements NodeBuilderRegistry {
        @Override public NodeBuilder<?, ?> forKey(String key) { return Nodes.forKey(key); }
        @Override public PermissionNode.Builder forPermission() { return new Nodes.PermB(); }
        @Override public InheritanceNode.Builder forInheritance() { return new Nodes.GroupB(); }
        @Override public PrefixNode.Builder forPrefix() { return new Nodes.PrefixB(); }
        @Override public SuffixNode.Builder forSuffix() { return new Nodes.SuffixB(); }
        @Override public WeightNode.Builder forWeight() { return new Nodes.WeightB(); }
        @Override public DisplayNameNode.Builder forDisplayName() { return new Nodes.NameB(); }
        @Override public RegexPermissionNode.Builder forRegexPermission() { return no(); }
        @Override public MetaNode.Builder forMeta() { return no(); }
    }

    static final class Matchers implements NodeMatcherFactory {
        @Override public NodeMatcher<Node> key(String key) { return new Nodes.KeyMatcher<>(key); }
        @Override public <T extends Node> NodeMatcher<T> key(T node) { return new Nodes.KeyMatcher<>(node.getKey()); }
        @Override public NodeMatcher<Node> keyStartsWith(String start) { return no(); }
        @Override public <T extends Node> NodeMatcher<T> equals(T node, NodeEqualityPredicate how) { return no(); }
        @Override public NodeMatcher<MetaNode> metaKey(String key) { return no(); }
        @Override public <T extends Node> NodeMatcher<T> type(NodeType<? extends T> type) { return no(); }
    }

    static final class Queries implements QueryOptionsRegistry {
        @Override public QueryOptions defaultContextualOptions() { return Query.CONTEXTUAL; }
        @Override public QueryOptions defaultNonContextualOptions() { return Query.NON_CONTEXTUAL; }
    }

    /** No other servers to tell: pushes are only counted. */
    static final class Messaging implements MessagingService {
        final AtomicInteger full = new AtomicInteger();
        final AtomicInteger user = new AtomicInteger();

        @Override public String getName() { return "stand-in"; }
        @Override public void pushUpdate() { full.incrementAndGet(); }
        @Override public void pushUserUpdate(User u) { user.incrementAndGet(); }
        @Override public void sendCustomMessage(String channel, String message) { no(); }
    }
}
