/*
 * Starts and owns the shared services of a Velocity proxy plugin. On proxy initialization it loads
 * config and messages, connects and migrates the database, starts chat guard and reasons,
 * registers and enables a fixed list of modules, and registers its commands. If config or messages
 * fail to load, startup stops early and nothing after that point is created. Modules and helpers
 * get this instance and reach shared state through its accessors. A concurrent set of staff-mode
 * player IDs drives visibility checks, visible counts and a Velocitab tab hook that is created
 * lazily and retried on a timer. Shutdown disables the modules, then stops chat guard, unregisters
 * the commands and closes the database.
 */
package tech.quavonex.core;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.command.CoreCommand;
import tech.quavonex.core.config.ConfigFile;
import tech.quavonex.core.content.SiteRules;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Migrator;
import tech.quavonex.core.hook.BackendTeams;
import tech.quavonex.core.hook.TabCountFix;
import tech.quavonex.core.hook.TabListRepair;
import tech.quavonex.core.hook.VelocitabHook;
import tech.quavonex.core.lang.Lang;
import tech.quavonex.core.module.ModuleManager;
import tech.quavonex.core.module.anticheat.AnticheatModule;
import tech.quavonex.core.module.chatlog.ChatLogModule;
import tech.quavonex.core.module.filter.ChatFilterModule;
import tech.quavonex.core.module.friends.FriendsModule;
import tech.quavonex.core.module.helpop.HelpopModule;
import tech.quavonex.core.module.info.InfoModule;
import tech.quavonex.core.module.maintenance.MaintenanceModule;
import tech.quavonex.core.module.messaging.MessagingModule;
import tech.quavonex.core.module.monitor.MonitorModule;
import tech.quavonex.core.module.nick.NickModule;
import tech.quavonex.core.module.party.PartyModule;
import tech.quavonex.core.module.playerdata.PlayerDataModule;
import tech.quavonex.core.module.punish.PunishmentsModule;
import tech.quavonex.core.module.quiet.QuietJoinsModule;
import tech.quavonex.core.module.reports.ReportsModule;
import tech.quavonex.core.module.staffchat.StaffChatModule;
import tech.quavonex.core.module.stafftools.StaffToolsModule;
import tech.quavonex.core.module.stats.StatsModule;
import tech.quavonex.core.module.switches.SwitchesModule;
import tech.quavonex.core.module.tasks.TasksModule;
import tech.quavonex.core.module.tickets.TicketsModule;
import tech.quavonex.core.module.vpn.VpnModule;
import tech.quavonex.core.module.watchlist.WatchlistModule;
import tech.quavonex.core.player.PlayerLookup;
import tech.quavonex.core.reason.Reasons;
import tech.quavonex.core.reason.ReasonsCommand;
import tech.quavonex.core.util.Bus;
import tech.quavonex.core.util.Times;
import tech.quavonex.core.web.WebPanelModule;

/**
 * All three dependencies are optional, so the code checks isLoaded at runtime before relying on
 * LuckPerms, SignedVelocity or Velocitab.
 */
@Plugin(id = "shottycore", name = "QuavonexCore", version = QuavonexCore.VERSION,
        description = "Staff toolkit for a Velocity network", url = "https://plugin-docs.example/",
        authors = {"Northwind Studio"},
        dependencies = {@Dependency(id = "luckperms", optional = true),
                @Dependency(id = "signedvelocity", optional = true),
                @Dependency(id = "velocitab", optional = true)})
public final class QuavonexCore {

    // This must be a compile-time constant because the annotation above reads it. The startup log
    // also prints it.
    public static final String VERSION = "0.23.0";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;

    private final tech.quavonex.core.config.ConfigFile config;
    private final Lang lang;
    private final ModuleManager modules;
    private final Bus bus = new Bus();
    private final PlayerLookup lookup;
    private final Reasons reasons;
    // Field initializers run before the constructor body, so SiteRules gets this while proxy,
    // logger and config are still unassigned. Any use of them inside its constructor would see
    // null.
    private final SiteRules siteRules = new SiteRules(this);
    /** Players hidden by staff mode. */
    private final Set<UUID> staffMode = ConcurrentHashMap.newKeySet();

    // Stays null when the database is turned off in config, when connecting or migrating fails, or
    // when startup stopped on a config error. Callers must check for null.
    private Database database;
    private AuditLog audit;
    private ChatGuard chatGuard;
    // Set only by a successful migration; it stays 0 when there is no database.
    private int schemaVersion;
    private boolean luckPerms;
    // Kept so that shutdown can unregister exactly what was registered. A null value means the
    // command was never registered.
    private CommandMeta coreCommand;
    private CommandMeta reasonsCommand;

    /** Permission to see players hidden by staff mode. */
    public static final String SEE_STAFF_MODE = "shottycore.staffmode.see";

    // These fields are read and written only inside the synchronized velocitab(). velocitabTried
    // turns true after the single registration attempt.
    private VelocitabHook velocitab;
    private BackendTeams backendTeams;
    private TabListRepair tabRepair;
    private TabCountFix tabCount;
    private boolean velocitabTried;

    // Only builds the holder objects. Config and messages are read later in onInit. Lang gets a
    // method reference, so it reads the network name from the current config each time.
    @Inject
    public QuavonexCore(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDir;
        this.config = new tech.quavonex.core.config.ConfigFile(dataDir, "config.yml");
        this.lang = new Lang(dataDir);
        lang.network(this::networkName);
        this.modules = new ModuleManager(this);
        this.lookup = new PlayerLookup(this);
        this.reasons = new Reasons(this);
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // Read once at startup; reload does not refresh it.
        luckPerms = proxy.getPluginManager().isLoaded("luckperms");
        if (!proxy.getPluginManager().isLoaded("signedvelocity")) {
            logger.warn("SignedVelocity is not installed - blocked chat and commands can kick 1.19.1+ players on servers without the QuavonexCore companion.");
        }

        // On failure this returns before the database, modules and commands are created. That is
        // why onShutdown checks each field for null.
        try {
            config.load();
            lang.load();
        } catch (Exception e) {
            logger.error("Could not read config.yml or messages.yml - QuavonexCore is not starting", e);
            return;
        }
        Times.zone(config.string("time-zone", "UTC"));

        // The database must be tried before AuditLog is built, because AuditLog receives the field
        // as it stands, possibly null.
        connectDatabase();
        audit = new AuditLog(database);
        chatGuard = new ChatGuard(this);
        chatGuard.enable();
        reasons.reload();

        // Modules are registered in this order and only enabled together at the end, after every
        // one is registered.
        modules.register(new StaffChatModule(this));
        modules.register(new PlayerDataModule(this));
        modules.register(new ChatLogModule(this));
        modules.register(new ReportsModule(this));
        modules.register(new HelpopModule(this));
        modules.register(new TicketsModule(this));
        modules.register(new WatchlistModule(this));
        modules.register(new PunishmentsModule(this));
        modules.register(new ChatFilterModule(this));
        modules.register(new StaffToolsModule(this));
        modules.register(new MaintenanceModule(this));
        modules.register(new VpnModule(this));
        modules.register(new MessagingModule(this));
        modules.register(new InfoModule(this));
        modules.register(new QuietJoinsModule(this));
        modules.register(new MonitorModule(this));
        modules.register(new FriendsModule(this));
        modules.register(new PartyModule(this));
        modules.register(new StatsModule(this));
        modules.register(new SwitchesModule(this));
        modules.register(new NickModule(this));
        modules.register(new TasksModule(this));
        modules.register(new AnticheatModule(this));
        modules.register(new WebPanelModule(this));
        modules.enableAll();

        coreCommand = proxy.getCommandManager().metaBuilder("shottycore").aliases("sco").plugin(this).build();
        proxy.getCommandManager().register(coreCommand, new CoreCommand(this));

        // Without a database the reasons command is never registered, so reasonsCommand stays
        // null.
        if (database != null) {
            reasonsCommand = proxy.getCommandManager().metaBuilder("reasons").plugin(this).build();
            proxy.getCommandManager().register(reasonsCommand, new ReasonsCommand(this).build());
        }

        // For example, a schema version of 3 logs "schema v3"; a null database logs "not
        // connected".
        logger.info("QuavonexCore {} ready - database: {}, modules: {}", VERSION,
                database == null ? "not connected" : "schema v" + schemaVersion, modules.states());

        // Velocitab may finish starting after us; retry the hook every two
        // seconds, up to 15 times.
        hookVelocitabSoon(15);

        // Backend team handling for the configured game-team servers.
        backendTeams = BackendTeams.register(this, proxy, logger,
                config.stringList("tab.game-team-servers"));
    }

    // Keeps the pool only if a connection was obtained and every migration ran. On any exception
    // it closes the pool and leaves database null.
    private void connectDatabase() {
        if (!config.bool("database.enabled", true)) {
            logger.warn("Database is turned off in config.yml - only modules that need no storage will run.");
            return;
        }
        Database db = null;
        try {
            db = new Database(new Database.Settings(
                    config.string("database.host", "127.0.0.1"),
                    config.integer("database.port", 3306),
                    config.string("database.name", "shottycore"),
                    config.string("database.user", "shottycore"),
                    config.string("database.password", ""),
                    config.integer("database.pool-size", 6)), logger);
            // Try-with-resources hands the migration connection back before the pool is published.
            try (Connection c = db.connection()) {
                schemaVersion = new Migrator(logger).migrate(c);
            }
            // Assigned only after migrate returns, so other code never sees an unmigrated
            // database.
            database = db;
        } catch (Exception e) {
            logger.error("Could not connect to the database - storage modules are off until it is fixed and the proxy restarts", e);
            // db is still null when the Database constructor itself threw.
            if (db != null) db.close();
        }
    }

    /**
     * Reload config, messages, time zone, reasons and modules. The database
     * connection is not re-created.
     */
    public void reload() throws Exception {
        // If this or lang.load throws, the exception reaches the caller and the modules keep
        // running with their old settings. Chat guard, commands and the game-team server list are
        // not touched by reload.
        config.load();
        lang.load();
        Times.zone(config.string("time-zone", "UTC"));
        reasons.reload();
        // Disabling and then enabling lets each module pick up the newly loaded config.
        modules.disableAll();
        modules.enableAll();
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Modules go first, while chat guard, commands and the database are still available to
        // them.
        modules.disableAll();
        if (chatGuard != null) chatGuard.disable();
        if (coreCommand != null) proxy.getCommandManager().unregister(coreCommand);
        if (reasonsCommand != null) proxy.getCommandManager().unregister(reasonsCommand);
        if (database != null) database.close();
    }

    /**
     * Send an already-rendered message to every online player holding
     * {@code permission}, plus the console.
     *
     * @return number of players notified
     */
    public int notifyStaff(String permission, Component line) {
        // The console always gets the line but is not counted. For example, if two of five online
        // players hold the permission, the method returns 2.
        int count = 0;
        for (Player pl : proxy.getAllPlayers()) {
            if (pl.hasPermission(permission)) {
                pl.sendMessage(line);
                count++;
            }
        }
        proxy.getConsoleCommandSource().sendMessage(line);
        return count;
    }

    public boolean isHidden(Player target) {
        // Hidden state is only membership of the shared staffMode set, keyed by UUID.
        return staffMode.contains(target.getUniqueId());
    }

    /**
     * Whether the viewer may see the target: always if the target is not hidden
     * or is the viewer, otherwise only with {@link #SEE_STAFF_MODE}.
     */
    public boolean canSee(CommandSource viewer, Player target) {
        if (!isHidden(target)) return true;
        if (viewer instanceof Player p && p.getUniqueId().equals(target.getUniqueId())) return true;
        return viewer.hasPermission(SEE_STAFF_MODE);
    }

    /** Online player count as the viewer sees it, leaving out hidden players they cannot see. */
    public int visibleCount(CommandSource viewer) {
        // Only counts hidden players who are online and that this viewer cannot see. For example,
        // with 10 online, 3 in staff mode and the viewer being one of them without the see
        // permission, 2 are subtracted and the result is 8.
        int hidden = 0;
        for (UUID id : staffMode) {
            Player target = proxy.getPlayer(id).orElse(null);
            if (target != null && !canSee(viewer, target)) hidden++;
        }
        // The floor of 0 keeps the result from going negative if the player count and the set
        // briefly disagree.
        return Math.max(0, proxy.getPlayerCount() - hidden);
    }

    /** Online players currently hidden by staff mode. */
    public List<Player> hiddenPlayers() {
        List<Player> out = new ArrayList<>();
        // Offline IDs in the set are skipped. A new list is built on each call.
        for (UUID id : staffMode) proxy.getPlayer(id).ifPresent(out::add);
        return out;
    }

    /**
     * Update a player's vanish state in Velocitab. No-op without the Velocitab
     * hook.
     */
    public void tabVanish(Player player, boolean vanish) {
        VelocitabHook hook = velocitab();
        if (hook != null) hook.update(player, vanish);
    }

    /**
     * The Velocitab hook, registered on the first call that finds Velocitab
     * loaded and ready. Null until then, or if registration failed.
     */
    private synchronized VelocitabHook velocitab() {
        if (velocitab == null && !velocitabTried) {
            // If Velocitab is not yet loaded or ready, velocitabTried stays false, so a later call
            // can try again.
            if (proxy.getPluginManager().isLoaded("velocitab") && VelocitabHook.ready()) {
                velocitab = VelocitabHook.register(this, proxy, logger, new VelocitabHook.Visibility() {
                    // Velocitab passes player names. An unknown or visible target counts as seen;
                    // a hidden target needs an online viewer who passes canSee.
                    @Override public boolean canSee(String viewer, String target) {
                        Player t = proxy.getPlayer(target).orElse(null);
                        if (t == null || !isHidden(t)) return true;
                        Player v = proxy.getPlayer(viewer).orElse(null);
                        return v != null && QuavonexCore.this.canSee(v, t);
                    }
                    @Override public boolean isVanished(String name) {
                        // A name with no online player counts as not vanished.
                        return proxy.getPlayer(name).map(QuavonexCore.this::isHidden).orElse(false);
                    }
                }, this::visibleCount);
                // Set even when register returned null, so a failed registration is never
                // repeated.
                velocitabTried = true; // one attempt only
                // Tab-list repair is set up after the attempt whether or not it worked. The count
                // fix is set up only when the hook exists.
                if (tabRepair == null) tabRepair = TabListRepair.register(this, proxy, logger);
                if (velocitab != null && tabCount == null)
                    tabCount = TabCountFix.register(this, proxy, logger, this::visibleCount);
            }
        }
        return velocitab;
    }

    /**
     * While Velocitab is loaded and not yet hooked, try the hook again every
     * two seconds, up to {@code attemptsLeft} times.
     */
    private void hookVelocitabSoon(int attemptsLeft) {
        // Each scheduled task makes one attempt through velocitab() and schedules the next only if
        // it is still unhooked and untried. Starting from 15, attempts run at 2, 4, and so on up
        // to 30 seconds.
        if (!proxy.getPluginManager().isLoaded("velocitab")) return;
        proxy.getScheduler().buildTask(this, () -> {
            if (velocitab() == null && !velocitabTried && attemptsLeft > 1) {
                hookVelocitabSoon(attemptsLeft - 1);
            }
        }).delay(2, TimeUnit.SECONDS).schedule();
    }

    public ProxyServer proxy() { return proxy; }
    public Logger logger() { return logger; }
    public Path dataDir() { return dataDir; }
    public ConfigFile config() { return config; }
    /** The configured network name, trimmed. Never blank - a blank or unset key falls back to "My Network". */
    public String networkName() {
        // Surrounding whitespace is removed, so "  Acme  " becomes "Acme". A value of only spaces
        // becomes empty and falls back to the default.
        String n = config.string("network-name", "My Network").strip();
        return n.isEmpty() ? "My Network" : n;
    }
    /** Display name for the staff channel: the network name plus " Staff" (e.g. "Acme Staff"). */
    public String staffName() { return networkName() + " Staff"; }
    public Lang lang() { return lang; }
    public ModuleManager modules() { return modules; }
    public Database database() { return database; }
    public AuditLog audit() { return audit; }
    public ChatGuard chatGuard() { return chatGuard; }
    public Bus bus() { return bus; }
    public PlayerLookup lookup() { return lookup; }
    public Reasons reasons() { return reasons; }
    public SiteRules siteRules() { return siteRules; }
    // Returns the live concurrent set, not a copy. Adding or removing IDs directly changes what
    // isHidden, canSee, visibleCount and the Velocitab hook report.
    public Set<UUID> staffMode() { return staffMode; }
    // 0 when no database is connected.
    public int schemaVersion() { return schemaVersion; }
    public boolean hasLuckPerms() { return luckPerms; }
}
