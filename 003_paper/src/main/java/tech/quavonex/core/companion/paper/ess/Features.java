/*
 * Turns the plugin's config switches into registered server commands and event handlers for money,
 * homes, teleport requests, spawn, AFK, staff tools, crop and door protection, and kits. enable()
 * runs once: it opens the data store only when a feature that keeps data is on, builds the ledger,
 * imports EssentialsX data, starts each switch through start(), and registers this listener. Every
 * command goes through command(), which wraps a Run in a Command that refuses while its group is
 * in offNow, checks the permission, and turns a thrown Usage into the usage line. The panel later
 * calls apply(), which starts switches or adds them to offNow, because a registered command cannot
 * be removed. The started and offNow sets, the requests map and the AFK maps are the state that
 * commands and event handlers share.
 */
package tech.quavonex.core.companion.paper.ess;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The server-side features: money, homes, teleport requests, spawn, AFK, the staff toolbox,
 * protection and kits - each behind its own switch in the config or the panel.
 *
 * <p>Server commands register through the server's command map. When another plugin already
 * has a name, the command stays reachable as /shottycore:&lt;name&gt;, and the console says so.
 */
public final class Features implements Listener {

    /**
     * MiniMessage markup put in front of most TEXT defaults, and also substituted by text() for
     * the <core> tag in wording the config supplies.
     */
    private static final String PREFIX =
            "<dark_gray>[</dark_gray><gradient:#ff5555:#ffaa00><bold>Quavonex</bold></gradient><dark_gray>]</dark_gray> ";

    /** Every message this plugin sends, and its default text. */
    private static final Map<String, String> TEXT = Map.ofEntries(
            Map.entry("error", PREFIX + "<red>Something went wrong. The details are in the server console.</red>"),
            Map.entry("switched-off", PREFIX + "<red>That is switched off on this server.</red>"),
            Map.entry("kit-owned-refund", PREFIX + "<gray>You already have the <white><kit></white>, so your <white><price></white> is back in your balance.</gray>"),
            Map.entry("kit-shop-wrong", PREFIX + "<red>The shop could not sell that kit.</red> <gray>Nothing was taken from you. Try <white>/kits</white>, and please tell staff.</gray>"),
            Map.entry("kit-shop-bought", PREFIX + "<green>The <white><kit></white> is yours.</green> <gray>Take it with <white>/kit <id></white>.</gray>"),
            Map.entry("players-only", PREFIX + "<red>Only players can use this command.</red>"),
            Map.entry("usage", PREFIX + "<gray>Usage: <white><usage></white></gray>"),
            Map.entry("not-online", PREFIX + "<red><white><player></white> isn't online.</red>"),
            Map.entry("no-account", PREFIX + "<red>No player called <white><player></white> has played here.</red>"),
            Map.entry("bal-self", PREFIX + "<gray>Balance: <green><amount></green></gray>"),
            Map.entry("bal-other", PREFIX + "<white><player></white><gray>'s balance: <green><amount></green></gray>"),
            Map.entry("pay-sent", PREFIX + "<gray>You paid <green><amount></green> to <white><player></white>. Balance: <green><balance></green></gray>"),
            Map.entry("pay-received", PREFIX + "<white><player></white> <gray>paid you <green><amount></green>.</gray>"),
            Map.entry("pay-self", PREFIX + "<red>You can't pay yourself.</red>"),
            Map.entry("bad-amount", PREFIX + "<red>That is not an amount of money.</red> <gray>For example: <white>25</white> or <white>12.50</white>.</gray>"),
            Map.entry("not-enough", PREFIX + "<red>You only have <white><balance></white>.</red>"),
            Map.entry("too-much", PREFIX + "<red>That would take <white><player></white> past the largest balance allowed.</red>"),
            Map.entry("baltop-header", PREFIX + "<gold>Richest players</gold> <gray>(page <page> of <pages>)</gray>"),
            Map.entry("baltop-line", " <gray><rank>.</gray> <white><player></white> <green><amount></green>"),
            Map.entry("eco-done", PREFIX + "<gray><white><player></white>'s balance is now <green><balance></green>.</gray>"),
            Map.entry("eco-not-enough", PREFIX + "<red><white><player></white> only has <white><balance></white>.</red>"),

            Map.entry("home-set", PREFIX + "<green>Home <white><name></white> set.</green>"),
            Map.entry("home-limit", PREFIX + "<red>You can have <white><limit></white> home(s).</red> <gray>Delete one with <white>/delhome</white>, or set one of these again: <white><homes></white>.</gray>"),
            Map.entry("home-bad-name", PREFIX + "<red>A home's name is up to 16 letters, digits, _ or -.</red>"),
            Map.entry("home-none", PREFIX + "<gray>You have no homes. Set one with <white>/sethome</white>.</gray>"),
            Map.entry("home-unknown", PREFIX + "<red>You have no home called <white><name></white>.</red> <gray>Your homes: <white><homes></white></gray>"),
            Map.entry("home-list", PREFIX + "<gray>Your homes (<count> of <limit>): <white><homes></white></gray>"),
            Map.entry("home-world", PREFIX + "<red>The world that home is in isn't loaded.</red>"),
            Map.entry("home-deleted", PREFIX + "<gray>Home <white><name></white> deleted.</gray>"),

            Map.entry("tpa-sent", PREFIX + "<green>Request sent to <white><player></white>.</green> <gray>It lasts <seconds> seconds.</gray>"),
            Map.entry("tpa-received", PREFIX + "<yellow><white><player></white> wants to teleport to you.</yellow> <click:run_command:'/tpaccept'><hover:show_text:'Accept'><green>[Accept]</green></hover></click> <click:run_command:'/tpdeny'><hover:show_text:'Deny'><red>[Deny]</red></hover></click>"),
            Map.entry("tpa-self", PREFIX + "<red>You can't teleport to yourself.</red>"),
            Map.entry("tpa-none", PREFIX + "<red>Nobody has asked to teleport to you.</red>"),
            Map.entry("tpa-accepted", PREFIX + "<green><white><player></white> accepted. Teleporting.</green>"),
            Map.entry("tpa-accepted-self", PREFIX + "<gray><white><player></white> is teleporting to you.</gray>"),
            Map.entry("tpa-denied", PREFIX + "<red><white><player></white> said no.</red>"),
            Map.entry("tpa-denied-self", PREFIX + "<gray>Request from <white><player></white> denied.</gray>"),

            Map.entry("spawn-set", PREFIX + "<green>Spawn set here.</green>"),
            Map.entry("afk-on", "<gray>* <white><player></white> is now AFK</gray>"),
            Map.entry("afk-off", "<gray>* <white><player></white> is no longer AFK</gray>"),
            Map.entry("fly-on", PREFIX + "<green>Flight on for <white><player></white>.</green>"),
            Map.entry("fly-off", PREFIX + "<gray>Flight off for <white><player></white>.</gray>"),
            Map.entry("healed", PREFIX + "<green>Healed <white><player></white>.</green>"),
            Map.entry("cleared", PREFIX + "<green>Your inventory is empty now</green> <gray>(<count> items removed).</gray>"),
            Map.entry("cleared-other", PREFIX + "<green>Emptied <white><player></white>'s inventory</green> <gray>(<count> items removed).</gray>"),
            Map.entry("cleared-by", PREFIX + "<yellow>Your inventory was emptied by <white><player></white>.</yellow>"),
            Map.entry("clear-others", PREFIX + "<red>You can only empty your own inventory.</red>"),
            Map.entry("fed", PREFIX + "<green>Fed <white><player></white>.</green>"),
            Map.entry("gamemode", PREFIX + "<gray><white><player></white> is now in <white><mode></white> mode.</gray>"),
            Map.entry("teleported", PREFIX + "<gray>Teleported <white><player></white> to <white><target></white>.</gray>"),
            Map.entry("nick-set", PREFIX + "<gray>Your nickname is now <white><nick></white>.</gray>"),
            Map.entry("nick-set-other", PREFIX + "<gray><white><player></white>'s nickname is now <white><nick></white>.</gray>"),
            Map.entry("nick-off", PREFIX + "<gray>Nickname removed for <white><player></white>.</gray>"),
            Map.entry("nick-bad", PREFIX + "<red>A nickname is <min> to <max> letters, digits or _.</red>"),
            Map.entry("nick-taken", PREFIX + "<red>That is somebody else's name or nickname.</red>"),
            Map.entry("nick-blocked", PREFIX + "<red>That nickname isn't allowed.</red>"),
            Map.entry("realname", PREFIX + "<white><nick></white> <gray>is</gray> <white><player></white><gray>.</gray>"),
            Map.entry("realname-none", PREFIX + "<gray>Nobody online has the nickname <white><nick></white>.</gray>"),

            Map.entry("kit-unknown", PREFIX + "<red>There is no kit called <white><kit></white>.</red> <gray>See them all with <white>/kits</white>.</gray>"),
            Map.entry("kit-claimed", PREFIX + "<green>You took the <white><kit></white>.</green> <gray><next></gray>"),
            Map.entry("kit-wait", PREFIX + "<red>The <white><kit></white> is ready again in <white><time></white>.</red>"),
            Map.entry("kit-locked", PREFIX + "<red>The <white><kit></white> has to be bought first: <white><price></white>.</red> <gray>Use <white>/kit buy <id></white>.</gray>"),
            Map.entry("kit-space", PREFIX + "<red>You need <white><slots></white> empty inventory slots for that kit.</red>"),
            Map.entry("kit-bought", PREFIX + "<green>You bought the <white><kit></white> for <white><price></white>.</green> <gray>Take it with <white>/kit <id></white>.</gray>"),
            Map.entry("kit-owned", PREFIX + "<gray>You already have the <white><kit></white>.</gray>"),
            Map.entry("kit-free", PREFIX + "<gray>The <white><kit></white> is free. Take it with <white>/kit <id></white>.</gray>"),
            Map.entry("kit-confirm", PREFIX + "<yellow>Click again within 10 seconds to buy the <white><kit></white> for <white><price></white>.</yellow>"),
            Map.entry("kit-list", PREFIX + "<gray>Kits: <white><kits></white></gray>"),
            Map.entry("kit-admin", PREFIX + "<gray>Done: <white><what></white>.</gray>"));

    /**
     * A bad command. Thrown by the parsers so every one of them answers with the same usage
     * line.
     */
    static final class Usage extends RuntimeException {
    }

    /** Runs one server command once its permission, switch, and usage have been allowed. */
    interface Run {
        /**
         * An implementation may throw Usage, usually through need(), to get the command's usage
         * line. Any other RuntimeException is logged and answered with the "error" message by the
         * Command that command() builds around it.
         */
        void run(CommandSender sender, String[] words);
    }

    /** A teleport request waiting for its target to answer. */
    private record Request(UUID from, long expires) {
    }

    private final JavaPlugin plugin;
    /**
     * The single MiniMessage instance that text() uses to parse every message.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    /** Opened only when some feature that keeps data is on. */
    private Store store;
    /** Open right after {@link #store}, when economy is on. */
    private Ledger ledger;
    /**
     * Stays "$" unless the economy starts and reads economy.currency-symbol. money() uses it, and
     * it is handed to the Vault registration.
     */
    private String symbol = "$";

    /** Where spawn is. */
    private Store.Spot spawn;
    /**
     * Read by onRespawn and onJoin. apply() recomputes it from started and offNow, so switching
     * spawn off in the panel stops respawn and first-join redirects without a restart.
     */
    private boolean spawnOn;
    /**
     * Set only in enable(); apply() never changes it. state() therefore reports economy as running
     * exactly when it started at boot.
     */
    private boolean economyOn;

    /**
     * Zero until the afk switch starts. While it is zero and nobody is AFK, active() and onMove
     * return at once. checkIdle treats zero or a negative value as automatic AFK being off.
     */
    private int afkAfterSeconds;

    /** Teleport requests by target. */
    private final Map<UUID, Request> requests = new HashMap<>();

    /** Online players only: when each was last active, and who is AFK. */
    private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
    /**
     * Concurrent, like lastActive, because onChat runs on the asynchronous chat thread and calls
     * active(), which reads this set and writes lastActive.
     */
    private final Set<UUID> afk = ConcurrentHashMap.newKeySet();

    /** What this installation covers, for the enable log. Filled in as each feature starts. */
    private final List<String> on = new ArrayList<>();
    /** Command names another plugin already owns in this server's command map. Answerable only as /shottycore:&lt;name&gt;. */
    private final List<String> taken = new ArrayList<>();

    /** Which switches have been started, and which of those the panel has switched off since. */
    private final Set<String> started = new HashSet<>();
    /**
     * Only keys already in started end up here. apply() adds a key when the panel switches it off
     * and removes it when the panel switches it back on. The command wrappers, guarding(),
     * checkIdle() and onClearTyped() consult this set.
     */
    private final Set<String> offNow = new HashSet<>();
    /**
     * The group a command being registered belongs to, so a player typing /fly gets a clean
     * "switched off" line when staff commands are switched off - not "unknown command".
     */
    private String registering;
    /**
     * Becomes true once the 100-tick idle timer is scheduled, so the afk case cannot schedule a
     * second timer.
     */
    private boolean afkTask;

    /**
     * Only stores the plugin. Nothing is registered until enable() is called.
     */
    public Features(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // ---- enabling ----------------------------------------------------------------------

    /** Turns on whatever the config says - called once, at server start. */
    public void enable() {
        // saveDefaultConfig writes the bundled config only when no config file exists yet, so an
        // admin's edited file is kept. getConfig then reads whatever is on disk.
        plugin.saveDefaultConfig();
        FileConfiguration cfg = plugin.getConfig();

        // The store is opened only if something that keeps data is switched on.
        boolean economy = cfg.getBoolean("features.economy");
        boolean homes = cfg.getBoolean("features.homes");
        boolean spawnWanted = cfg.getBoolean("features.spawn");
        if (economy || homes || spawnWanted) {
            try {
                // The data folder must exist before the store file can be created there. The
                // mkdirs result is ignored, because a failure to create the file surfaces as the
                // exception caught below.
                plugin.getDataFolder().mkdirs();
                store = new Store(new File(plugin.getDataFolder(), "data.db"));
            } catch (SQLException | RuntimeException e) {
                // Name the file, say what is off, and carry on without it.
                plugin.getLogger().log(Level.SEVERE,
                        "Could not open plugins/QuavonexCore/data.db, so money, homes and spawn stay OFF on this server", e);
                // Only these local flags are cleared, and store stays null. The KEYS loop below
                // reads the config again, so homes and spawn get a second attempt to open the
                // store through openStore() inside start().
                spawnWanted = homes = economy = false;
            }
        }
        if (economy) {
            // The ledger receives both config amounts as cents through toCents, so a negative
            // starting or largest balance in the config becomes zero.
            symbol = cfg.getString("economy.currency-symbol", "$");
            ledger = new Ledger(store,
                    toCents(cfg.getDouble("economy.starting-balance", 250.0)),
                    toCents(cfg.getDouble("economy.largest-balance", 1e13)));
            economyOn = true;
        }
        if (spawnWanted) {
            // Store.unpack may give null when no spawn was ever set. Every reader of spawn checks
            // for null, directly or through location().
            spawn = Store.unpack(store.meta("spawn"));
            spawnOn = true;
        }

        // The import defaults to on. It runs after the ledger and the spawn are loaded, because it
        // writes balances into the ledger and fills spawn only while spawn is still null.
        if (store != null && cfg.getBoolean("import-essentials", true)) {
            importEssentials(economy, homes, spawnWanted);
        }

        // Money started -> other plugins get it through Vault, when Vault is there.
        if (economy) {
            // Vault is optional. Without it the economy commands below still register, and only
            // the hand-off to other plugins is skipped.
            if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
                VaultHook.register(plugin, ledger, symbol);
                plugin.getLogger().info("Money: " + ledger.size() + " accounts; other plugins get it through Vault"
                        + " (economy in use: " + VaultHook.current() + ")");
            } else {
                plugin.getLogger().warning("Money is on, but Vault is not installed:"
                        + " /balance and /pay work, shops and crates will not see the money");
            }
            // The four money commands capture the group "economy". apply() never puts economy into
            // offNow, so these commands are never refused as switched off; money changes only with
            // a restart.
            registering = "economy";
            command("balance", "shottycore.balance", PermissionDefault.TRUE, "/<command> [player]", this::balance, "bal", "money");
            command("pay", "shottycore.pay", PermissionDefault.TRUE, "/<command> <player> <amount>", this::pay);
            command("baltop", "shottycore.baltop", PermissionDefault.TRUE, "/<command> [page]", this::baltop, "balancetop");
            command("eco", "shottycore.eco", PermissionDefault.OP, "/<command> give|take|set <player> <amount>, /<command> reset <player>", this::eco, "economy");
            // Lets /balance take a player name. A sender without this permission who names a
            // player sees their own balance instead.
            permission("shottycore.balance.others", PermissionDefault.TRUE);
            registering = null;
            // Marks economy as started even though start() skips it, so the record matches what
            // actually runs. state() reads economyOn for this key.
            started.add("economy");
            on.add("money");
        }

        // Economy is handled above. Each other key starts when its config switch is true; a
        // missing switch counts as false, except staff-commands, which counts as true.
        for (String key : KEYS) {
            if (!key.equals("economy") && cfg.getBoolean("features." + key, key.equals("staff-commands"))) {
                start(key);
            }
        }

        // Nicknames used to live here and are kept on the proxy now. The old local ones are
        // named once in the console, so an admin can carry them over.
        if (store != null) {
            // The nicknames left in the local store from before the move to the proxy, keyed by
            // player id.
            Map<UUID, String> old = store.nicks();
            // The "nicks-moved" meta marker makes the listing appear in the console only once. Any
            // later start that finds the marker stays quiet.
            if (!old.isEmpty() && store.meta("nicks-moved") == null) {
                // Each entry is printed as name = nickname. When the server has no name for that
                // id, the id itself is printed.
                plugin.getLogger().info("Nicknames now live on the proxy. Set on this server before the move: "
                        + String.join(", ", old.entrySet().stream()
                        .map(e -> Objects.requireNonNullElse(Bukkit.getOfflinePlayer(e.getKey()).getName(),
                                e.getKey().toString()) + " = " + e.getValue())
                        .toList()));
                store.meta("nicks-moved", "1");
            }
        }

        // Registered once for every feature. Each handler checks its own switch, so the handlers
        // of features that are off do nothing.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("Server features on: " + (on.isEmpty() ? "none" : String.join(", ", this.on)));
        // taken was filled by command() during the starts above, so this warning lists every
        // command name another plugin already owned.
        if (!taken.isEmpty()) {
            plugin.getLogger().warning("Another plugin already has /" + String.join(", /", taken)
                    + " - here they answer as /shottycore:<name> until that plugin is removed");
        }
    }

    /**
     * Start one switch: register its commands, open whatever it keeps. Safe to call twice - a
     * switch that is already running is not registered twice.
     */
    private void start(String key) {
        // Economy is excluded because money only starts or stops with a restart. A key that is
        // already in started returns here, which is what keeps commands from being registered
        // twice.
        if (started.contains(key) || key.equals("economy")) {
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        // Opened late when one of these switches on; without a store the switch does not start.
        if (List.of("homes", "spawn", "kits").contains(key) && store == null) {
            store = openStore();
        }
        // command() reads this field to decide which switch each new command belongs to. The
        // finally block clears it even when a case returns early or throws.
        registering = key;
        try {
            switch (key) {
                case "homes" -> {
                    // A return inside the try skips started.add, so the switch counts as not
                    // started, but the finally block still resets registering.
                    if (store == null) return;
                    command("sethome", "shottycore.home", PermissionDefault.TRUE, "/<command> [name]", this::setHome);
                    command("home", "shottycore.home", PermissionDefault.TRUE, "/<command> [name]", this::home);
                    command("homes", "shottycore.home", PermissionDefault.TRUE, "/<command>", this::homes);
                    command("delhome", "shottycore.home", PermissionDefault.TRUE, "/<command> [name]", this::delHome);
                    on.add("homes");
                }
                case "teleport-requests" -> {
                    command("tpa", "shottycore.tpa", PermissionDefault.TRUE, "/<command> <player>", this::tpa);
                    // The lambda ignores the words, so /tpaccept with extra words still answers
                    // the pending request.
                    command("tpaccept", "shottycore.tpa", PermissionDefault.TRUE, "/<command>", (s, a) -> answer(s, true), "tpyes");
                    command("tpdeny", "shottycore.tpa", PermissionDefault.TRUE, "/<command>", (s, a) -> answer(s, false), "tpno");
                    on.add("teleport requests");
                }
                case "spawn" -> {
                    if (store == null) return;
                    // When spawn is switched on from the panel after a boot that did not load it,
                    // the stored point is read now.
                    if (spawn == null) spawn = Store.unpack(store.meta("spawn"));
                    spawnOn = true;
                    command("spawn", "shottycore.spawn", PermissionDefault.TRUE, "/<command>", this::spawn);
                    command("setspawn", "shottycore.setspawn", PermissionDefault.OP, "/<command>", this::setSpawn);
                    on.add("spawn");
                }
                case "afk" -> {
                    // Defaults to 300 seconds. A value of zero or less leaves the /afk command
                    // working but turns off automatic AFK in checkIdle.
                    afkAfterSeconds = cfg.getInt("afk.auto-seconds", 300);
                    command("afk", "shottycore.afk", PermissionDefault.TRUE, "/<command>", this::afkCommand);
                    if (!afkTask) {
                        // checkIdle runs every 100 ticks, after a first delay of 100 ticks. At the
                        // normal 20 ticks per second that is every 5 seconds.
                        Bukkit.getScheduler().runTaskTimer(plugin, this::checkIdle, 100L, 100L);
                        afkTask = true;
                    }
                    on.add("AFK");
                }
                case "staff-commands" -> {
                    command("fly", "shottycore.fly", PermissionDefault.OP, "/<command> [player]", this::fly);
                    // heal and feed share restore(); the boolean decides whether health and fire
                    // are reset as well as hunger.
                    command("heal", "shottycore.heal", PermissionDefault.OP, "/<command> [player]", (s, a) -> restore(s, a, true));
                    command("feed", "shottycore.feed", PermissionDefault.OP, "/<command> [player]", (s, a) -> restore(s, a, false));
                    command("tpto", "shottycore.tp", PermissionDefault.OP, "/<command> <player> [to player]", this::tpTo, "tpo");
                    command("tphere", "shottycore.tphere", PermissionDefault.OP, "/<command> <player>", this::tpHere);
                    command("gmc", "shottycore.gamemode", PermissionDefault.OP, "/<command> [player]", (s, a) -> gameMode(s, a, GameMode.CREATIVE));
                    command("gms", "shottycore.gamemode", PermissionDefault.OP, "/<command> [player]", (s, a) -> gameMode(s, a, GameMode.SURVIVAL));
                    command("gma", "shottycore.gamemode", PermissionDefault.OP, "/<command> [player]", (s, a) -> gameMode(s, a, GameMode.ADVENTURE));
                    command("gmsp", "shottycore.gamemode", PermissionDefault.OP, "/<command> [player]", (s, a) -> gameMode(s, a, GameMode.SPECTATOR));
                    command("ci", "shottycore.clear", PermissionDefault.OP, "/<command> [player]", this::clear, "clearinventory");
                    // Checked inside clear() to decide whether a sender may empty someone else's
                    // inventory.
                    permission("shottycore.clear.others", PermissionDefault.OP);
                    on.add("staff commands");
                }
                case "protection" -> {
                    // Protection registers only its bypass permission here. The work is done by
                    // the protection event handlers, each of which asks guarding() whether it
                    // applies.
                    permission("shottycore.protect.bypass", PermissionDefault.OP);
                    on.add("protection of crops, doors and trapdoors");
                }
                case "kits" -> {
                    if (store == null) return;
                    // ledger is null here when the economy did not start, and Kits receives it as
                    // it is.
                    new Kits(plugin, this, store, ledger).enable();
                    on.add("kits");
                }
                // Any unknown key returns without being marked as started.
                default -> {
                    return;
                }
            }
            // Reached only when a case finished normally, so started holds just the switches whose
            // commands really registered.
            started.add(key);
        } finally {
            registering = null;
        }
    }

    /**
     * Apply the panel's switch states: unknown keys are ignored, changes are written into the
     * config (so they survive), what switches on starts, what switches off goes silent. Money
     * only changes with a restart. A registered command cannot be taken back, so a switched-off
     * one refuses instead.
     */
    public void apply(Map<String, Boolean> wanted) {
        // The same config object enable() read. Changes made here are written back with
        // saveConfig() below.
        FileConfiguration cfg = plugin.getConfig();
        boolean changed = false;

        for (var e : wanted.entrySet()) {
            String key = e.getKey();
            boolean want = e.getValue();
            // Keys outside KEYS are dropped without any effect on the config or on running
            // features.
            if (!KEYS.contains(key)) continue;

            // Uses the same fallback as enable(), where only staff-commands defaults to on. The
            // config is only touched when the wanted value differs from what it holds now.
            if (cfg.getBoolean("features." + key, key.equals("staff-commands")) != want) {
                cfg.set("features." + key, want);
                changed = true;
            }
            // For economy only the config value is written; the running economy is unchanged until
            // the next start.
            if (key.equals("economy")) continue;

            // Switching on starts the key, which does nothing if it is already running, and lifts
            // any earlier switch-off. Switching off only marks keys that actually started, since a
            // switch that never ran has no commands to silence.
            if (want) {
                start(key);
                offNow.remove(key);
            } else if (started.contains(key)) {
                offNow.add(key);
            }
        }
        // Spawn is recomputed after the whole loop, so a map that both starts and stops other keys
        // still leaves spawnOn matching started and offNow.
        spawnOn = started.contains("spawn") && !offNow.contains("spawn");

        // For example, setting economy to false while it runs logs "economy on (off after a
        // restart)", because its wanted value is false and its running value is still true.
        if (changed) {
            plugin.saveConfig();
            plugin.getLogger().info("Switched from the panel - now: " + String.join(", ", state().stream()
                    .map(e -> e.key() + (e.running() ? " on" : " off")
                            + (e.wanted() != e.running() ? " (" + (e.wanted() ? "on" : "off") + " after a restart)" : ""))
                    .toList()));
        }
        // A player already online does not get new commands the moment one registers. Re-send them.
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }

    /** One switch's state for the panel: whether it is on in the config, and whether it runs. */
    public record Switch(String key, boolean wanted, boolean running) {}

    /**
     * One Switch per entry of KEYS, in the order of KEYS. wanted comes from the config, using the
     * same staff-commands default as enable(). running is economyOn for economy, and for any other
     * key it means started and not in offNow.
     */
    public List<Switch> state() {
        FileConfiguration cfg = plugin.getConfig();
        List<Switch> out = new ArrayList<>();
        for (String key : KEYS) {
            boolean running = key.equals("economy") ? economyOn : started.contains(key) && !offNow.contains(key);
            out.add(new Switch(key, cfg.getBoolean("features." + key, key.equals("staff-commands")), running));
        }
        return out;
    }

    public void disable() {
        // The store exists only when some feature opened it, either in enable() or later through
        // openStore().
        if (store != null) {
            store.close();
        }
    }

    /**
     * Opens the same data.db file as enable(). A failure is logged and gives null, which the
     * calling case in start() treats as "do not start".
     */
    private Store openStore() {
        try {
            plugin.getDataFolder().mkdirs();
            return new Store(new File(plugin.getDataFolder(), "data.db"));
        } catch (SQLException | RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open plugins/QuavonexCore/data.db", e);
            return null;
        }
    }

    /** The config speaks dollars: a negative amount counts as zero. */
    private static long toCents(double amount) {
        // Money.fromDouble does the dollar-to-cents conversion, and any negative result it gives
        // is clamped to 0.
        long cents = Money.fromDouble(amount);
        return cents < 0 ? 0 : cents;
    }

    /** every panel switch this plugin can flip. */
    public static final List<String> KEYS = List.of(
            "economy", "homes", "teleport-requests", "spawn", "afk",
            "kits", "staff-commands", "protection");

    /** Registers a permission, unless it is already there. */
    void permission(String node, PermissionDefault def) {
        // Bukkit's addPermission rejects a node that is already defined, and several commands
        // share one node, such as shottycore.home. Checking first lets each caller register its
        // node without an error.
        if (Bukkit.getPluginManager().getPermission(node) == null) {
            Bukkit.getPluginManager().addPermission(new Permission(node, def));
        }
    }

    /** Whether the panel has switched this off since it started. */
    boolean isOff(String key) {
        // True only while the panel has this key switched off; a key that never started is not
        // counted as off.
        return offNow.contains(key);
    }

    // ---- commands ----------------------------------------------------------------------

    /**
     * Register one server command in the server's own command map, under its own name. A
     * command that belongs to a switch refuses while that switch is off.
     */
    void command(String name, String node, PermissionDefault def, String usage, Run run, String... aliases) {
        // The node is registered first so that its default, TRUE or OP, applies when setPermission
        // below refers to it.
        permission(node, def);

        // Captured now, because registering is cleared as soon as start() or enable() finishes.
        // Each command keeps the group it was created under.
        String group = registering;
        Command c = new Command(name, "QuavonexCore", usage, List.of(aliases)) {

            // Reporting no permission while the group is off makes every permission check that
            // uses this method treat the command as unavailable to everyone.
            @Override
            public boolean testPermissionSilent(CommandSender sender) {
                return (group == null || !offNow.contains(group)) && super.testPermissionSilent(sender);
            }

            @Override
            public boolean execute(CommandSender sender, String label, String[] words) {
                // This must come before testPermission. Since testPermissionSilent is already
                // false while the group is off, testPermission would otherwise answer with the
                // server's no-permission text instead of the switched-off line.
                if (group != null && offNow.contains(group)) {
                    send(sender, "switched-off");
                    return true;
                }
                // testPermission sends the server's own permission message when it fails, so
                // nothing more is sent here.
                if (!testPermission(sender)) {
                    return true;
                }
                try {
                    run.run(sender, words);
                } catch (Usage u) {
                    // The label the player typed replaces <command>; for example /bal gives "/bal
                    // [player]". unparsed keeps the angle brackets of the usage as literal text
                    // rather than MiniMessage tags.
                    send(sender, "usage", Placeholder.unparsed("usage", usage.replace("<command>", label)));
                } catch (RuntimeException e) {
                    // Any other failure inside a command is logged with its stack trace, and the
                    // sender only sees the generic "error" line.
                    plugin.getLogger().log(Level.SEVERE, "/" + label + " failed", e);
                    send(sender, "error");
                }
                // Returning true in every case stops Bukkit from printing the command's usage
                // string after one of these replies.
                return true;
            }
        };
        // The permission is also the node that testPermission and the command-tree checks use.
        c.setPermission(node);
        // Another plugin answers this name: the command stays reachable as /shottycore:<name>,
        // and the console is told at enable.
        if (!Bukkit.getCommandMap().register("shottycore", c)) {
            taken.add(name);
        }
    }

    // ---- messages ----------------------------------------------------------------------

    /** One message, by key: the config's wording if it has one, with <code>&lt;core&gt;</code> turned into the prefix. */
    Component text(String key, TagResolver... tags) {
        // The wording is chosen in order: the config's messages.<key>, then the TEXT default, then
        // the key itself. So a key missing from both shows the bare key instead of failing.
        String raw = plugin.getConfig().getString("messages." + key, TEXT.getOrDefault(key, key));
        // <core> is replaced before parsing, so config wording can place the prefix anywhere. The
        // tags are resolved during parsing.
        return mm.deserialize(raw.replace("<core>", PREFIX), tags);
    }

    void send(CommandSender to, String key, TagResolver... tags) {
        to.sendMessage(text(key, tags));
    }

    /** A tag filled in from a value, as a string. */
    static TagResolver p(String key, Object value) {
        // Unparsed placeholders keep any < or > in names, amounts or typed words as text, so they
        // cannot add MiniMessage formatting.
        return Placeholder.unparsed(key, String.valueOf(value));
    }

    /** Money in the admin's chosen symbol. */
    String money(long cents) {
        return Money.format(cents, symbol);
    }

    // ---- parsing -----------------------------------------------------------------------

    /** The usage line, when the words do not fit the command's shapes. */
    static void need(boolean ok) {
        // The Usage thrown here is caught by the Command wrapper in command(), or by onClearTyped,
        // and turned into the usage line.
        if (!ok) throw new Usage();
    }

    /** The sender as a player, or a line saying only a player can do this. */
    Player player(CommandSender sender) {
        // A console or command block sender gets the players-only line and null; every caller
        // returns when it receives null.
        if (sender instanceof Player p) return p;
        send(sender, "players-only");
        return null;
    }

    /** An online player, only when the sender can see them too. */
    Player online(CommandSender viewer, String name) {
        Player t = Bukkit.getPlayerExact(name);
        // Parsed as null-or-(player viewer that cannot see t). A player hidden from the viewer
        // therefore looks offline to them, while the console sees every online player.
        return t == null || viewer instanceof Player v && !v.canSee(t) ? null : t;
    }

    /** An online player named in the words, or the sender themselves when no name was given. */
    private Player targetOrSelf(CommandSender sender, String[] words) {
        // More than one word is a usage error; no words means the sender is the target, which only
        // works for players.
        need(words.length <= 1);
        if (words.length == 0) return player(sender);
        Player t = online(sender, words[0]);
        if (t == null) send(sender, "not-online", p("player", words[0]));
        return t;
    }

    /** An existing account, by online name or by last known name. */
    private UUID account(CommandSender sender, String name) {
        // A visible online name is tried first, and then the ledger's last known name. Either way
        // the id must also have a ledger account. Only the economy commands call this, and they
        // exist only while the ledger does.
        Player t = online(sender, name);
        UUID id = t != null ? t.getUniqueId() : ledger.byName(name).orElse(null);
        if (id == null || !ledger.has(id)) {
            send(sender, "no-account", p("player", name));
            return null;
        }
        return id;
    }

    // ---- money -------------------------------------------------------------------------

    private void balance(CommandSender sender, String[] words) {
        need(words.length <= 1);
        // Without shottycore.balance.others a given name is ignored and the sender's own balance
        // is shown. A console that gives no name ends at players-only.
        if (words.length != 0 && sender.hasPermission("shottycore.balance.others")) {
            UUID id = account(sender, words[0]);
            if (id != null) send(sender, "bal-other", p("player", ledger.nameOf(id)), p("amount", money(ledger.balance(id))));
            return;
        }
        Player pl = player(sender);
        if (pl != null) send(sender, "bal-self", p("amount", money(ledger.balance(pl.getUniqueId()))));
    }

    private void pay(CommandSender sender, String[] words) {
        // Exactly a player name and an amount.
        need(words.length == 2);
        Player from = player(sender);
        if (from == null) return;
        // The amount is parsed before the player is looked up; any negative result from
        // Money.parse is answered as an unreadable amount.
        long cents = Money.parse(words[1]);
        if (cents < 0) {
            send(sender, "bad-amount");
            return;
        }
        UUID to = account(sender, words[0]);
        if (to == null) return;
        // Compared by id, so a payment to oneself under one's last known name is also refused.
        if (to.equals(from.getUniqueId())) {
            send(sender, "pay-self");
            return;
        }
        // The result's balance is shown as the sender's balance in both the OK and the NOT_ENOUGH
        // replies.
        Ledger.Result r = ledger.transfer(from.getUniqueId(), to, cents);
        switch (r.outcome()) {
            case OK -> {
                send(sender, "pay-sent", p("amount", money(cents)), p("player", ledger.nameOf(to)), p("balance", money(r.balance())));
                // Only an online recipient is told. Bukkit.getPlayer by id ignores visibility, so
                // a hidden recipient is still told.
                Player other = Bukkit.getPlayer(to);
                if (other != null) send(other, "pay-received", p("player", from.getName()), p("amount", money(cents)));
            }
            case NOT_ENOUGH -> send(sender, "not-enough", p("balance", money(r.balance())));
            case TOO_MUCH -> send(sender, "too-much", p("player", ledger.nameOf(to)));
            // Any other outcome from the ledger is reported as a bad amount.
            default -> send(sender, "bad-amount");
        }
    }

    private void baltop(CommandSender sender, String[] words) {
        need(words.length <= 1);
        // At least one line per page, even when economy.baltop-size is zero or negative.
        int per = Math.max(1, plugin.getConfig().getInt("economy.baltop-size", 10));
        // Rounds up: 23 accounts at 10 per page gives (23 + 9) / 10 = 3 pages. With no accounts
        // the division gives 0, which becomes 1.
        int pages = Math.max(1, (ledger.size() + per - 1) / per);
        int page = 1;
        if (words.length == 1) {
            try {
                page = Integer.parseInt(words[0]);
            } catch (NumberFormatException e) {
                throw new Usage();
            }
        }
        // Out-of-range pages are pulled back inside: page 0 or -4 shows page 1, and page 99 of 3
        // shows page 3.
        page = Math.max(1, Math.min(pages, page));

        send(sender, "baltop-header", p("page", page), p("pages", pages));
        // The offset into the ranking. For page 3 at 10 per page it starts at 20, and ++rank
        // prints the ranks 21 to 30.
        int rank = (page - 1) * per;
        for (Ledger.Account a : ledger.top(rank, per)) {
            send(sender, "baltop-line", p("rank", ++rank), p("player", a.name()), p("amount", money(a.cents())));
        }
    }

    private void eco(CommandSender sender, String[] words) {
        need(words.length >= 2);
        String what = words[0].toLowerCase(Locale.ROOT);
        // reset takes just a player; give, take and set also need an amount. For example, /eco
        // give Steve has no amount and gets the usage line.
        need(what.equals("reset") ? words.length == 2
                : words.length == 3 && List.of("give", "take", "set").contains(what));

        UUID id = account(sender, words[1]);
        if (id == null) return;
        // reset uses the configured starting balance. For set, an amount written only as zeros,
        // such as 0 or 0.00, becomes 0 directly; every other amount goes through Money.parse.
        long cents = what.equals("reset")
                ? toCents(plugin.getConfig().getDouble("economy.starting-balance", 250.0))
                : words[2].matches("0+(\\.0{1,2})?") && what.equals("set") ? 0 : Money.parse(words[2]);
        if (cents < 0) {
            send(sender, "bad-amount");
            return;
        }
        String name = ledger.nameOf(id);
        // The default branch covers both set and reset, so reset sets the balance to the starting
        // balance.
        Ledger.Result r = switch (what) {
            case "give" -> ledger.deposit(id, name, cents);
            case "take" -> ledger.withdraw(id, cents);
            default -> ledger.set(id, name, cents);
        };
        switch (r.outcome()) {
            case OK -> {
                send(sender, "eco-done", p("player", name), p("balance", money(r.balance())));
                // Each successful change is logged with who made it; the amount is left out for
                // reset.
                plugin.getLogger().info(sender.getName() + " used /eco " + what + " on " + name
                        + (what.equals("reset") ? "" : " " + money(cents)) + " -> " + money(r.balance()));
            }
            case NOT_ENOUGH -> send(sender, "eco-not-enough", p("player", name), p("balance", money(r.balance())));
            case TOO_MUCH -> send(sender, "too-much", p("player", name));
            default -> send(sender, "bad-amount");
        }
    }

    // ---- homes and spawn ---------------------------------------------------------------

    private static Store.Spot spot(Location l) {
        // Yaw and pitch are kept as floats, as Location holds them.
        return new Store.Spot(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    private static Location location(Store.Spot s) {
        // Null when there is no spot or its world is not loaded, so callers get null instead of a
        // location in a missing world.
        World w = s == null ? null : Bukkit.getWorld(s.world());
        return w == null ? null : new Location(w, s.x(), s.y(), s.z(), s.yaw(), s.pitch());
    }

    /** The most homes a player may have: the config default, raised by the largest limit permission they hold. */
    private int homeLimit(Player pl) {
        // The config limit is raised to at least 1.
        int limit = Math.max(1, plugin.getConfig().getInt("homes.limit", 1));
        String node = "shottycore.homes.limit.";
        // Only granted nodes of the form shottycore.homes.limit.<n> count, and a suffix that is
        // not a number is ignored. With a config limit of 1 and the nodes limit.3 and limit.5 the
        // result is 5. Because of Math.max, a node can only raise the limit, never lower it.
        for (PermissionAttachmentInfo i : pl.getEffectivePermissions()) {
            if (i.getValue() && i.getPermission().startsWith(node)) {
                try {
                    limit = Math.max(limit, Integer.parseInt(i.getPermission().substring(node.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return limit;
    }

    private static String homeName(String[] words) {
        // Home names are lower-cased, so "Base" and "base" are the same home. Without a name the
        // home is called "home".
        return words.length == 0 ? "home" : words[0].toLowerCase(Locale.ROOT);
    }

    private void setHome(CommandSender sender, String[] words) {
        need(words.length <= 1);
        Player pl = player(sender);
        if (pl == null) return;
        String name = homeName(words);
        // Checked after lower-casing, so typed capitals pass; other characters, or more than 16 of
        // them, are refused.
        if (!name.matches("[a-z0-9_-]{1,16}")) {
            send(sender, "home-bad-name");
            return;
        }
        Map<String, Store.Spot> homes = store.homes(pl.getUniqueId());
        int limit = homeLimit(pl);
        // Setting an existing name again replaces it and is allowed even at the limit; only a new
        // name counts against the limit.
        if (!homes.containsKey(name) && homes.size() >= limit) {
            send(sender, "home-limit", p("limit", limit), p("homes", String.join(", ", homes.keySet())));
            return;
        }
        store.setHome(pl.getUniqueId(), name, spot(pl.getLocation()));
        send(sender, "home-set", p("name", name));
    }

    private void home(CommandSender sender, String[] words) {
        need(words.length <= 1);
        Player pl = player(sender);
        if (pl == null) return;
        Map<String, Store.Spot> homes = store.homes(pl.getUniqueId());
        if (homes.isEmpty()) {
            send(sender, "home-none");
            return;
        }
        // An explicit name is lower-cased. Without one, a single home is used, and among several
        // the one called "home" is used. If there are several and none is called "home", the
        // result is null and the list is shown instead.
        String name = words.length == 1 ? words[0].toLowerCase(Locale.ROOT)
                : homes.size() == 1 ? homes.keySet().iterator().next()
                : homes.containsKey("home") ? "home" : null;
        if (name == null) {
            homes(sender, words);
            return;
        }
        Store.Spot at = homes.get(name);
        if (at == null) {
            send(sender, "home-unknown", p("name", name), p("homes", String.join(", ", homes.keySet())));
            return;
        }
        Location to = location(at);
        if (to == null) {
            send(sender, "home-world");
            return;
        }
        // The teleport is started and its result is not awaited; nothing is sent to the player
        // afterwards.
        pl.teleportAsync(to);
    }

    /**
     * Takes no need() check, so extra words are ignored. home() also calls this to show the list
     * when it cannot choose a home.
     */
    private void homes(CommandSender sender, String[] words) {
        Player pl = player(sender);
        if (pl == null) return;
        Map<String, Store.Spot> homes = store.homes(pl.getUniqueId());
        if (homes.isEmpty()) send(sender, "home-none");
        else send(sender, "home-list", p("count", homes.size()), p("limit", homeLimit(pl)), p("homes", String.join(", ", homes.keySet())));
    }

    private void delHome(CommandSender sender, String[] words) {
        need(words.length <= 1);
        Player pl = player(sender);
        if (pl == null) return;
        String name = homeName(words);
        // delHome reports whether a home was removed. When it was not, the reply lists the homes
        // that exist.
        if (store.delHome(pl.getUniqueId(), name)) {
            send(sender, "home-deleted", p("name", name));
        } else {
            send(sender, "home-unknown", p("name", name), p("homes", String.join(", ", store.homes(pl.getUniqueId()).keySet())));
        }
    }

    // ---- teleport requests -------------------------------------------------------------

    private void tpa(CommandSender sender, String[] words) {
        need(words.length == 1);
        Player from = player(sender);
        if (from == null) return;
        Player to = online(sender, words[0]);
        if (to == null) {
            send(sender, "not-online", p("player", words[0]));
            return;
        }
        if (to.equals(from)) {
            send(sender, "tpa-self");
            return;
        }
        // Requests last at least 10 seconds, and 120 when the config has no value. For example,
        // 120 gives an expiry of now + 120000 ms.
        int seconds = Math.max(10, plugin.getConfig().getInt("teleport-requests.expire-seconds", 120));
        // Keyed by target, so each target holds at most one pending request; a newer request from
        // anyone replaces the older one.
        requests.put(to.getUniqueId(), new Request(from.getUniqueId(), System.currentTimeMillis() + seconds * 1000L));
        send(sender, "tpa-sent", p("player", to.getName()), p("seconds", seconds));
        send(to, "tpa-received", p("player", from.getName()));
    }

    private void answer(CommandSender sender, boolean yes) {
        Player to = player(sender);
        if (to == null) return;
        // The request is removed before it is checked, so an expired one is gone after this answer
        // too.
        Request r = requests.remove(to.getUniqueId());
        // An expired request, or one whose sender has left, counts as no request at all.
        Player from = r == null || r.expires() < System.currentTimeMillis() ? null : Bukkit.getPlayer(r.from());
        if (from == null) {
            send(sender, "tpa-none");
            return;
        }
        if (yes) {
            send(from, "tpa-accepted", p("player", to.getName()));
            send(sender, "tpa-accepted-self", p("player", from.getName()));
            // The sender of the request moves to where the accepting player stands at the moment
            // of accepting.
            from.teleportAsync(to.getLocation());
        } else {
            send(from, "tpa-denied", p("player", to.getName()));
            send(sender, "tpa-denied-self", p("player", from.getName()));
        }
    }

    // ---- spawn -------------------------------------------------------------------------

    /** The set point, or the first world's spawn before anyone set one. */
    private Location spawnPoint() {
        Location set = location(spawn);
        // A spawn in an unloaded world also falls back to the first world's spawn.
        return set != null ? set : Bukkit.getWorlds().getFirst().getSpawnLocation();
    }

    private void spawn(CommandSender sender, String[] words) {
        Player pl = player(sender);
        if (pl != null) pl.teleportAsync(spawnPoint());
    }

    private void setSpawn(CommandSender sender, String[] words) {
        Player pl = player(sender);
        if (pl == null) return;
        // Kept in memory for onRespawn and onJoin, and written to the store so it survives a
        // restart.
        spawn = spot(pl.getLocation());
        store.meta("spawn", Store.pack(spawn));
        send(sender, "spawn-set");
    }

    /** Respawns go to the set spawn. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(PlayerRespawnEvent event) {
        // A bed or a respawn anchor is where the player chose to respawn, so it is left alone.
        if (spawnOn && spawn != null && !event.isBedSpawn() && !event.isAnchorSpawn()
                && location(spawn) != null) {
            // location(spawn) was checked for null in the condition above, because the spawn's
            // world may not be loaded, and it is resolved again here.
            event.setRespawnLocation(location(spawn));
        }
    }

    // ---- AFK ---------------------------------------------------------------------------

    private void afkCommand(CommandSender sender, String[] words) {
        Player pl = player(sender);
        // Toggles the state; the lastActive reset inside setAfk keeps checkIdle from marking the
        // player AFK again straight away.
        if (pl != null) setAfk(pl, !afk.contains(pl.getUniqueId()));
    }

    /** Switches the state and tells everyone who could see the player. */
    private void setAfk(Player pl, boolean away) {
        // add and remove report whether the set changed. A request for the state the player
        // already has returns without a broadcast.
        if (away ? !afk.add(pl.getUniqueId()) : !afk.remove(pl.getUniqueId())) {
            return;
        }
        // Resetting the clock on both changes starts a fresh idle period, so the player is not put
        // back to AFK on the next check.
        lastActive.put(pl.getUniqueId(), System.currentTimeMillis());
        Component line = text(away ? "afk-on" : "afk-off", p("player", pl.getName()));
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // The player always sees their own line. Others see it only when they can see the
            // player, so hidden players are not announced.
            if (viewer.equals(pl) || viewer.canSee(pl)) viewer.sendMessage(line);
        }
    }

    private void checkIdle() {
        // Automatic AFK pauses while the panel has afk switched off, even though the timer keeps
        // running.
        if (afkAfterSeconds <= 0 || offNow.contains("afk")) return;
        // For example, with 300 seconds, players last active more than 300000 ms ago are marked
        // AFK.
        long cutoff = System.currentTimeMillis() - afkAfterSeconds * 1000L;
        for (Player pl : Bukkit.getOnlinePlayers()) {
            if (!afk.contains(pl.getUniqueId())
                    && lastActive.getOrDefault(pl.getUniqueId(), Long.MAX_VALUE) < cutoff) {
                setAfk(pl, true);
            }
        }
    }

    private void active(Player pl) {
        // Returns early while automatic AFK is not set up and nobody is AFK, which keeps the
        // frequent move, chat and interact events cheap.
        if (afkAfterSeconds == 0 && afk.isEmpty()) return;
        // This can run on the asynchronous chat thread, which is why lastActive and afk are
        // concurrent collections.
        lastActive.put(pl.getUniqueId(), System.currentTimeMillis());
        if (afk.contains(pl.getUniqueId())) {
            // setAfk broadcasts and changes state, so it is moved to the main thread through the
            // scheduler. The isOnline check covers a player who leaves before the task runs.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (pl.isOnline()) setAfk(pl, false);
            });
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Same shortcut as in active(), taken before the movement checks.
        if (afkAfterSeconds == 0 && afk.isEmpty()) return;
        // Only a change of block or of head direction counts as activity; smaller moves inside one
        // block do not.
        if (event.hasChangedBlock() || event.hasChangedOrientation()) active(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        // No ignoreCancelled is set, so chat that another plugin cancelled still counts as
        // activity.
        active(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only the first word, lower-cased: "/AFK now" gives "/afk".
        String root = event.getMessage().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // Typing /afk itself does not count as coming back.
        if (!root.equals("/afk") && !root.equals("/shottycore:afk")) {
            active(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        // Any interaction counts, including cancelled ones, since ignoreCancelled is not set.
        active(event.getPlayer());
    }

    // ---- joins and leaves --------------------------------------------------------------

    /** Starts the idle clock, opens an account, and sends new players to spawn. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player pl = event.getPlayer();
        // Starts the idle clock on join, so a player who never moves is marked AFK once the
        // timeout passes.
        lastActive.put(pl.getUniqueId(), System.currentTimeMillis());
        if (economyOn) {
            try {
                // A failure to open the account is logged, and the join continues without one.
                ledger.open(pl.getUniqueId(), pl.getName());
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not open an account for " + pl.getName(), e);
            }
        }
        // Only a player's first join is sent to spawn, and only while spawn runs, a point is set
        // and spawn.new-players-start-there is not false.
        if (spawnOn && spawn != null && !pl.hasPlayedBefore()
                && plugin.getConfig().getBoolean("spawn.new-players-start-there", true)) {
            // The teleport is deferred to a later tick. When the task runs it checks again that
            // the player is still online and that the spawn's world is loaded.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (pl.isOnline() && location(spawn) != null) pl.teleportAsync(location(spawn));
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Clears both directions: the request waiting for this player, and every request this
        // player sent to others.
        requests.remove(id);
        requests.values().removeIf(r -> r.from().equals(id));
        // Dropping the AFK state means a player who rejoins starts as not AFK, with the fresh
        // clock that onJoin sets.
        lastActive.remove(id);
        afk.remove(id);
    }

    // ---- staff toolbox -----------------------------------------------------------------

    private void fly(CommandSender sender, String[] words) {
        Player t = targetOrSelf(sender, words);
        if (t == null) return;
        // Toggles the permission to fly.
        boolean now = !t.getAllowFlight();
        t.setAllowFlight(now);
        // Turning the permission off also ends flight in progress.
        if (!now) t.setFlying(false);
        send(sender, now ? "fly-on" : "fly-off", p("player", t.getName()));
        // The target is told as well when someone else changed their flight.
        if (!t.equals(sender)) send(t, now ? "fly-on" : "fly-off", p("player", t.getName()));
    }

    private void restore(CommandSender sender, String[] words, boolean health) {
        Player t = targetOrSelf(sender, words);
        if (t == null) return;
        if (health) {
            AttributeInstance max = t.getAttribute(Attribute.MAX_HEALTH);
            // Health is filled to the MAX_HEALTH attribute, or to 20 when the player has no such
            // attribute.
            t.setHealth(max == null ? 20 : max.getValue());
            t.setFireTicks(0);
        }
        // Hunger and saturation are filled for both heal and feed.
        t.setFoodLevel(20);
        t.setSaturation(20);
        send(sender, health ? "healed" : "fed", p("player", t.getName()));
    }

    /**
     * Empty an inventory - yours, or a named player's with shottycore.clear.others. The item
     * held on the cursor is removed and counted too.
     */
    private void clear(CommandSender sender, String[] words) {
        Player t = targetOrSelf(sender, words);
        if (t == null) return;
        boolean self = t.equals(sender);
        // Emptying one's own inventory needs only shottycore.clear; another player's also needs
        // shottycore.clear.others.
        if (!self && !sender.hasPermission("shottycore.clear.others")) {
            send(sender, "clear-others");
            return;
        }
        int items = 0;
        // The items are counted before the inventory is cleared, adding each stack's amount, so
        // the reply reports how many items were removed.
        for (ItemStack stack : t.getInventory().getContents()) {
            if (stack != null) items += stack.getAmount();
        }
        ItemStack held = t.getItemOnCursor();
        // An empty cursor holds air, which is not counted.
        if (!held.getType().isAir()) items += held.getAmount();

        t.getInventory().clear();
        // Null empties the cursor.
        t.setItemOnCursor(null);
        send(sender, self ? "cleared" : "cleared-other", p("player", t.getName()), p("count", items));
        if (!self) send(t, "cleared-by", p("player", sender.getName()));
    }

    /**
     * A typed /clear is answered here for players who may use /ci but not the vanilla
     * command; anyone with minecraft.command.clear gets the vanilla one.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClearTyped(PlayerCommandPreprocessEvent event) {
        // Only while staff commands run; otherwise /clear is left to the server.
        if (!started.contains("staff-commands") || offNow.contains("staff-commands")) return;
        // The slash is dropped and the rest split on whitespace: "/clear Steve" gives ["clear",
        // "Steve"].
        String[] words = event.getMessage().substring(1).trim().split("\\s+");
        // Only the plain word "clear" matches; a namespaced form such as /minecraft:clear is left
        // alone.
        if (!words[0].equalsIgnoreCase("clear")) return;
        Player p = event.getPlayer();
        // Players who may use the vanilla /clear keep it, and players without shottycore.clear are
        // not served here.
        if (p.hasPermission("minecraft.command.clear") || !p.hasPermission("shottycore.clear")) return;
        // Cancelling stops the server from running or refusing the vanilla command after this
        // handler has answered.
        event.setCancelled(true);
        try {
            // The words after "clear" are passed on as the arguments of /ci.
            clear(p, Arrays.copyOfRange(words, 1, words.length));
        } catch (Usage u) {
            // The usage shows /clear, because that is what the player typed.
            send(p, "usage", Placeholder.unparsed("usage", "/clear [player]"));
        }
    }

    // ---- protection --------------------------------------------------------------------

    /** Whether protection is running and this part of it is on in the config. */
    private boolean guarding(String what, boolean fallback) {
        // Every part must also be on in the protection section. Crops, doors and trapdoors default
        // to on, fence gates to off.
        return started.contains("protection") && !offNow.contains("protection")
                && plugin.getConfig().getBoolean("protection." + what, fallback);
    }

    /** A crop block of any kind, or farmland. */
    private static boolean crop(Material type) {
        // Farmland counts too, so both breaking the soil and trampling it are covered by the crops
        // setting.
        return Tag.CROPS.isTagged(type) || Tag.BEE_GROWABLES.isTagged(type)
                || type == Material.FARMLAND || type == Material.NETHER_WART
                || type == Material.COCOA || type == Material.SUGAR_CANE
                || type == Material.MELON || type == Material.PUMPKIN
                || type == Material.ATTACHED_MELON_STEM || type == Material.ATTACHED_PUMPKIN_STEM;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onProtectedUse(PlayerInteractEvent event) {
        // Players with the bypass permission, and actions that involve no block, are not checked.
        if (event.getClickedBlock() == null || event.getPlayer().hasPermission("shottycore.protect.bypass")) {
            return;
        }
        Material type = event.getClickedBlock().getType();
        // A physical action on farmland is a player trampling it.
        if (event.getAction() == Action.PHYSICAL) {
            if (type == Material.FARMLAND && guarding("crops", true)) {
                event.setCancelled(true);
            }
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // && binds tighter than ||, so each block type is paired with its own config part.
            boolean door = Tag.DOORS.isTagged(type) && guarding("doors", true)
                    || Tag.TRAPDOORS.isTagged(type) && guarding("trapdoors", true)
                    || Tag.FENCE_GATES.isTagged(type) && guarding("fence-gates", false);
            // Only the block's use is denied; the event is not cancelled, so the item in hand can
            // still be used.
            if (door) event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    /** Farmland trampled by something other than a player. */
    @EventHandler(priority = EventPriority.LOW)
    public void onProtectedTrample(EntityInteractEvent event) {
        // No bypass check is made here, because the entity doing the trampling is not a player.
        if (event.getBlock().getType() == Material.FARMLAND && guarding("crops", true)) {
            event.setCancelled(true);
        }
    }

    /** Crops cannot be broken without the bypass permission. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onProtectedBreak(BlockBreakEvent event) {
        // ignoreCancelled skips breaks that another plugin already cancelled.
        if (crop(event.getBlock().getType()) && guarding("crops", true)
                && !event.getPlayer().hasPermission("shottycore.protect.bypass")) {
            event.setCancelled(true);
        }
    }

    private void gameMode(CommandSender sender, String[] words, GameMode mode) {
        Player t = targetOrSelf(sender, words);
        if (t == null) return;
        t.setGameMode(mode);
        // The mode name is lower-cased, for example CREATIVE becomes "creative". Only the sender
        // is told.
        send(sender, "gamemode", p("player", t.getName()), p("mode", mode.name().toLowerCase(Locale.ROOT)));
    }

    private void tpTo(CommandSender sender, String[] words) {
        need(words.length == 1 || words.length == 2);
        // With two words the first player moves to the second; with one word the sender moves to
        // the named player.
        Player who = words.length == 2 ? online(sender, words[0]) : player(sender);
        Player to = online(sender, words[words.length - 1]);
        // A console sender giving one word has already been told that only players can do this.
        if (words.length == 1 && who == null) return;
        if (who == null || to == null) {
            // Names whichever player is missing. For example, with /tpto Alex Steve and Alex
            // offline, Alex is named.
            send(sender, "not-online", p("player", who == null ? words[0] : words[words.length - 1]));
            return;
        }
        who.teleportAsync(to.getLocation());
        send(sender, "teleported", p("player", who.getName()), p("target", to.getName()));
    }

    private void tpHere(CommandSender sender, String[] words) {
        need(words.length == 1);
        Player me = player(sender);
        if (me == null) return;
        Player who = online(sender, words[0]);
        if (who == null) {
            send(sender, "not-online", p("player", words[0]));
            return;
        }
        // The named player moves to where the sender stands now.
        who.teleportAsync(me.getLocation());
        send(sender, "teleported", p("player", who.getName()), p("target", me.getName()));
    }

    // ---- EssentialsX takeover ----------------------------------------------------------

    /**
     * Take money, homes and spawn across from a server that ran EssentialsX, once per feature:
     * each one is marked done in the store, so a later start imports it no more. The import is
     * additive: an account that already holds a balance keeps it, and an EssentialsX home under
     * a name this server already uses is skipped. A player file that cannot be read is counted
     * and left out.
     */
    private void importEssentials(boolean economy, boolean homes, boolean spawnWanted) {
        // The EssentialsX data folder is looked for next to this plugin's own folder, in the same
        // plugins directory.
        File folder = new File(plugin.getDataFolder().getParentFile(), "Essentials");
        // Only the features switched on here: switching something on later must find the files.
        economy = economy && store.meta("essentials-money") == null;
        homes = homes && store.meta("essentials-homes") == null;
        spawnWanted = spawnWanted && store.meta("essentials-spawn") == null;
        // Nothing happens without the folder, or when no switched-on feature still needs
        // importing.
        if (!folder.isDirectory() || !(economy || homes || spawnWanted)) {
            return;
        }
        int accounts = 0;
        int homeCount = 0;
        int unreadable = 0;

        // listFiles gives null when userdata is missing, which is treated below as no files.
        File[] files = new File(folder, "userdata").listFiles((dir, name) -> name.endsWith(".yml"));
        for (File f : files == null ? new File[0] : files) {
            try {
                // The file name without ".yml", four characters, must be a player id. Any other
                // name throws IllegalArgumentException and is counted as unreadable.
                UUID id = UUID.fromString(f.getName().substring(0, f.getName().length() - 4));
                YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                // Two spellings of the last name key are tried, and "?" is used when neither is
                // present.
                String name = y.getString("last-account-name", y.getString("lastAccountName", "?"));

                if (economy && y.contains("money")) {
                    // The value is read as text and parsed. A negative balance becomes 0, and a
                    // value that is not a number throws, so the file is counted as unreadable and
                    // its homes are skipped too.
                    double dollars = Math.max(0.0, Double.parseDouble(String.valueOf(y.get("money"))));
                    long cents = Money.fromDouble(dollars);
                    // Counted only when the ledger reports that it took the balance.
                    if (cents >= 0 && ledger.adopt(id, name, cents)) {
                        accounts++;
                    }
                }

                ConfigurationSection hs = homes ? y.getConfigurationSection("homes") : null;
                if (hs != null) {
                    // The homes this server already has for the player are read once per file,
                    // before any are added.
                    Map<String, Store.Spot> have = store.homes(id);
                    for (String key : hs.getKeys(false)) {
                        String home = key.toLowerCase(Locale.ROOT);
                        Store.Spot at = essentialsSpot(hs.getConfigurationSection(key));
                        // An entry without a usable world, with a name taken here, or with a name
                        // outside the home-name rule is skipped.
                        if (at != null && !have.containsKey(home) && home.matches("[a-z0-9_-]{1,16}")) {
                            store.setHome(id, home, at);
                            homeCount++;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // One count per failing file, whatever step failed.
                unreadable++;
            }
        }

        boolean gotSpawn = false;
        // The EssentialsX spawn is taken only when this server has no spawn point of its own.
        if (spawnWanted && spawn == null) {
            // Reads spawns.default from spawn.yml; a missing file or section gives null from
            // essentialsSpot.
            Store.Spot at = essentialsSpot(YamlConfiguration.loadConfiguration(new File(folder, "spawn.yml"))
                    .getConfigurationSection("spawns.default"));
            if (at != null) {
                spawn = at;
                store.meta("spawn", Store.pack(at));
                gotSpawn = true;
            }
        }

        // Marked done only after the walk, so an import that dies partway runs again next start.
        String today = LocalDate.now().toString();
        // Any non-null value marks the import as done; the date is only what is written.
        if (economy) store.meta("essentials-money", today);
        if (homes) store.meta("essentials-homes", today);
        if (spawnWanted) store.meta("essentials-spawn", today);

        // Say what came across.
        List<String> got = new ArrayList<>();
        // Balances and homes are reported whenever they were imported, even when the count is 0;
        // the spawn only when it was found.
        if (economy) got.add(accounts + " balances");
        if (homes) got.add(homeCount + " homes");
        if (gotSpawn) got.add("the spawn point");
        plugin.getLogger().info("Taken over from EssentialsX: " + (got.isEmpty() ? "nothing" : String.join(", ", got))
                + (unreadable > 0 ? " (" + unreadable + " player files could not be read and were skipped)" : "")
                + ". The EssentialsX files are untouched.");
    }

    /** An EssentialsX spot by world name; a world given by unique id is only followed to a loaded world's name. */
    private static Store.Spot essentialsSpot(ConfigurationSection s) {
        if (s == null) return null;
        // world-name is preferred when present.
        String world = s.getString("world-name");
        if (world == null) {
            // Otherwise world may hold an id or a plain name; an empty value falls through to null
            // below.
            String raw = s.getString("world", "");
            try {
                // UUID.fromString throws for text that is not an id, which leads to the catch. An
                // id whose world is not loaded gives null.
                World w = Bukkit.getWorld(UUID.fromString(raw));
                world = w == null ? null : w.getName();
            } catch (IllegalArgumentException e) {
                // Text that is not an id is used as a world name as it stands, unless it is empty.
                world = raw.isEmpty() ? null : raw;
            }
        }
        // Missing coordinates read as 0, since getDouble without a default returns 0, and yaw and
        // pitch are narrowed to floats.
        return world == null ? null : new Store.Spot(world,
                s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }
}
