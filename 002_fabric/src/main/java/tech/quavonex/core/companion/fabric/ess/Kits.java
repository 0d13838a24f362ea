package tech.quavonex.core.companion.fabric.ess;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kits from kits.json, shown in one chest menu, with a wait per player per kit.
 *
 * <p><b>kits.json</b> ({@code {"kits": {..}}}) has one entry per kit: a {@code title}, an {@code icon}, a {@code wait}
 * ("30", "5s", "30m", "12h2m", "1d", "once"), a {@code price}, some {@code money}, and {@code items} as lines like
 * {@code "diamond 16"} or {@code "iron_chestplate 1 protection:4 unbreaking:3"}. A kit that can't work is left out
 * with one warning line, and a missing or unknown {@code icon} becomes a chest.
 *
 * <p>Waits are kept per player and per kit; a "once" kit can't be taken again after the first taking. A kit with a
 * price has to be bought before it can be taken, and taking it still follows its wait. A kit is only handed out
 * when its items fit into the player's empty slots.
 */
final class Kits {

    /**
     * A kit as kits.json describes it.
     *
     * @param id       the name given to it in kits.json
     * @param title    the name shown in the menu and in messages
     * @param icon     the item standing in the menu
     * @param waitMs   the wait between two takings in ms, a minus for once ever
     * @param priceCents what buying the kit costs in cents, 0 when it is only there to be taken
     * @param moneyCents the money in the kit in cents
     * @param items    the items, already stacked and enchanted
     * @param contents the kit's lines as the menu lists them ("9x Diamond (Sharpness 4)")
     */
    record Kit(String id, String title, Item icon, long waitMs, long priceCents, long moneyCents,
               List<ItemStack> items, List<String> contents) {
    }

    private static final Logger LOG = LoggerFactory.getLogger("QuavonexCore");

    /**
     * One unit of a wait: how many of them and of what.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhdw])");

    private final Features f;

    private final Data data;
    private final Path file;
    private final Map<String, Kit> kits = new LinkedHashMap<>();

    /**
     * Which kit a player is about to buy and until when that is still valid.
     */
    private final Map<UUID, String> confirming = new HashMap<>();

    Kits(Features f, Data data, Path file) {
        this.f = f;
        this.data = data;
        this.file = file;
    }

    /**
     * A wait as kits.json writes it, the number of milliseconds.
     *
     * @param text a number of seconds or a combination like {@code 1d 2h}
     * @return the wait in ms, or -1 for once or a text that is no wait
     */
    static long wait(String text) {
        if (text == null) {
            return -1L;
        }
        var t = text.trim().toLowerCase(Locale.ROOT);
        // A bare number of up to nine digits is seconds: "30" is 30_000 ms.
        if (t.matches("\\d{1,9}")) {
            return Long.parseLong(t) * 1000L;
        }
        // The whole text must be number-unit pairs, so "12h2m" passes while "once", "1x" or ""
        // give -1.
        if (!t.matches("(\\d+\\s*[smhdw]\\s*)+")) {
            return -1L;
        }
        var total = 0L;
        // Example: "1d 2h" is 86_400_000 + 7_200_000 = 93_600_000 ms.
        for (var m = PART.matcher(t); m.find(); ) {
            var n = Long.parseLong(m.group(1));
            total += n * switch (m.group(2)) {
                case "s" -> 1000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                // Only w can reach here, as the check above allows no other letter.
                default -> 604_800_000L;
            };
        }
        return total;
    }

    /**
     * How long is left, as "2h 4m", "13d" or "37s": rounded up to whole seconds, at most two units.
     *
     * @param ms the time left
     * @return the time as text
     */
    static String left(long ms) {
        // Rounded up and never below 1s, so 0 or 1 ms shows "1s". Example: 90_061_000 ms is 90_061
        // s, which is 1 day, 1 hour and 1 second, shown as "1d 1h".
        var s = Math.max(1L, (ms + 999) / 1000);
        var d = s / 86_400;
        var h = (s % 86_400) / 3600;
        var m = (s % 3600) / 60;
        if (d > 0) {
            return d + "d" + (h > 0 ? " " + h + "h" : "");
        }
        if (h > 0) {
            return h + "h" + (m > 0 ? " " + m + "m" : "");
        }
        // From one minute up the seconds are dropped: 61_000 ms shows "1m".
        return m > 0 ? m + "m" : s + "s";
    }

    /**
     * An item key turned into a name: {@code iron_chestplate} is {@code Iron Chestplate}.
     */
    static String pretty(String key) {
        var out = new StringBuilder();
        // Empty words from double or edge underscores are skipped.
        for (var word : key.toLowerCase(Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }

    private static Item item(String name) {
        var id = Identifier.tryParse(name.toLowerCase(Locale.ROOT));
        var item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        // Air counts as no item, so it can be neither a kit item nor an icon.
        return item == null || item == Items.AIR ? null : item;
    }

    /**
     * Reads kits.json, dropping what cannot work with one warning line about it.
     */
    void load(MinecraftServer server) {
        // Cleared first so that a reload drops kits no longer in the file. A failure later in the
        // file keeps only the kits read before it.
        kits.clear();
        try {
            // On first start the bundled default is copied in. Without that resource the read
            // below fails, the error is logged and there are no kits.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                try (var in = Kits.class.getResourceAsStream("/shottycore-kits.json")) {
                    if (in != null) {
                        Files.copy(in, file);
                    }
                }
            }
            var all = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("kits");
            for (var e : (all != null && all.isJsonObject() ? all.getAsJsonObject() : new JsonObject()).entrySet()) {
                var id = e.getKey().toLowerCase(Locale.ROOT);
                // "buy" is refused because /kit buy <name> reads a first word of "buy" as buying,
                // so a kit with that name could never be taken. Names are lowercased here and in
                // find, so lookups ignore case. Two keys differing only in case end as one kit:
                // the later entry wins, in the first one's place.
                if (!e.getValue().isJsonObject() || !id.matches("[a-z0-9_-]{1,24}") || id.equals("buy")) {
                    LOG.warn("kits.json: \"{}\" can't be a kit name - skipped", e.getKey());
                    continue;
                }
                var k = e.getValue().getAsJsonObject();
                var items = new ArrayList<ItemStack>();
                var contents = new ArrayList<String>();
                if (k.has("items") && k.get("items").isJsonArray()) {
                    for (var line : k.getAsJsonArray("items")) {
                        item(server, id, line.getAsString(), items, contents);
                    }
                }
                // A missing, negative or non-numeric money value ends up as 0.
                var money = Math.max(0L, Money.fromDouble(Math.max(0.0, number(k, "money"))));
                if (money > 0) {
                    contents.add(f.money(money));
                }
                if (items.isEmpty() && money == 0) {
                    LOG.warn("kits.json: kit \"{}\" has nothing in it - skipped", e.getKey());
                    continue;
                }
                var icon = k.has("icon") ? item(k.get("icon").getAsString()) : null;
                var every = k.has("wait") ? k.get("wait").getAsString() : null;
                // A missing wait and "once" both give -1 without a warning. Any other text that
                // isn't a wait is warned about and also becomes once.
                if (wait(every) < 0 && every != null && !every.trim().equalsIgnoreCase("once")) {
                    LOG.warn("kits.json, kit \"{}\": the wait \"{}\" is not understood " +
                            "(use 1d, 12h, 30m ... or once) - treated as once", e.getKey(), every);
                }
                // Without a title, id "starter" is shown as "Starter kit".
                kits.put(id, new Kit(id, k.has("title") ? k.get("title").getAsString() : pretty(id) + " kit",
                        icon == null ? Items.CHEST : icon, wait(every),
                        Math.max(0L, Money.fromDouble(Math.max(0.0, number(k, "price")))), money,
                        List.copyOf(items), List.copyOf(contents)));
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Could not read {}: {}", file, e.toString());
        }
        LOG.info("Kits: {}", kits.isEmpty() ? "none" : String.join(", ", kits.keySet()));
    }

    private static double number(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsDouble() : 0.0;
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    /**
     * One kits.json line, {@code diamond 16 protection:4}.
     */
    private void item(MinecraftServer server, String kit, String line,
                      List<ItemStack> items, List<String> contents) {
        var parts = line.trim().split("\\s+");
        var item = item(parts[0]);
        if (item == null) {
            LOG.warn("kits.json, kit \"{}\": there is no item called {} - left out", kit, parts[0]);
            return;
        }
        var amount = 1;
        var enchants = new LinkedHashMap<Holder<Enchantment>, Integer>();
        var shown = new ArrayList<String>();
        var registry = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (var i = 1; i < parts.length; i++) {
            try {
                if (!parts[i].contains(":")) {
                    // A word without a colon is the amount, kept between 1 and 2304. When there
                    // are several, the last one wins.
                    amount = Math.max(1, Math.min(2304, Integer.parseInt(parts[i])));
                    continue;
                }
                var e = parts[i].split(":", 2);
                var id = Identifier.tryParse(e[0].toLowerCase(Locale.ROOT));
                var ench = id == null ? null
                        : registry.get(id).orElse(null);
                if (ench == null) {
                    LOG.warn("kits.json, kit \"{}\": there is no enchantment called {} - left out", kit, e[0]);
                    continue;
                }
                // Levels below 1 are applied as 1.
                enchants.put(ench, Math.max(1, Integer.parseInt(e[1])));
                shown.add(pretty(e[0]) + " " + Integer.parseInt(e[1]));
            } catch (IllegalArgumentException ex) {
                LOG.warn("kits.json, kit \"{}\": \"{}\" in \"{}\" is not understood - ignored", kit, parts[i], line);
            }
        }
        contents.add(amount + "x " + pretty(parts[0])
                + (shown.isEmpty() ? "" : " (" + String.join(", ", shown) + ")"));
        // Amounts are split into full stacks: "diamond 130" gives 64, 64 and 2, three stacks
        // needing three slots. Every stack gets all the enchantments.
        var max = Math.max(1, new ItemStack(item).getMaxStackSize());
        for (var left = amount; left > 0; left -= max) {
            var stack = new ItemStack(item, Math.min(left, max));
            enchants.forEach(stack::enchant);
            items.add(stack);
        }
    }

    /**
     * Whether the kit is sold and the player has not bought it yet.
     */
    private boolean locked(UUID id, Kit kit) {
        return kit.priceCents() > 0 && !data.kitAccess(id, kit.id());
    }

    /**
     * The wait until the kit can be taken again, in ms, 0 when it can be taken now and a minus when it never can.
     */
    private long waitLeft(UUID id, Kit kit) {
        var used = data.kitUsed(id, kit.id());
        // 0 or less means never taken. /kitadmin reset writes 0, so after a reset even a one-time
        // kit can be taken again.
        if (used <= 0) {
            return 0;
        }
        if (kit.waitMs() < 0) {
            return -1;
        }
        // Example: taken at 1_000 with a 60_000 ms wait, and now 31_000, leaves 30_000 ms.
        return Math.max(0, used + kit.waitMs() - System.currentTimeMillis());
    }

    /**
     * Takes a kit, once it is unlocked, off its wait and its items fit into empty slots.
     */
    private void take(ServerPlayer pl, Kit kit) {
        var id = pl.getUUID();
        if (locked(id, kit)) {
            f.send(pl, "kit-locked",
                    Features.v("kit", kit.title(), "price", f.money(kit.priceCents()), "id", kit.id()));
            return;
        }
        var left = waitLeft(id, kit);
        if (left != 0) {
            f.send(pl, "kit-wait", Features.v("kit", kit.title(),
                    "time", left < 0 ? "never: it is a one-time kit" : left(left)));
            return;
        }
        var free = 0;
        // Only empty slots count, not room on partial stacks. A kit needs one empty slot per stack
        // in items, even if its items could merge into stacks the player already has.
        for (var slot : pl.getInventory().getNonEquipmentItems()) {
            if (slot.isEmpty()) {
                free++;
            }
        }
        if (free < kit.items().size()) {
            f.send(pl, "kit-space", Features.v("slots", kit.items().size()));
            return;
        }
        // The taking is recorded before any item is handed out.
        data.kitUsed(id, kit.id(), System.currentTimeMillis());
        for (var item : kit.items()) {
            // add can shrink the stack passed to it, so a copy keeps the kit's own stacks whole
            // for later takings.
            pl.getInventory().add(item.copy());
        }
        var ledger = f.ledger();
        // Without a ledger, the money part of a kit is left out without a message.
        if (kit.moneyCents() > 0 && ledger != null) {
            ledger.deposit(id, Features.name(pl), kit.moneyCents());
        }
        // For a one-time kit or a wait of 0 the "next" text is empty.
        f.send(pl, "kit-claimed", Features.v("kit", kit.title(),
                "next", kit.waitMs() > 0 ? "Ready again in " + left(kit.waitMs()) + "." : ""));
    }

    /**
     * Buys a kit for its price out of the player's own money; the money is given back if the purchase can't be
     * recorded.
     */
    private void buy(ServerPlayer pl, Kit kit) {
        var id = pl.getUUID();
        if (kit.priceCents() <= 0) {
            f.send(pl, "kit-free", Features.v("kit", kit.title(), "id", kit.id()));
            return;
        }
        if (data.kitAccess(id, kit.id())) {
            f.send(pl, "kit-owned", Features.v("kit", kit.title()));
            return;
        }
        var ledger = f.ledger();
        if (ledger == null) {
            f.send(pl, "error");
            LOG.warn("A kit has a price, but money is switched off on this server (features.economy)");
            return;
        }
        var paid = ledger.withdraw(id, kit.priceCents());
        if (!paid.ok()) {
            f.send(pl, "not-enough", Features.v("balance", f.money(paid.balance())));
            return;
        }
        // If the purchase can't be recorded, the price is paid back and the error rethrown. The
        // menu's catch then logs it and tells the player.
        try {
            data.kitAccess(id, kit.id(), System.currentTimeMillis());
        } catch (RuntimeException e) {
            ledger.deposit(id, Features.name(pl), kit.priceCents());
            throw e;
        }
        f.send(pl, "kit-bought", Features.v("kit", kit.title(), "price", f.money(kit.priceCents()),
                "id", kit.id()));
        LOG.info("{} bought the {} kit for {}", Features.name(pl), kit.id(), f.money(kit.priceCents()));
    }

    private Kit find(CommandSourceStack source, String name) {
        var kit = kits.get(name.toLowerCase(Locale.ROOT));
        if (kit == null) {
            f.send(source, "kit-unknown", Features.v("kit", name));
        }
        return kit;
    }

    /**
     * {@code /kit} opens the menu, {@code /kit <name>} takes a kit and {@code /kit buy <name>} buys one.
     */
    void kit(CommandSourceStack source, String[] args) {
        // Allowed forms are no argument (the menu), one kit name (take), or "buy" plus a kit name.
        Features.need(args.length <= 2);
        var pl = f.player(source);
        if (pl == null) {
            return;
        }
        if (args.length == 0) {
            open(pl);
            return;
        }
        var buying = args[0].equalsIgnoreCase("buy");
        Features.need(buying == (args.length == 2));
        var kit = find(source, args[buying ? 1 : 0]);
        if (kit == null) {
            return;
        }
        if (buying) {
            buy(pl, kit);
        } else {
            take(pl, kit);
        }
    }

    /**
     * {@code /kitadmin give|take|reset|shop <player> <kit>} and {@code reload}.
     */
    void admin(CommandSourceStack source, String[] args) {
        Features.need(args.length >= 1);
        var what = args[0].toLowerCase(Locale.ROOT);
        if (what.equals("reload")) {
            Features.need(args.length == 1);
            load(source.getServer());
            f.send(source, "kit-admin", Features.v("what", "kits.json read again: "
                    + String.join(", ", kits.keySet())));
            return;
        }
        Features.need(args.length == 3 && List.of("give", "take", "reset", "shop").contains(what));
        var online = source.getServer().getPlayerList().getPlayerByName(args[1]);
        var ledger = f.ledger();
        // Offline players are only found by name through the ledger, so without money only online
        // players can be named.
        var id = online != null ? online.getUUID()
                : ledger == null ? null : ledger.byName(args[1]).orElse(null);
        if (id == null) {
            f.send(source, "no-account", Features.v("player", args[1]));
            return;
        }
        var kit = find(source, args[2]);
        if (kit == null) {
            return;
        }
        var name = online != null ? Features.name(online) : args[1];
        // A shop has already taken the money: grant the kit, or give the price back when the player owns it already.
        if (what.equals("shop")) {
            // A kit with price 0 is always granted, even when the player already has access.
            if (kit.priceCents() > 0 && data.kitAccess(id, kit.id())) {
                if (ledger != null) {
                    ledger.deposit(id, name, kit.priceCents());
                }
                if (online != null) {
                    f.send(online, "kit-owned-refund", Features.v("kit", kit.title(),
                            "price", f.money(kit.priceCents())));
                }
                LOG.info("{} paid a shop for the {} kit but had it already: {} given back",
                        name, kit.id(), f.money(kit.priceCents()));
                return;
            }
            data.kitAccess(id, kit.id(), System.currentTimeMillis());
            if (online != null) {
                f.send(online, "kit-shop-bought", Features.v("kit", kit.title(), "id", kit.id()));
            }
            LOG.info("{} bought the {} kit in a shop ({})", name, kit.id(), source.getTextName());
            return;
        }
        switch (what) {
            case "give" -> data.kitAccess(id, kit.id(), System.currentTimeMillis());
            case "take" -> data.kitAccess(id, kit.id(), 0L);
            default -> data.kitUsed(id, kit.id(), 0L);
        }
        var done = switch (what) {
            case "give" -> name + " now has the " + kit.id() + " kit";
            case "take" -> name + " no longer has the " + kit.id() + " kit";
            default -> name + " can take the " + kit.id() + " kit again now";
        };
        f.send(source, "kit-admin", Features.v("what", done));
        LOG.info("{} used /kitadmin {}: {}", source.getTextName(), what, done);
    }

    /**
     * Drops a pending purchase confirmation of the player.
     */
    void forget(UUID id) {
        confirming.remove(id);
    }

    private void open(ServerPlayer pl) {
        // One row per nine kits, at least 1 and at most 6. 10 kits give (10 + 8) / 9 = 2 rows, and
        // none give 1.
        var rows = Math.max(1, Math.min(6, (kits.size() + 8) / 9));
        pl.openMenu(new SimpleMenuProvider(
                (id, inv, who) -> new Menu(id, inv, new SimpleContainer(rows * 9), rows, pl),
                Component.literal("Kits")));
    }

    private static Component line(String text, ChatFormatting colour) {
        return Component.literal(text)
                .withStyle(Style.EMPTY.withColor(colour).withItalic(false));
    }

    /**
     * The kit's icon, with its contents, its wait and what a click does in the lore.
     */
    private ItemStack icon(ServerPlayer pl, Kit kit) {
        var icon = new ItemStack(kit.icon());
        icon.set(DataComponents.CUSTOM_NAME, line(kit.title(), ChatFormatting.GOLD));
        var lore = new ArrayList<Component>();
        for (var c : kit.contents()) {
            lore.add(line(c, ChatFormatting.GRAY));
        }
        lore.add(Component.empty());
        if (kit.waitMs() > 0) {
            lore.add(line("Once every " + left(kit.waitMs()), ChatFormatting.DARK_GRAY));
        } else if (kit.waitMs() < 0) {
            lore.add(line("One time only", ChatFormatting.DARK_GRAY));
        }
        var id = pl.getUUID();
        // The wait is only looked at once the kit is unlocked.
        var left = locked(id, kit) ? 0 : waitLeft(id, kit);
        if (locked(id, kit)) {
            lore.add(line("Click to buy: " + f.money(kit.priceCents()), ChatFormatting.YELLOW));
            var ledger = f.ledger();
            if (ledger != null) {
                lore.add(line("You have " + f.money(ledger.balance(id)), ChatFormatting.DARK_GRAY));
            }
        } else if (left == 0) {
            lore.add(line("Click to take", ChatFormatting.GREEN));
        } else {
            // A kit that never comes back has nothing to run out of, and "ready again in never" is not a sentence.
            lore.add(line(left < 0 ? "Already taken" : "Ready again in " + left(left), ChatFormatting.RED));
        }
        icon.set(DataComponents.LORE, new ItemLore(lore));
        return icon;
    }

    /**
     * The chest menu type for a number of rows.
     */
    private static MenuType menuType(int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    /**
     * The kit menu. Nothing can be taken out of it: loose kit icons should never end up in a player's inventory.
     */
    private final class Menu extends ChestMenu {

        private final ServerPlayer viewer;
        private final Container box;
        private final List<String> slots = new ArrayList<>();

        Menu(int id, Inventory inv, Container box, int rows,
             ServerPlayer viewer) {
            super(menuType(rows), id, inv, box, rows);
            this.viewer = viewer;
            this.box = box;
            fill();
        }

        private void fill() {
            box.clearContent();
            slots.clear();
            for (var kit : kits.values()) {
                // At most 54 icons fit. Kits after that are missing from the menu but can still be
                // taken with /kit <name>.
                if (slots.size() >= box.getContainerSize()) {
                    break;
                }
                box.setItem(slots.size(), icon(viewer, kit));
                slots.add(kit.id());
            }
        }

        @Override
        public void clicked(int slot, int button, ContainerInput input, Player player) {
            var kit = slot >= 0 && slot < slots.size() ? kits.get(slots.get(slot)) : null;
            // With kits switched off, a click changes nothing and only the resync below runs.
            if (kit != null && f.isOn("kits")) {
                try {
                    if (!locked(viewer.getUUID(), kit)) {
                        take(viewer, kit);
                    } else {
                        // A first click asks, and only the same kit again inside ten seconds buys it.
                        var waiting = confirming.remove(viewer.getUUID());
                        // The entry is stored as "kitid|expiry-ms". Kit ids only hold a-z, 0-9, _
                        // and -, so the split always yields exactly those two parts. Removing it
                        // first means any click on a locked kit ends a pending confirmation, and a
                        // click on a different kit starts a new one for that kit.
                        var w = waiting == null ? null : waiting.split("\\|");
                        if (w != null && w[0].equals(kit.id())
                                && Long.parseLong(w[1]) >= System.currentTimeMillis()) {
                            buy(viewer, kit);
                        } else {
                            // The confirmation holds for 10_000 ms, ten seconds.
                            confirming.put(viewer.getUUID(), kit.id() + "|" + (System.currentTimeMillis() + 10_000));
                            f.send(viewer, "kit-confirm", Features.v("kit", kit.title(),
                                    "price", f.money(kit.priceCents())));
                        }
                    }
                } catch (RuntimeException e) {
                    LOG.error("The kit menu failed for {}", Features.name(viewer), e);
                    f.send(viewer, "error");
                }
                // Redraw the icons so they show what the click changed.
                fill();
            }
            // Runs for every click, even one that did nothing. The client has already drawn its
            // own guess of the move, and this puts its view back in step with the server's.
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Returning EMPTY ends the shift-click loop at once, so no stack is moved.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu hangs on no block, so there is no distance or block to check.
            return true;
        }
    }
}
