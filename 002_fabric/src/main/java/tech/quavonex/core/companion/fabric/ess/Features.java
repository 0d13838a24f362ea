/*
 * Runs a set of switchable server features on a Fabric server: money, homes, teleport requests, a
 * spawn point, AFK marking, kits, staff commands and block and entity protections. enable merges
 * config.json over built-in defaults, opens data.json and builds the ledger and kits, then
 * registers commands and event callbacks that read the switches each time they run. Every
 * command's requirement combines its feature switch with a permission node, so apply, which
 * changes switches and saves them back to config.json, also resends command trees. Event callbacks
 * and a once-a-second tick feed shared activity maps that drive the AFK marker. The server
 * reference is filled in lazily from startup, ticks, joins and commands.
 */
package tech.quavonex.core.companion.fabric.ess;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.quavonex.core.companion.fabric.QuavonexCoreFabric;
import tech.quavonex.core.companion.fabric.ess.Data.Spot;

/**
 * The server features a Fabric server runs, one switch each: money, homes, teleport requests, the spawn point, the AFK marker, kits, the staff commands and the protections. A switch is off
 * until it is switched on, either in config.json or from the web panel.
 */
public final class Features {

    private static final Logger LOG = LoggerFactory.getLogger("QuavonexCore");
    /**
     * Used only by saveConfig; pretty printing keeps config.json readable by hand, and with HTML
     * escaping off, characters such as < or = are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The switches, in order. */
    public static final List<String> KEYS =
            List.of("economy", "homes", "teleport-requests", "spawn", "afk", "kits", "staff-commands", "protection");

    /**
     * A switch: whether it is wanted, and whether it is actually running.
     */
    public record Switch(String key, boolean wanted, boolean running) {}

    /**
     * Holds config.json and data.json, and is also passed on for kits.json.
     */
    private final Path folder = FabricLoader.getInstance().getConfigDir().resolve("shottycore");
    /**
     * Tested on a player's UUID to keep that player out of name suggestions, out of online()
     * lookups by others and out of public AFK lines.
     */
    private final Predicate<UUID> hidden;
    /**
     * The wanted state of each switch. loadConfig fills it and apply changes it; isOn combines it
     * with whether data.json loaded.
     */
    private final Map<String, Boolean> on = new ConcurrentHashMap<>();
    /**
     * Starts empty and is replaced by the merged tree in loadConfig. number, bool and string read
     * from it, and apply writes into its features section.
     */
    private JsonObject config = new JsonObject();
    /**
     * Null until the server has started, ticked, or handled a join or a command; level() returns
     * null while it is null, so no stored spot can be reached yet.
     */
    private MinecraftServer server;

    /** data.json, read once at enable time; null while it cannot be read, which holds back money, homes, the spawn point and kits. */
    private Data data;

    /**
     * Built only when data.json loads. Other code should reach it through ledger(), which also
     * hides it while the economy switch is off.
     */
    private Ledger ledger;
    private Kits kits;
    /**
     * Read from economy.currency-symbol on each loadConfig and fitted onto every amount by
     * money().
     */
    private String symbol = "$";
    /**
     * Any value of zero or below stops tick from marking anyone AFK, though /afk still works.
     */
    private int afkAfterSeconds = 300;
    /**
     * Counts server ticks so the AFK check in tick runs on every 20th one.
     */
    private int ticks;

    /**
     * Keyed by the player who was asked, so a new /tpa to the same player replaces the one still
     * pending.
     */
    private final Map<UUID, Request> requests = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last activity; tick compares it with the idle cutoff.
     */
    private final Map<UUID, Long> lastActive = new HashMap<>();
    /**
     * Each player's block position and view angles from the previous once-a-second check.
     */
    private final Map<UUID, Where> lastSeen = new HashMap<>();
    /** Players currently marked AFK. */
    private final Set<UUID> afk = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so a read from another thread sees the latest constructor's assignment.
     */
    private static volatile Features instance;

    /** The most recently created instance. */
    public static Features get() {
        // Null until a Features has been constructed; each new construction replaces it.
        return instance;
    }

    /** Whether a player holds a permission node. */
    public static boolean allowed(ServerPlayer player, String node) {
        // Passes false as the third argument, the same value cmd passes for staff-only commands.
        return Perms.has(player.createCommandSourceStack(), node, false);
    }

    /** Thrown when a command is used wrongly; its usage line is then shown. */
    static final class Usage extends RuntimeException {}

    /**
     * A command handler; args holds the whitespace-separated words after the label, or is empty
     * when none were typed.
     */
    interface Run {
        void run(CommandSourceStack source, String[] args);
    }

    /**
     * from is the asker; expires is an epoch-millisecond time after which answer treats the
     * request as gone.
     */
    private record Request(UUID from, long expires) {}

    /**
     * tick floors the coordinates, so moving inside one block is not activity, while any turn of
     * the head is.
     */
    private record Where(double x, double y, double z, float yaw, float pitch) {}

    /**
     * Features that cannot run without data.json.
     */
    private static final Set<String> NEED_DATA = Set.of("economy", "homes", "spawn", "kits");

    /**
     * Publishes itself as the instance right away; nothing is read or registered until enable
     * runs.
     */
    public Features(Predicate<UUID> hidden) {
        this.hidden = hidden;
        instance = this;
    }

    public void enable() {
        // Has to come first: the ledger's starting and largest balances are read from the merged
        // config.
        loadConfig();
        try {
            // If this throws, data stays null and isOn then reports economy, homes, spawn and kits
            // as off even when they are wanted.
            data = new Data(folder.resolve("data.json"));
            // Both limits pass through cents(), which turns a negative result into zero.
            ledger = new Ledger(
                    data,
                    cents(number("economy.starting-balance", 250.0)),
                    cents(number("economy.largest-balance", 10_000_000_000_000.0)));
            kits = new Kits(this, data, folder.resolve("kits.json"));
        } catch (IOException | RuntimeException e) {
            LOG.error(
                    "Could not read config/shottycore/data.json - money, homes, spawn and kits stay off until it is repaired: {}",
                    e.toString());
        }

        // The dispatcher may be rebuilt, so commands are added through the callback each time;
        // their requirements read the switches when checked, not here.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> register(dispatcher));

        // Kits are loaded here only when already switched on; switching them on later through
        // apply loads them then.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            if (kits != null && isOn("kits")) kits.load(s);
            // Joins the running keys with commas, or logs "none" when nothing runs.
            LOG.info(
                    "Server features on: {}",
                    state().stream()
                            .filter(Switch::running)
                            .map(Switch::key)
                            .reduce((a, b) -> a + ", " + b)
                            .orElse("none"));
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> onJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> onQuit(handler.player.getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(this::tick);

        // alive is false for a respawn after death, so leaving the End is left alone, and only
        // players with no respawn point of their own are sent to the stored spawn. If its world is
        // gone, go does nothing and the vanilla position stays.
        ServerPlayerEvents.AFTER_RESPAWN.register((before, after, alive) -> {
            // Read on each respawn, so a spawn set later with /setspawn is used without a restart.
            Spot spawn = data == null ? null : data.spawn();
            if (!alive
                    && isOn("spawn")
                    && spawn != null
                    && after.getRespawnConfig() == null) go(after, spawn);
        });

        // Chatting counts as activity.
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> active(sender));

        // Hitting a block counts as activity; the all-blocks lobby rule refuses it.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> {
            if (player instanceof ServerPlayer p) {
                active(p);
                // FAIL cancels the hit for a survival or adventure player while the all-blocks
                // rule is on.
                return lobbyRule("all-blocks", p) ? InteractionResult.FAIL : InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });

        // Using a block counts as activity. A refused use resends the blocks around it so the
        // client doesn't keep showing a change that never happened.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer p) {
                // Counted as activity even when the use is refused below.
                active(p);
                BlockPos pos = hit.getBlockPos();
                if (QuavonexCoreFabric.DEBUG)
                    LOG.info(
                            "[debug] {} clicked {} at {}",
                            name(p),
                            level.getBlockState(pos).getBlock(),
                            pos.toShortString());
                // Passes unless the block kind is shut by protection or the all-blocks lobby rule
                // binds this player.
                if (!(shut(p, level.getBlockState(pos)) || lobbyRule("all-blocks", p))) return InteractionResult.PASS;
                // Clicking a door's top half at y 64 resends y 64, 65, 63 and the block on the
                // clicked face, which covers both halves of a door.
                for (BlockPos at : List.of(pos, pos.above(), pos.below(), pos.relative(hit.getDirection())))
                    p.connection.send(new ClientboundBlockUpdatePacket(level, at));
                // FAIL stops the use server-side; the packets above correct what the client
                // already predicted.
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // Under crop protection, crops are only broken by players holding the bypass.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                !(player instanceof ServerPlayer p)
                        || !(isOn("protection")
                                && bool("protection.crops", true)
                                && crop(state)
                                && !allowed(p, "shottycore.protect.bypass")));

        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Using an item only counts as activity and is never refused.
            if (player instanceof ServerPlayer p) active(p);
            return InteractionResult.PASS;
        });

        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player instanceof ServerPlayer p) {
                active(p);
                // Refused only under the entities lobby rule, and never for hits on players or
                // interaction entities.
                return keepOff(p, entity) ? InteractionResult.FAIL : InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });

        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player instanceof ServerPlayer p) {
                active(p);
                // Right-clicking an entity follows the same rule as hitting one.
                return keepOff(p, entity) ? InteractionResult.FAIL : InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });
    }

    // ---- Configuration ---------------------------------------------------

    /** The settings this file starts from; loadConfig fills in any that config.json leaves out. */
    private static JsonObject defaults() {
        // Parsed anew on each call, so loadConfig and its error path each get a separate tree that
        // later edits do not share.
        return JsonParser.parseString("""
		{
		  "_about": "QuavonexCore on this Fabric server. Each group under features is off until it is switched on, here or on the web panel's Servers page (which writes its choice into this file). A change made in this file needs a restart; one made on the panel applies at once. The kits themselves are in kits.json.",
		  "features": {"economy": false, "homes": false, "teleport-requests": false, "spawn": false, "afk": false, "kits": false, "staff-commands": true, "protection": false},
		  "economy": {"starting-balance": 250, "currency-symbol": "$", "largest-balance": 10000000000000, "baltop-size": 10},
		  "homes": {"limit": 1},
		  "teleport-requests": {"expire-seconds": 120},
		  "spawn": {"new-players-start-there": true},
		  "afk": {"auto-seconds": 300},
		  "protection": {"_about": "What players without shottycore.protect.bypass cannot do while protection is on: trample or break crops, and open or close the kinds of block set to true. The lobby rules after them hold for everyone not in creative mode: items (no picking items up), all-blocks (no using any block: buttons, levers, chests, signs ...), entities (no right-clicking or hitting anything but players and interaction spots) and pressure-plates (pressure plates and tripwires don't notice players); still-water keeps water and lava where they are, never spreading.", "crops": true, "doors": true, "trapdoors": true, "fence-gates": false, "items": false, "all-blocks": false, "entities": false, "pressure-plates": false, "still-water": false}
		}
		""")
                .getAsJsonObject();
    }

    private void loadConfig() {
        Path file = folder.resolve("config.json");
        // Starts from the defaults so that any key the file leaves out still has a value.
        config = defaults();
        try {
            // A missing file is created from the defaults; an existing file is never rewritten
            // here, so defaults it lacks stay in memory until apply saves.
            if (Files.exists(file)) {
                // A file whose top level is not an object throws from getAsJsonObject and ends in
                // the catch below.
                JsonObject mine = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A section in the file overrides the default key by key; a section missing from the
                // file keeps its defaults whole.
                for (var e : mine.entrySet()) {
                    // Merging goes one level deep. With {"economy": {"currency-symbol": "C"}} the
                    // symbol changes and starting-balance stays 250. A non-object such as "homes":
                    // 3 replaces the section whole, so at("homes.limit") finds nothing and the
                    // fallback 1 is used.
                    if (e.getValue().isJsonObject()
                            && config.has(e.getKey())
                            && config.get(e.getKey()).isJsonObject()) {
                        for (var inner : e.getValue().getAsJsonObject().entrySet())
                            config.getAsJsonObject(e.getKey()).add(inner.getKey(), inner.getValue());
                    } else config.add(e.getKey(), e.getValue());
                }
            } else saveConfig();
        } catch (IOException | RuntimeException e) {
            LOG.error("config/shottycore/config.json could not be read, so the defaults are used: {}", e.toString());
            // Starts over from clean defaults so a half-merged tree is never used.
            config = defaults();
        }
        // Read after the merge; a value that is missing or not an object path falls back to off,
        // or to on for staff-commands.
        for (String key : KEYS)
            on.put(key, bool("features." + key, key.equals("staff-commands"))); // only the staff commands default to on
        symbol = string("economy.currency-symbol", "$");
        // The cast truncates, so 90.9 seconds becomes 90.
        afkAfterSeconds = (int) number("afk.auto-seconds", 300.0);
    }

    /**
     * Writes the whole merged tree, defaults included. A failed write is only logged, and the
     * in-memory switches keep their new values.
     */
    private void saveConfig() {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("config.json"), GSON.toJson(config) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.error("Could not write config/shottycore/config.json: {}", e.toString());
        }
    }

    /**
     * Walks a dot-separated path one key at a time. For "protection.crops" it goes config, then
     * the protection object, then crops. It returns null when a step is missing or is not an
     * object, so a key that itself contains a dot can't be reached.
     */
    private JsonElement at(String path) {
        JsonElement here = config;
        for (String part : path.split("\\.")) {
            if (here == null || !here.isJsonObject()) return null;
            here = here.getAsJsonObject().get(part);
        }
        return here;
    }

    /**
     * A string such as "12" parses through Gson's getAsDouble; "abc", an object or a JSON null
     * throws and gives the fallback.
     */
    private double number(String path, double fallback) {
        try {
            JsonElement e = at(path);
            return e == null ? fallback : e.getAsDouble();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * A string value is read with Boolean.parseBoolean, so "yes" or 1 reads as false rather than
     * as the fallback; only a missing key or an object gives the fallback.
     */
    private boolean bool(String path, boolean fallback) {
        try {
            JsonElement e = at(path);
            return e == null ? fallback : e.getAsBoolean();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * A number or boolean primitive comes back as its text; an object or array gives the fallback.
     */
    private String string(String path, String fallback) {
        try {
            JsonElement e = at(path);
            return e == null ? fallback : e.getAsString();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * A negative result is clamped to zero, so a negative starting balance opens accounts at zero.
     */
    private static long cents(double amount) {
        long cents = Money.fromDouble(amount);
        return cents < 0 ? 0 : cents;
    }

    // ---- Feature switches ------------------------------------------------

    /** Running is wanted and the data the feature needs has loaded. */
    boolean isOn(String key) {
        // Economy wanted with data.json unreadable gives false; staff-commands wanted with
        // data.json unreadable gives true, since only the four NEED_DATA features depend on it.
        return on.getOrDefault(key, false) && (data != null || !NEED_DATA.contains(key));
    }

    /** The account book, present only while the economy runs, so the rest of the mod has one thing to ask. */
    Ledger ledger() {
        // Null also when the ledger was built but the switch is off, so callers can treat null as
        // no economy.
        return isOn("economy") ? ledger : null;
    }

    /**
     * Applies a set of switches asked for from the web panel. The change is written into config.json like a hand edit would be, so it also holds after a restart.
     */
    public void apply(MinecraftServer s, Map<String, Boolean> wanted) {
        // Records the server so level() can resolve stored spots even before a tick has run.
        server = s;
        boolean changed = false;
        for (var e : wanted.entrySet()) {
            String key = e.getKey();
            // Unknown keys and values equal to the current state are skipped, so a request that
            // changes nothing writes nothing and resends no command trees.
            if (!KEYS.contains(key)
                    || on.getOrDefault(key, false)
                            == e.getValue()) continue;
            on.put(key, e.getValue());
            // Written into the live tree so that saveConfig below persists it, just as a hand edit
            // would.
            config.getAsJsonObject("features").addProperty(key, e.getValue());
            changed = true;
            // Switching the economy on opens an account for every player already here, as a join does.
            if (e.getValue() && key.equals("economy") && ledger != null)
                for (ServerPlayer p : s.getPlayerList().getPlayers()) ledger.open(p.getUUID(), name(p));
            if (e.getValue() && key.equals("kits") && kits != null) kits.load(s);
            // Switching AFK off drops every mark without a broadcast; the idle times in lastActive
            // are kept.
            if (!e.getValue() && key.equals("afk")) afk.clear();
        }
        if (!changed) return;
        saveConfig();
        LOG.info(
                "Switched from the panel - now: {}",
                String.join(", ", state().stream().map(x -> x.key() + (x.running() ? " on" : " off")).toList()));
        // Resending the command tree keeps tab completion in step with the switches.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) s.getCommands().sendCommands(p);
    }

    /** The switches, in order, each with whether it is wanted and whether it is running. */
    public List<Switch> state() {
        List<Switch> out = new ArrayList<>();
        // wanted is the raw switch; running also needs data.json for the four features that depend
        // on it.
        for (String key : KEYS) out.add(new Switch(key, on.getOrDefault(key, false), isOn(key)));
        return out;
    }

    // ---- Protection ------------------------------------------------------

    /**
     * What counts as a crop for crop protection.
     */
    private static boolean crop(BlockState state) {
        // Farmland counts as a crop, so breaking it is covered by the same rule; melons and
        // pumpkins count, and so do their attached stems.
        return state.is(BlockTags.CROPS)
                || state.is(BlockTags.BEE_GROWABLES)
                || state.getBlock() instanceof FarmlandBlock
                || state.is(Blocks.NETHER_WART)
                || state.is(Blocks.COCOA)
                || state.is(Blocks.SUGAR_CANE)
                || state.is(Blocks.MELON)
                || state.is(Blocks.PUMPKIN)
                || state.is(Blocks.ATTACHED_MELON_STEM)
                || state.is(Blocks.ATTACHED_PUMPKIN_STEM);
    }

    /** Whether a kind of block is closed to this player by the config rather than by its own handle. */
    private boolean shut(ServerPlayer p, BlockState state) {
        // Unlike the lobby rules, this applies in every game mode and gives way only to the bypass
        // node.
        if (!isOn("protection")) return false;
        // Doors and trapdoors default to shut and fence gates to open; a kind whose key is absent
        // from config takes these defaults.
        boolean kind = state.is(BlockTags.DOORS) && bool("protection.doors", true)
                || state.is(BlockTags.TRAPDOORS) && bool("protection.trapdoors", true)
                || state.is(BlockTags.FENCE_GATES) && bool("protection.fence-gates", false);
        return kind && !allowed(p, "shottycore.protect.bypass");
    }

    /**
     * Whether a protection.* lobby rule holds for this entity. Only players are bound, and creative and spectator players are exempt.
     */
    public boolean lobbyRule(String key, Entity entity) {
        // Non-players are never bound, which leaves mobs and other entities free under every lobby
        // rule.
        if (!(entity instanceof ServerPlayer p)) return false;
        if (p.isCreative() || p.isSpectator()) return false;
        // Every lobby key defaults to false, so a rule holds only when config sets it true.
        return isOn("protection") && bool("protection." + key, false);
    }

    /** Whether a world-wide protection is switched on, without naming a player. */
    public boolean worldRule(String key) {
        // The same switch and key test as lobbyRule, without the entity and game-mode checks.
        return isOn("protection") && bool("protection." + key, false);
    }

    /**
     * Under the entities lobby rule nothing is right-clicked or hit but players and interaction entities.
     */
    private boolean keepOff(ServerPlayer p, Entity target) {
        // Players and interaction entities stay usable; anything else is refused only for players
        // the entities rule binds.
        return !(target instanceof Player)
                && !(target instanceof Interaction)
                && lobbyRule("entities", p);
    }

    /** Whether this entity may trample farmland: under crop protection only players holding the bypass may. */
    public boolean mayTrample(Entity entity) {
        // With crop protection off, everything may trample.
        if (!(isOn("protection") && bool("protection.crops", true))) return true;
        // With it on, a non-player entity never may, and creative mode is no exemption.
        return entity instanceof ServerPlayer p && allowed(p, "shottycore.protect.bypass");
    }

    // ---- Commands --------------------------------------------------------

    private void register(CommandDispatcher<CommandSourceStack> d) {
        // Runs first so the rebuilt /clear is in place before the commands below are added.
        ownClear(d);
        // Arguments: switch group, permission node, the everyone flag passed to Perms.has, usage
        // text, whether to suggest player names, the handler, then every label. Here one handler
        // answers to balance, bal and money.
        cmd(d, "economy", "shottycore.balance", true, "[player]", true, this::balance, "balance", "bal", "money");
        cmd(d, "economy", "shottycore.pay", true, "<player> <amount>", true, this::pay, "pay");
        cmd(d, "economy", "shottycore.baltop", true, "[page]", false, this::baltop, "baltop", "balancetop");
        // The second label equals a switch name; it is only a command label and does not touch the
        // switch.
        cmd(d, "economy", "shottycore.eco", false, "give|take|set <player> <amount>, or: reset <player>", false, this::eco, "eco", "economy");
        cmd(d, "homes", "shottycore.home", true, "[name]", false, this::setHome, "sethome");
        cmd(d, "homes", "shottycore.home", true, "[name]", false, this::home, "home");
        cmd(d, "homes", "shottycore.home", true, "", false, this::homes, "homes");
        cmd(d, "homes", "shottycore.home", true, "[name]", false, this::delHome, "delhome");
        cmd(d, "teleport-requests", "shottycore.tpa", true, "<player>", true, this::tpa, "tpa");
        // Both answer labels share answer(); only the yes flag differs.
        cmd(d, "teleport-requests", "shottycore.tpa", true, "", false, (s, a) -> answer(s, true), "tpaccept", "tpyes");
        cmd(d, "teleport-requests", "shottycore.tpa", true, "", false, (s, a) -> answer(s, false), "tpdeny", "tpno");
        cmd(d, "spawn", "shottycore.spawn", true, "", false, this::spawn, "spawn");
        cmd(d, "spawn", "shottycore.setspawn", false, "", false, this::setSpawn, "setspawn");
        cmd(d, "afk", "shottycore.afk", true, "", false, this::afkCommand, "afk");
        cmd(d, "staff-commands", "shottycore.fly", false, "[player]", true, this::fly, "fly");
        cmd(d, "staff-commands", "shottycore.heal", false, "[player]", true, (s, a) -> restore(s, a, true), "heal");
        cmd(d, "staff-commands", "shottycore.feed", false, "[player]", true, (s, a) -> restore(s, a, false), "feed");
        cmd(d, "staff-commands", "shottycore.tp", false, "<player> [to player]", true, this::tpTo, "tpto", "tpo");
        cmd(d, "staff-commands", "shottycore.tphere", false, "<player>", true, this::tpHere, "tphere");
        cmd(d, "staff-commands", "shottycore.gamemode", false, "[player]", true, (s, a) -> gameMode(s, a, GameType.CREATIVE), "gmc");
        cmd(d, "staff-commands", "shottycore.gamemode", false, "[player]", true, (s, a) -> gameMode(s, a, GameType.SURVIVAL), "gms");
        cmd(d, "staff-commands", "shottycore.gamemode", false, "[player]", true, (s, a) -> gameMode(s, a, GameType.ADVENTURE), "gma");
        cmd(d, "staff-commands", "shottycore.gamemode", false, "[player]", true, (s, a) -> gameMode(s, a, GameType.SPECTATOR), "gmsp");
        cmd(d, "staff-commands", "shottycore.clear", false, "[player]", true, this::clear, "ci", "clearinventory");
        // The lambdas read the kits field when a command runs, not when it is registered.
        cmd(d, "kits", "shottycore.kit", true, "[name], or: buy <name>", false, (s, a) -> kits.kit(s, a), "kit", "kits");
        cmd(d, "kits", "shottycore.kit.admin", false, "give|take|reset|shop <player> <kit>, or: reload", false, (s, a) -> kits.admin(s, a), "kitadmin");
    }

    /**
     * Rebuilds vanilla's /clear so that it stays as it was for those vanilla lets use it, and also answers staff holding shottycore.clear with /clear [player].
     */
    private void ownClear(CommandDispatcher<CommandSourceStack> d) {
        // Vanilla's node is fetched before anything is removed so its requirement, command and
        // children can be reused.
        CommandNode<CommandSourceStack> old = d.getRoot().getChild("clear");
        // With no vanilla /clear there is nothing to rebuild, and staff use /ci instead.
        if (old == null) return;
        Predicate<CommandSourceStack> game = old.getRequirement();
        Predicate<CommandSourceStack> staff =
                source -> isOn("staff-commands") && Perms.has(source, "shottycore.clear", false);
        try {
            // Those vanilla allows run vanilla's /clear; everyone else allowed in runs the staff one.
            var mine = Commands.literal("clear")
                    .requires(source -> game.test(source) || staff.test(source))
                    .executes(c -> game.test(c.getSource()) && old.getCommand() != null
                            ? old.getCommand().run(c)
                            : run(c.getSource(), "clear", "[player]", this::clear, new String[] {}));
            // Vanilla's sub-commands are carried over, still behind vanilla's requirement.
            for (CommandNode<CommandSourceStack> child : old.getChildren()) {
                // Each vanilla child is copied with vanilla's requirement added, so a staff-only
                // source never reaches vanilla's target argument.
                var same = child.createBuilder();
                same.requires(game.and(child.getRequirement()));
                // The grandchildren are attached as the existing nodes, not copies.
                for (CommandNode<CommandSourceStack> grand : child.getChildren()) same.then(grand);
                mine.then(same);
            }
            // Offered only to sources vanilla refuses, so this argument and vanilla's never both
            // apply to the same source; word() takes a single name.
            mine.then(Commands.argument("player", StringArgumentType.word())
                    .requires(source -> !game.test(source) && staff.test(source))
                    .suggests((c, b) -> {
                        java.util.List<String> names = new java.util.ArrayList<>();
                        for (ServerPlayer p : c.getSource().getServer().getPlayerList().getPlayers())
                            if (!hidden.test(p.getUUID())) names.add(name(p));
                        return SharedSuggestionProvider.suggest(names, b);
                    })
                    .executes(c -> run(c.getSource(), "clear", "[player]", this::clear, new String[] {
                        StringArgumentType.getString(c, "player")
                    })));
            // Brigadier cannot remove a node, so the old /clear is taken out of the root's maps by
            // reflection before the new one is registered.
            for (String field : List.of("children", "literals", "arguments")) {
                // Removes "clear" from all three of the root's maps by field name. Without this,
                // register would merge into the old node and keep vanilla's requirement; a missing
                // field throws into the catch below.
                var f = CommandNode.class.getDeclaredField(field);
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(d.getRoot())).remove("clear");
            }
            // Registered after the removal, so the root now holds only the rebuilt node.
            d.register(mine);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn(
                    "Could not open /clear to staff, so it stays for operators only; /ci does the same for staff: {}",
                    e.toString());
        }
    }

    /**
     * Registers a command under every name it answers to. The requirement is the feature switch and the permission node together, so a command never shows up in the
     * tab-completion of someone who can't use it.
     */
    private void cmd(
            CommandDispatcher<CommandSourceStack> d,
            String group,
            String node,
            boolean everyone,
            String usage,
            boolean names,
            Run run,
            String... labels) {

        SuggestionProvider<CommandSourceStack> players = (context, builder) -> {
            String typed = builder.getRemaining();
            // Completes only the last word of the greedy text: for "/tpo Alex Bo" the remaining
            // text is "Alex Bo", last is 5, and suggestions replace "Bo" alone.
            int last = typed.lastIndexOf(' ') + 1;
            List<String> online = new ArrayList<>();
            for (ServerPlayer p : context.getSource().getServer().getPlayerList().getPlayers())
                if (!hidden.test(p.getUUID())) online.add(name(p));
            return SharedSuggestionProvider.suggest(online, builder.createOffset(builder.getStart() + last));
        };

        // Each label becomes its own root with the same requirement, handler and argument child.
        for (String label : labels) {
            // Checked both when a command tree is sent and when a command runs.
            var root = Commands.literal(label)
                    .requires(source -> isOn(group) && Perms.has(source, node, everyone))
                    .executes(c -> run(c.getSource(), label, usage, run, new String[] {}))
                    .then(Commands.argument("args", StringArgumentType.greedyString())
                            .suggests(names ? players : null)
                            .executes(c -> run(
                                    c.getSource(), label, usage, run, StringArgumentType.getString(c, "args")
                                            .trim()
                                            .split("\\s+"))));
            d.register(root);
        }
    }

    /**
     * Runs a command's handler: a bad usage prints the usage line, any other failure is logged and reported as an error. A player running any command but /afk counts
     * as active.
     */
    private int run(CommandSourceStack source, String label, String usage, Run run, String[] args) {
        // Records the server so later spot lookups can resolve worlds.
        server = source.getServer();
        ServerPlayer p = source.getPlayer();
        // /afk is left out because active would first clear an existing mark and the handler would
        // then set it again, so a player who is AFK could never switch it off.
        if (p != null && !label.equals("afk")) active(p);
        try {
            run.run(source, args);
        } catch (Usage e) {
            send(source, "usage", v("usage", ("/" + label + " " + usage).trim()));
        } catch (RuntimeException e) {
            LOG.error("/{} failed for {}", label, source.getTextName(), e);
            send(source, "error");
        }
        // Returns 1 whatever happened, so usage errors and failures also count as one run to
        // Brigadier.
        return 1;
    }

    static Map<String, String> v(Object... pairs) {
        Map<String, String> out = new HashMap<>();
        // Reads alternating keys and values, v("page", 2, "pages", 5) gives page=2 and pages=5; an
        // odd trailing key is dropped and a null becomes "null".
        for (int i = 0; i + 1 < pairs.length; i += 2) out.put(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
        return out;
    }

    void send(CommandSourceStack to, String key) {
        send(to, key, Map.of());
    }

    void send(CommandSourceStack to, String key, Map<String, String> vars) {
        to.sendSystemMessage(Text.of(key, vars));
    }

    void send(ServerPlayer to, String key) {
        send(to, key, Map.of());
    }

    void send(ServerPlayer to, String key, Map<String, String> vars) {
        to.sendSystemMessage(Text.of(key, vars));
    }

    /** The money the currency symbol is fitted onto, so eco and pay read the same. */
    String money(long cents) {
        return Money.format(cents, symbol);
    }

    /** Throws Usage so the handler's catch gets to print the usage. */
    static void need(boolean ok) {
        // Runs before any side effect, so a usage error leaves nothing half done.
        if (!ok) throw new Usage();
    }

    static String name(ServerPlayer p) {
        return p.getGameProfile().name();
    }

    /** The player behind the source, if there is one; a console is told it has to be in the game. */
    ServerPlayer player(CommandSourceStack source) {
        // Null means a console or other non-player source, which has already been told the command
        // is for players.
        ServerPlayer p = source.getPlayer();
        if (p == null) send(source, "players-only");
        return p;
    }

    /** An online player by name, or null. */
    private ServerPlayer online(CommandSourceStack viewer, String name) {
        // Finds only players online now, looked up by their exact name.
        ServerPlayer t = viewer.getServer().getPlayerList().getPlayerByName(name);
        if (t == null) return null;
        // A hidden player is only found by themselves, the console and holders of shottycore.staffmode.see.
        ServerPlayer me = viewer.getPlayer();
        // Found when the viewer is the console, is the player themselves, the player isn't hidden,
        // or the viewer holds the see node; otherwise a hidden player reads as offline.
        return me == null || me == t || !hidden.test(t.getUUID()) || Perms.has(viewer, "shottycore.staffmode.see", false) ? t : null;
    }

    private ServerPlayer targetOrSelf(CommandSourceStack source, String[] args) {
        // More than one word prints the usage; no word means the runner, which is null for a
        // console.
        need(args.length <= 1);
        if (args.length == 0) return player(source);
        ServerPlayer t = online(source, args[0]);
        if (t == null) send(source, "not-online", v("player", args[0]));
        return t;
    }

    /**
     * The account an eco or pay names - the online player first, then any name the book knows - or says so and returns null. It never creates one for an unknown name.
     */
    private UUID account(CommandSourceStack source, String name) {
        ServerPlayer t = online(source, name);
        // An online name maps to its UUID; otherwise the ledger is asked for the name.
        UUID id = t != null ? t.getUUID() : ledger.byName(name).orElse(null);
        // An online player whose UUID the book does not hold is reported the same way as an
        // unknown name.
        if (id != null && ledger.has(id)) return id;
        send(source, "no-account", v("player", name));
        return null;
    }

    // ---- Where ------------------------------------------------------------

    private static Spot spot(ServerPlayer p) {
        // The world is stored as the dimension's identifier string so level() can find it again.
        return new Spot(
                p.level().dimension().identifier().toString(),
                p.getX(),
                p.getY(),
                p.getZ(),
                p.getYRot(),
                p.getXRot());
    }

    /** The loaded world a stored spot names, or null when it has gone missing - a deleted world must read as a miss, not a crash. */
    private ServerLevel level(Spot s) {
        // tryParse gives null for a malformed name, and getLevel gives null for a dimension that
        // isn't loaded.
        Identifier id = s == null ? null : Identifier.tryParse(s.world());
        return id != null && server != null ? server.getLevel(ResourceKey.create(Registries.DIMENSION, id)) : null;
    }

    private boolean go(ServerPlayer p, Spot to) {
        ServerLevel level = level(to);
        if (level == null) return false;
        // The empty set makes every coordinate and angle absolute.
        p.teleportTo(level, to.x(), to.y(), to.z(), Set.of(), to.yaw(), to.pitch(), false);
        // Returns false only when the target world can't be resolved.
        return true;
    }

    // ---- Money ------------------------------------------------------------

    private void balance(CommandSourceStack source, String[] args) {
        need(args.length <= 1);
        // Without the others node, a given name is ignored and the runner's own balance is shown.
        if (args.length != 0 && Perms.has(source, "shottycore.balance.others", false)) {
            UUID id = account(source, args[0]);
            if (id != null)
                send(
                        source,
                        "bal-other",
                        v("player", ledger.nameOf(id), "amount", money(ledger.balance(id))));
            return;
        }
        ServerPlayer p = player(source);
        if (p != null) send(source, "bal-self", v("amount", money(ledger.balance(p.getUUID()))));
    }

    private void pay(CommandSourceStack source, String[] args) {
        // Exactly a name and an amount, in that order.
        need(args.length == 2);
        ServerPlayer from = player(source);
        if (from == null) return;
        // A negative result from Money.parse is treated as a bad amount.
        long cents = Money.parse(args[1]);
        if (cents < 0) {
            send(source, "bad-amount");
            return;
        }
        UUID to = account(source, args[0]);
        if (to == null) return;
        // Compared after the account lookup, so paying yourself under your own name is refused.
        if (to.equals(from.getUUID())) {
            send(source, "pay-self");
            return;
        }

        // The ledger decides the outcome; this method only reports it.
        var r = ledger.transfer(from.getUUID(), to, cents);
        switch (r.outcome()) {
            case OK -> {
                send(source, "pay-sent", v(
                        "amount",
                        money(cents),
                        "player",
                        ledger.nameOf(to),
                        "balance",
                        money(r.balance())));
                // Looked up by UUID, so an account named through the ledger but offline gets no
                // notice.
                ServerPlayer other =
                        source.getServer().getPlayerList().getPlayer(to);
                if (other != null)
                    send(other, "pay-received", v("player", name(from), "amount", money(cents)));
            }
            case NOT_ENOUGH -> send(source, "not-enough", v("balance", money(r.balance())));
            case TOO_MUCH -> send(source, "too-much", v("player", ledger.nameOf(to)));
            // Any other outcome is reported as a bad amount.
            default -> send(source, "bad-amount");
        }
    }

    private void baltop(CommandSourceStack source, String[] args) {
        need(args.length <= 1);
        // At least one line per page, however small the setting.
        int per = Math.max(1, (int) number("economy.baltop-size", 10.0));
        // Rounds up: 23 accounts at 10 per page gives (23 + 9) / 10 = 3 pages, and an empty book
        // still has page 1.
        int pages = Math.max(1, (ledger.size() + per - 1) / per);
        int page = 1;
        if (args.length == 1) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                // A page that isn't a whole number prints the usage.
                throw new Usage();
            }
        }
        // Clamped to 1..pages, so page 0 shows page 1 and page 9 of 3 shows page 3.
        page = Math.max(1, Math.min(pages, page));

        send(source, "baltop-header", v("page", page, "pages", pages));
        // The offset into the ordering: page 2 at 10 per page starts at 20 and, with the
        // pre-increment, prints ranks 21 to 30.
        int rank = (page - 1) * per;
        for (var a : ledger.top(rank, per))
            send(source, "baltop-line", v("rank", ++rank, "player", a.name(), "amount", money(a.cents())));
    }

    private void eco(CommandSourceStack source, String[] args) {
        need(args.length >= 2);
        // Lower-cased so GIVE and give behave the same.
        String what = args[0].toLowerCase(Locale.ROOT);
        // reset takes exactly a name; give, take and set take a name and an amount, and any other
        // word prints the usage.
        need((what.equals("reset") ? args.length == 2 : args.length == 3 && List.of("give", "take", "set").contains(what)));

        UUID id = account(source, args[1]);
        if (id == null) return;
        // reset restores the configured starting balance, clamped to zero or more.
        long cents = what.equals("reset")
                ? cents(number("economy.starting-balance", 250.0))
                // Setting a balance to zero is allowed, however the zero is written.
                : args[2].matches("0+(\\.0{1,2})?") && what.equals("set") ? 0 : Money.parse(args[2]);
        if (cents < 0) {
            send(source, "bad-amount");
            return;
        }
        String name = ledger.nameOf(id);

        // set and reset both end in ledger.set; only the amount differs.
        var r =
                switch (what) {
                    case "give" -> ledger.deposit(id, name, cents);
                    case "take" -> ledger.withdraw(id, cents);
                    default -> ledger.set(id, name, cents);
                };
        switch (r.outcome()) {
            case OK -> {
                send(source, "eco-done", v("player", name, "balance", money(r.balance())));
                LOG.info(
                        "{} used /eco {} on {}{} -> {}",
                        source.getTextName(),
                        what,
                        name,
                        what.equals("reset") ? "" : " " + money(cents),
                        money(r.balance()));
            }
            case NOT_ENOUGH -> send(source, "eco-not-enough", v("player", name, "balance", money(r.balance())));
            case TOO_MUCH -> send(source, "too-much", v("player", name));
            default -> send(source, "bad-amount");
        }
    }

    // ---- Homes ------------------------------------------------------------

    private int homeLimit(ServerPlayer pl) {
        // The configured limit, raised to at least 1, is the fallback for Perms.highest, so a
        // homes.limit of 0 still allows one home.
        return Perms.highest(pl, "shottycore.homes.limit.", Math.max(1, (int) number("homes.limit", 1.0)));
    }

    /** With no name given, the home is called "home". */
    private static String homeName(String[] args) {
        // Lower-cased, so Base and base name the same home.
        return args.length == 0 ? "home" : args[0].toLowerCase(Locale.ROOT);
    }

    private void setHome(CommandSourceStack source, String[] args) {
        need(args.length <= 1);
        ServerPlayer pl = player(source);
        if (pl == null) return;
        String name = homeName(args);
        // Allows 1 to 16 characters of a to z, digits, underscore and hyphen.
        if (!name.matches("[a-z0-9_-]{1,16}")) {
            send(source, "home-bad-name");
            return;
        }
        Map<String, Spot> homes = data.homes(pl.getUUID());
        int limit = homeLimit(pl);
        // Replacing an existing home is allowed even at the limit; only a new name counts against
        // it.
        if (!homes.containsKey(name) && homes.size() >= limit) {
            send(source, "home-limit", v("limit", limit, "homes", String.join(", ", homes.keySet())));
            return;
        }
        data.setHome(pl.getUUID(), name, spot(pl));
        send(source, "home-set", v("name", name));
    }

    private void home(CommandSourceStack source, String[] args) {
        need(args.length <= 1);
        ServerPlayer pl = player(source);
        if (pl == null) return;
        Map<String, Spot> homes = data.homes(pl.getUUID());
        if (homes.isEmpty()) {
            send(source, "home-none");
            return;
        }
        // A given name is used as typed, lower-cased; with no name, a single home is used whatever
        // its name, and with several the one called "home" is used, else none.
        String name = args.length == 1
                ? args[0].toLowerCase(Locale.ROOT)
                : homes.size() == 1
                        ? homes.keySet().iterator().next()
                        : homes.containsKey("home") ? "home" : null;
        if (name == null) {
            // With several homes and none named "home", the list is shown instead.
            homes(source, args);
            return;
        }
        Spot at = homes.get(name);
        if (at == null) {
            send(source, "home-unknown", v("name", name, "homes", String.join(", ", homes.keySet())));
            return;
        }
        // The home exists but its world can't be resolved.
        if (!go(pl, at)) send(source, "home-world");
    }

    /**
     * Any arguments are ignored.
     */
    private void homes(CommandSourceStack source, String[] args) {
        ServerPlayer pl = player(source);
        if (pl == null) return;
        Map<String, Spot> homes = data.homes(pl.getUUID());
        if (homes.isEmpty()) send(source, "home-none");
        else send(source, "home-list", v(
                "count", homes.size(),
                "limit", homeLimit(pl),
                "homes", String.join(", ", homes.keySet())));
    }

    private void delHome(CommandSourceStack source, String[] args) {
        need(args.length <= 1);
        ServerPlayer pl = player(source);
        if (pl == null) return;
        String name = homeName(args);
        // Deletes under the same lower-cased default name as /sethome.
        if (data.delHome(pl.getUUID(), name)) send(source, "home-deleted", v("name", name));
        else send(source, "home-unknown", v("name", name, "homes", String.join(", ", data.homes(pl.getUUID()).keySet())));
    }

    // ---- Teleport requests ------------------------------------------------

    private void tpa(CommandSourceStack source, String[] args) {
        need(args.length == 1);
        ServerPlayer from = player(source);
        if (from == null) return;
        ServerPlayer to = online(source, args[0]);
        if (to == null) {
            send(source, "not-online", v("player", args[0]));
            return;
        }
        if (to == from) {
            send(source, "tpa-self");
            return;
        }
        // At least 10 seconds: an expire-seconds of 5 still gives 10, stored as now plus 10000 ms.
        int seconds = Math.max(10, (int) number("teleport-requests.expire-seconds", 120.0));
        // Replaces any pending request to the same player, from anyone.
        requests.put(to.getUUID(), new Request(from.getUUID(), System.currentTimeMillis() + seconds * 1000L));
        send(source, "tpa-sent", v("player", name(to), "seconds", seconds));
        send(to, "tpa-received", v("player", name(from)));
    }

    private void answer(CommandSourceStack source, boolean yes) {
        ServerPlayer to = player(source);
        if (to == null) return;
        // Removed before the checks, so a request can be answered only once and an expired one is
        // discarded.
        Request r = requests.remove(to.getUUID());
        ServerPlayer from = r == null || r.expires() < System.currentTimeMillis()
                ? null
                : source.getServer().getPlayerList().getPlayer(r.from());
        if (from == null) {
            send(source, "tpa-none");
            return;
        }
        if (yes) {
            send(from, "tpa-accepted", v("player", name(to)));
            send(source, "tpa-accepted-self", v("player", name(from)));
            // The asker goes to where the accepter stands at the moment of accepting.
            go(from, spot(to));
        } else {
            send(from, "tpa-denied", v("player", name(to)));
            send(source, "tpa-denied-self", v("player", name(from)));
        }
    }

    // ---- Spawn ------------------------------------------------------------

    /** Our own spawn point when one is set and its world is loaded; otherwise the world's spawn. */
    private Spot spawnPoint() {
        // The stored spot is used only when its world resolves; otherwise the world's own respawn
        // point is built instead.
        Spot set = data.spawn();
        if (level(set) != null) return set;
        var world = server.getRespawnData();
        // The block position is centred by adding 0.5 to x and z, so the player lands mid-block.
        return new Spot(
                world.dimension().identifier().toString(),
                world.pos().getX() + 0.5,
                world.pos().getY(),
                world.pos().getZ() + 0.5,
                world.yaw(),
                world.pitch());
    }

    private void spawn(CommandSourceStack source, String[] args) {
        ServerPlayer pl = player(source);
        // go's result is ignored, so a missing world here just leaves the player where they are.
        if (pl != null) go(pl, spawnPoint());
    }

    private void setSpawn(CommandSourceStack source, String[] args) {
        ServerPlayer pl = player(source);
        if (pl == null) return;
        // Stored as the runner's exact position and facing.
        data.spawn(spot(pl));
        send(source, "spawn-set");
    }

    // ---- AFK ---------------------------------------------------------------

    private void afkCommand(CommandSourceStack source, String[] args) {
        ServerPlayer pl = player(source);
        // Toggles: a marked player is unmarked, and anyone else is marked.
        if (pl != null) setAfk(pl, !afk.contains(pl.getUUID()));
    }

    /** Shared by /afk and the idle timer; does nothing when the player is already in that state. */
    private void setAfk(ServerPlayer pl, boolean away) {
        // add returns false when already marked and remove when not, so a repeated call returns
        // before the timer reset and broadcast.
        if (away ? !afk.add(pl.getUUID()) : !afk.remove(pl.getUUID())) return;
        // Resets the idle timer in both directions, so tick waits a full interval after each
        // change.
        lastActive.put(pl.getUUID(), System.currentTimeMillis());
        // A hidden player's change is shown to them alone.
        MutableComponent line = Text.of(away ? "afk-on" : "afk-off", v("player", name(pl)));
        // Everyone online sees the line unless the player is hidden.
        if (hidden.test(pl.getUUID())) pl.sendSystemMessage(line);
        else for (ServerPlayer viewer : pl.level().getServer().getPlayerList().getPlayers()) viewer.sendSystemMessage(line);
    }

    /**
     * Anything the player did means they are here: the idle timer restarts, and being AFK ends.
     */
    private void active(ServerPlayer pl) {
        // A no-op while AFK is off, which leaves lastActive untouched then.
        if (pl == null || !isOn("afk")) return;
        lastActive.put(pl.getUUID(), System.currentTimeMillis());
        // Ending the mark goes through setAfk so the change is announced.
        if (afk.contains(pl.getUUID())) setAfk(pl, false);
    }

    // ---- Timers and joins -------------------------------------------------

    private void tick(MinecraftServer s) {
        server = s;
        // Runs on every 20th tick, about once a second at the normal tick rate, and only while AFK
        // is on.
        if (++ticks % 20 != 0 || !isOn("afk")) return; // checked once a second

        long now = System.currentTimeMillis();
        // With 300 seconds the cutoff is now minus 300000 ms; activity older than that counts as
        // idle.
        long cutoff = now - afkAfterSeconds * 1000L;
        for (ServerPlayer pl : s.getPlayerList().getPlayers()) {
            UUID id = pl.getUUID();
            // Moving to another block or turning counts as activity.
            Where here = new Where(
                    Math.floor(pl.getX()),
                    Math.floor(pl.getY()),
                    Math.floor(pl.getZ()),
                    pl.getYRot(),
                    pl.getXRot());
            // put returns the previous sighting; the first check after a join has none and counts
            // as no movement.
            Where before = lastSeen.put(id, here);
            // A new block or any change of angle counts as activity, and the idle check is skipped
            // for this player.
            if (before != null && !before.equals(here)) {
                active(pl);
                continue;
            }
            // A missing time defaults to Long.MAX_VALUE, which is never below the cutoff, so a
            // player with no recorded time is never marked.
            if (afkAfterSeconds > 0 && !afk.contains(id) && lastActive.getOrDefault(id, Long.MAX_VALUE) < cutoff)
                setAfk(pl, true);
        }
    }

    private void onJoin(ServerPlayer pl) {
        server = pl.level().getServer();
        // Seeds the idle timer so tick measures from the join.
        lastActive.put(pl.getUUID(), System.currentTimeMillis()); // nobody joins as AFK

        // Accounts are opened only while the economy runs; apply opens them for players online
        // when it is switched on.
        Ledger money = ledger();
        if (money != null) {
            try {
                money.open(pl.getUUID(), name(pl));
            } catch (RuntimeException e) {
                // A failure is logged and the join goes on.
                LOG.error("Could not open an account for {}", name(pl), e);
            }
        }
        Spot spawn = data == null ? null : data.spawn();
        if (isOn("spawn")
                && spawn != null
                && bool("spawn.new-players-start-there", true)
                && pl.getStats().getValue(Stats.CUSTOM.get(Stats.LEAVE_GAME)) == 0)
            // A first-time player is moved to the spawn point once the join has been handled.
            server.execute(() -> {
                // Skipped if the player left before the task ran.
                if (!pl.hasDisconnected()) go(pl, spawn);
            });
    }

    private void onQuit(UUID id) {
        // Drops the request made to this player, then every request this player made.
        requests.remove(id);
        requests.values().removeIf(r -> r.from().equals(id));
        lastActive.remove(id);
        lastSeen.remove(id);
        afk.remove(id);
        // Kits get told as well, when they were built.
        if (kits != null) kits.forget(id);
    }

    // ---- Staff commands ----------------------------------------------------

    private void fly(CommandSourceStack source, String[] args) {
        ServerPlayer t = targetOrSelf(source, args);
        if (t == null) return;
        // Toggles the ability to fly.
        boolean now = !t.getAbilities().mayfly;
        t.getAbilities().mayfly = now;
        // Removing the ability also ends a flight in progress.
        if (!now) t.getAbilities().flying = false;
        // Sends the changed abilities to the client.
        t.onUpdateAbilities();
        send(source, now ? "fly-on" : "fly-off", v("player", name(t)));
        // The target is told too when someone else ran it.
        if (t != source.getPlayer()) send(t, now ? "fly-on" : "fly-off", v("player", name(t)));
    }

    private void restore(CommandSourceStack source, String[] args, boolean health) {
        ServerPlayer t = targetOrSelf(source, args);
        if (t == null) return;
        if (health) {
            // Only heal restores health and puts out fire.
            t.setHealth(t.getMaxHealth());
            t.clearFire();
        }
        // Heal and feed both fill food and saturation to 20.
        t.getFoodData().setFoodLevel(20);
        t.getFoodData().setSaturation(20);
        send(source, health ? "healed" : "fed", v("player", name(t)));
    }

    private void clear(CommandSourceStack source, String[] args) {
        ServerPlayer t = targetOrSelf(source, args);
        if (t == null) return;
        boolean self = t == source.getPlayer();
        // Clearing someone else also needs the others node, checked after the target is found.
        if (!self && !Perms.has(source, "shottycore.clear.others", false)) {
            send(source, "clear-others");
            return;
        }
        // Matches every stack, with -1 for no count limit, and includes the crafting grid; returns
        // the number of items removed.
        int items = t.getInventory()
                .clearOrCountMatchingItems(stack -> true, false, -1, t.inventoryMenu.getCraftSlots());
        // Pushes the changes to the client's open menu and its inventory view.
        t.containerMenu.broadcastChanges();
        t.inventoryMenu.slotsChanged(t.getInventory());
        send(source, self ? "cleared" : "cleared-other", v("player", name(t), "count", items));
        if (!self) send(t, "cleared-by", v("player", source.getTextName()));
    }

    private void gameMode(CommandSourceStack source, String[] args, GameType mode) {
        ServerPlayer t = targetOrSelf(source, args);
        if (t == null) return;
        // Whether the mode changed or not, the sender is told the mode named.
        t.setGameMode(mode);
        send(source, "gamemode", v("player", name(t), "mode", mode.getName()));
    }

    private void tpTo(CommandSourceStack source, String[] args) {
        // "/tpo a b" moves a to b; with one name, the player running it is moved.
        need(args.length == 1 || args.length == 2);
        // With two names the first is moved; with one, the runner is moved and is null for a
        // console.
        ServerPlayer who = args.length == 2 ? online(source, args[0]) : player(source);
        ServerPlayer to = online(source, args[args.length - 1]);
        // Returns here when the one-name form has no runner.
        if (args.length == 1 && who == null) return; // player() already said so
        if (who == null || to == null) {
            // Names whichever lookup failed, checking the mover first.
            send(source, "not-online", v("player", who == null ? args[0] : args[args.length - 1]));
            return;
        }
        // The mover lands at the target's position and facing at this moment.
        go(who, spot(to));
        send(source, "teleported", v("player", name(who), "target", name(to)));
    }

    private void tpHere(CommandSourceStack source, String[] args) {
        need(args.length == 1);
        // Only a player can call someone to themselves.
        ServerPlayer me = player(source);
        if (me == null) return;
        ServerPlayer who = online(source, args[0]);
        if (who == null) {
            send(source, "not-online", v("player", args[0]));
            return;
        }
        // The named player lands at the runner's current position and facing.
        go(who, spot(me));
        send(source, "teleported", v("player", name(who), "target", name(me)));
    }
}
