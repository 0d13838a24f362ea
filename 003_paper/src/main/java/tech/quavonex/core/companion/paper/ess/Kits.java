package tech.quavonex.core.companion.paper.ess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Kits from kits.yml, a chest to hand them out, and a shop line for selling them as access.
 *
 * Three ways to a kit: take it free on an optional wait, buy it for money and keep it,
 * or be given it by a shop. Access is a row saying you have it; a kit with a price can be
 * taken only once you have access and the wait has passed. So /kitadmin reset gives a kit
 * back without taking anyone's access away, and /kitadmin take removes access without
 * touching anyone's wait.
 */
final class Kits implements Listener {

  /** One kit from kits.yml. */
  record Kit(String id, String title, Material icon, long waitMs, long priceCents, long moneyCents, List<ItemStack> items, List<String> contents) {}

  // The menu remembers, slot by slot, which kit each icon stands for.
  private static final class Menu implements InventoryHolder {
    /**
     * Set after construction, because createInventory needs this holder before the inventory
     * exists.
     */
    private Inventory inventory;
    private final List<String> slots = new ArrayList<>();

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }

  // `3h30m`, `2d` - one number-letter pair of a written wait.
  private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhdw])");

  private final JavaPlugin plugin;
  private final Features f;
  private final Store store;
  // Null when money is switched off on the server.
  private final Ledger ledger;
  /**
   * Insertion order is kits.yml order, which is the menu order and the order in listings.
   */
  private final Map<String, Kit> kits = new LinkedHashMap<>();
  // A priced kit clicked in the menu waits here for a second click within ten seconds,
  // so a slip of the mouse is not a purchase.
  private final Map<UUID, String> confirming = new HashMap<>();

  Kits(JavaPlugin plugin, Features f, Store store, Ledger ledger) {
    this.plugin = plugin;
    this.f = f;
    this.store = store;
    this.ledger = ledger;
  }

  void enable() {
    load();
    f.command("kit", "shottycore.kit", PermissionDefault.TRUE, "/<command> [name], /<command> buy <name>", this::kit, "kits");
    f.command("kitadmin", "shottycore.kit.admin", PermissionDefault.OP, "/<command> give|take|reset|shop <player> <kit>, /<command> reload", this::admin);
    Bukkit.getPluginManager().registerEvents(this, plugin);
    ShopKits.hook(plugin, this);
  }

  // ---- what is in kits.yml -------------------------------------------------

  /**
   * A wait written out: a bare number is seconds, otherwise a run of number-unit pairs
   * such as `1d` or `3h30m`.
   *
   * @return milliseconds; -1 for no wait or a wait that is not understood (read as once only).
   */
  static long wait(String text) {
    if (text == null) return -1L;
    var t = text.trim().toLowerCase(Locale.ROOT);
    // A bare number of up to nine digits is seconds, so "90" is 90,000 ms. "0" gives a wait of 0,
    // which lets the kit be taken again at once.
    if (t.matches("\\d{1,9}")) return Long.parseLong(t) * 1000L;
    // The whole text must be number-unit pairs, so "3h junk" is not understood and returns -1. A
    // missing wait also returns -1, so a kit with no wait is once only.
    if (!t.matches("(\\d+\\s*[smhdw]\\s*)+")) return -1L;
    long total = 0L;
    Matcher m = PART.matcher(t);
    while (m.find()) {
      long n = Long.parseLong(m.group(1));
      // "3h30m" adds 3 × 3,600,000 and 30 × 60,000, giving 12,600,000 ms.
      total += n * switch (m.group(2)) {
        // The pattern admits only s, m, h, d and w, so anything reaching default is w.
        case "s" -> 1_000L; case "m" -> 60_000L; case "h" -> 3_600_000L; case "d" -> 86_400_000L; default -> 604_800_000L;
      };
    }
    return total;
  }

  /** "3h 20m", for a wait that has not come up and a line that counts it down. */
  static String left(long ms) {
    // This rounds up to whole seconds and shows at least 1s, so 1,500 ms shows "2s" and 0 shows
    // "1s".
    long s = Math.max(1, (ms + 999) / 1000);
    long d = s / 86_400, h = s % 86_400 / 3600, m = s % 3600 / 60;
    // Only the two largest units are shown: 90,061,000 ms is 1d 1h 1m 1s and shows as "1d 1h".
    if (d > 0) return d + "d" + (h > 0 ? " " + h + "h" : "");
    if (h > 0) return h + "h" + (m > 0 ? " " + m + "m" : "");
    if (m > 0) return m + "m";
    return s + "s";
  }

  /** `DIAMOND_CHESTPLATE` becomes `Diamond Chestplate`. */
  static String pretty(String key) {
    var out = new StringBuilder();
    for (var word : key.toLowerCase(Locale.ROOT).split("_")) {
      // Skipping empty words keeps a doubled or trailing underscore from adding spaces.
      if (word.isEmpty()) continue;
      if (!out.isEmpty()) out.append(' ');
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }

  private void load() {
    var file = new File(plugin.getDataFolder(), "kits.yml");
    if (!file.exists()) plugin.saveResource("kits.yml", false);
    // Cleared first so a reload drops kits that were removed from the file.
    kits.clear();
    ConfigurationSection all = YamlConfiguration.loadConfiguration(file).getConfigurationSection("kits");
    for (var key : all == null ? List.<String>of() : all.getKeys(false)) {
      ConfigurationSection k = all.getConfigurationSection(key);
      // Lowercased here, because everything dispatches on this id - waits, the menu,
      // shop commands. A key written "Starter" and the shop writing "starter" would
      // otherwise be two different kits.
      String id = key.toLowerCase(Locale.ROOT);
      if (k == null || !id.matches("[a-z0-9_-]{1,24}") || id.equals("buy")) {
        // "buy" after /kit is how you buy, so it cannot also be a kit.
        plugin.getLogger().warning("kits.yml: \"" + key + "\" can't be a kit name - skipped");
        continue;
      }
      var items = new ArrayList<ItemStack>();
      var contents = new ArrayList<String>();
      for (var line : k.getStringList("items")) item(id, line, items, contents);
      // Negative money in the file becomes 0 rather than a charge.
      long money = Math.max(0, Money.fromDouble(Math.max(0, k.getDouble("money", 0))));
      if (money > 0) contents.add(f.money(money));
      if (items.isEmpty() && money == 0) {
        plugin.getLogger().warning("kits.yml: kit \"" + key + "\" has nothing in it - skipped");
        continue;
      }
      var icon = Material.matchMaterial(k.getString("icon", "CHEST"));
      String waitText = k.getString("wait");
      // A missing wait and "once" both mean once only, and neither is warned about.
      if (wait(waitText) < 0 && waitText != null && !waitText.trim().equalsIgnoreCase("once")) {
        // Read as once only, and worth saying so.
        plugin.getLogger().warning("kits.yml, kit \"" + key + "\": the wait \"" + waitText + "\" is not understood (use 1d, 12h, 30m ... or once) - treated as once");
      }
      kits.put(id, new Kit(id,
          k.getString("title", pretty(id) + " kit"),
          icon != null && icon.isItem() ? icon : Material.CHEST,
          wait(waitText), Math.max(0, Money.fromDouble(Math.max(0, k.getDouble("price", 0)))), money,
          List.copyOf(items), List.copyOf(contents)));
    }
    plugin.getLogger().info("Kits: " + (kits.isEmpty() ? "none" : String.join(", ", kits.keySet())));
  }

  private void item(String kit, String line, List<ItemStack> items, List<String> contents) {
    var parts = line.trim().split("\\s+");
    var material = Material.matchMaterial(parts[0]);
    if (material == null || !material.isItem()) {
      plugin.getLogger().warning("kits.yml, kit \"" + kit + "\": there is no item called " + parts[0] + " - left out");
      return;
    }
    int amount = 1;
    var enchants = new LinkedHashMap<Enchantment, Integer>();
    var shown = new ArrayList<String>();
    for (int i = 1; i < parts.length; i++) {
      try {
        // A bare number is the amount, kept between 1 and 2304. If a line has several, the last
        // one wins.
        if (!parts[i].contains(":")) amount = Math.max(1, Math.min(2304, Integer.parseInt(parts[i])));
        else {
          var e = parts[i].split(":", 2);
          var ench = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(e[0].toLowerCase(Locale.ROOT)));
          if (ench == null) {
            plugin.getLogger().warning("kits.yml, kit \"" + kit + "\": there is no enchantment called " + e[0] + " - left out");
            continue;
          }
          enchants.put(ench, Math.max(1, Integer.parseInt(e[1])));
          shown.add(pretty(e[0]) + " " + Integer.parseInt(e[1]));
        }
      } catch (IllegalArgumentException ex) {
        plugin.getLogger().warning("kits.yml, kit \"" + kit + "\": \"" + parts[i] + "\" in \"" + line + "\" is not understood - ignored");
      }
    }
    // One line per item line: 2x Oak Planks rather than a wall of items.
    contents.add(amount + "x " + pretty(material.name()) + (shown.isEmpty() ? "" : " (" + String.join(", ", shown) + ")"));
    // Split into full stacks. For example, 100 oak planks become 64 + 36, and 3 swords become
    // three stacks of one. Each stack needs its own free slot in take().
    for (int left = amount; left > 0; left -= material.getMaxStackSize()) {
      var stack = new ItemStack(material, Math.min(left, material.getMaxStackSize()));
      enchants.forEach(stack::addUnsafeEnchantment);
      items.add(stack);
    }
  }

  // ---- what you are allowed to do ------------------------------------------

  private boolean locked(UUID id, Kit kit) {
    // Only a priced kit needs access; a free kit is never locked.
    return kit.priceCents() > 0 && !store.kitAccess(id, kit.id());
  }

  /** What is left of the wait: 0 when the kit can be taken now, -1 when it never can again. */
  private long waitLeft(UUID id, Kit kit) {
    long used = store.kitUsed(id, kit.id());
    // 0 or less means never taken, or cleared by /kitadmin reset.
    if (used <= 0) return 0;
    if (kit.waitMs() < 0) return -1;
    // Taken at t with a 1h wait, the kit shows 3,600,000 ms left at t and 0 from t + 1h on.
    return Math.max(0, used + kit.waitMs() - System.currentTimeMillis());
  }

  private void take(Player pl, Kit kit) {
    UUID id = pl.getUniqueId();
    if (locked(id, kit)) {
      f.send(pl, "kit-locked", f.p("kit", kit.title()), f.p("price", f.money(kit.priceCents())), f.p("id", kit.id()));
      return;
    }
    long left = waitLeft(id, kit);
    if (left != 0) {
      f.send(pl, "kit-wait", f.p("kit", kit.title()),
          f.p("time", left < 0 ? "never: it is a one-time kit" : left(left)));
      return;
    }
    int free = 0;
    // Only fully empty slots count, one per stack, so items are not counted on to merge into
    // partial stacks.
    for (var slot : pl.getInventory().getStorageContents()) if (slot == null || slot.getType().isAir()) free++;
    if (free < kit.items().size()) {
      // Refuse rather than spill onto the floor: nothing is taken, and the wait is untouched.
      f.send(pl, "kit-space", f.p("slots", kit.items().size()));
      return;
    }
    // The take is recorded before the items are handed out.
    store.kitUsed(id, kit.id(), System.currentTimeMillis());
    for (var item : kit.items()) pl.getInventory().addItem(item.clone());
    // Without an economy the money is simply not paid out.
    if (kit.moneyCents() > 0 && ledger != null) ledger.deposit(id, pl.getName(), kit.moneyCents());
    f.send(pl, "kit-claimed", f.p("kit", kit.title()),
        f.p("next", kit.waitMs() > 0 ? "Ready again in " + left(kit.waitMs()) + "." : ""));
  }

  private void buy(Player pl, Kit kit) {
    UUID id = pl.getUniqueId();
    if (kit.priceCents() <= 0) {
      f.send(pl, "kit-free", f.p("kit", kit.title()), f.p("id", kit.id()));
      return;
    }
    if (store.kitAccess(id, kit.id())) {
      f.send(pl, "kit-owned", f.p("kit", kit.title()));
      return;
    }
    if (ledger == null) {
      f.send(pl, "error");
      plugin.getLogger().warning("A kit has a price, but money is switched off on this server (features.economy)");
      return;
    }
    // Money is taken before access is written. The catch below undoes the withdrawal if writing
    // access fails.
    var paid = ledger.withdraw(id, kit.priceCents());
    if (!paid.ok()) {
      f.send(pl, "not-enough", f.p("balance", f.money(paid.balance())));
      return;
    }
    try {
      store.kitAccess(id, kit.id(), System.currentTimeMillis());
    } catch (RuntimeException e) {
      // The money has gone and the access has not arrived: give the money back.
      ledger.deposit(id, pl.getName(), kit.priceCents());
      throw e;
    }
    f.send(pl, "kit-bought", f.p("kit", kit.title()), f.p("price", f.money(kit.priceCents())), f.p("id", kit.id()));
    plugin.getLogger().info(pl.getName() + " bought the " + kit.id() + " kit for " + f.money(kit.priceCents()));
  }

  /**
   * A kit bought through a shop. It is sold only when the kit has a price and the shop
   * shows the same price as kits.yml (to within a cent); otherwise nothing is sold and
   * the mismatch is logged.
   */
  void boughtInShop(Player pl, String id, long shownCents) {
    if (f.isOff("kits")) {
      f.send(pl, "switched-off");
      return;
    }
    // The lookup uses the id exactly as the shop gives it, without lowercasing, so shop items must
    // use the lowercase id.
    Kit kit = kits.get(id);
    if (kit == null || kit.priceCents() <= 0) {
      f.send(pl, "kit-shop-wrong");
      plugin.getLogger().warning("Kits: the shop sells '" + id + "', which is " + (kit == null ? "not a kit in kits.yml" : "a free kit") + ". Name each shop item after a kit that has a price.");
      return;
    }
    // With kits.yml at 1000 cents, a shop showing 999 or 1001 still sells; 998 does not.
    if (Math.abs(shownCents - kit.priceCents()) > 1) {
      f.send(pl, "kit-shop-wrong");
      plugin.getLogger().warning("Kits: the shop shows " + f.money(shownCents) + " for the " + kit.id() + " kit, kits.yml says " + f.money(kit.priceCents()) + ". Nothing was sold; make the two the same.");
      return;
    }
    buy(pl, kit);
  }

  private Kit find(CommandSender sender, String name) {
    var kit = kits.get(name.toLowerCase(Locale.ROOT));
    if (kit == null) f.send(sender, "kit-unknown", f.p("kit", name));
    return kit;
  }

  private void kit(CommandSender sender, String[] args) {
    if (args.length == 0) {
      if (sender instanceof Player pl) open(pl);
      else f.send(sender, "kit-list", f.p("kits", String.join(", ", kits.keySet())));
      return;
    }
    var pl = f.player(sender);
    if (pl == null) return;
    // `buy` is a verb and never a kit name.
    boolean buying = args[0].equalsIgnoreCase("buy");
    Features.need(args.length == (buying ? 2 : 1));
    var kit = find(sender, args[buying ? 1 : 0]);
    if (kit == null) return;
    if (buying) buy(pl, kit);
    else take(pl, kit);
  }

  // ---- a shop selling access -----------------------------------------------

  /**
   * Gives someone access to a kit on a shop's authority. The caller has already taken
   * the money, so a priced kit they already have gives the money back.
   */
  private void shop(CommandSender sender, OfflinePlayer who, String name, Kit kit) {
    UUID id = who.getUniqueId();
    Player online = who.getPlayer();
    // Only a priced kit counts as a double purchase, so a free kit simply gets its access row
    // written again.
    if (kit.priceCents() > 0 && store.kitAccess(id, kit.id())) {
      // The shop sold a kit they already have: hand the money back.
      if (ledger != null) ledger.deposit(id, name, kit.priceCents());
      if (online != null) f.send(online, "kit-owned-refund", f.p("kit", kit.title()), f.p("price", f.money(kit.priceCents())));
      plugin.getLogger().info(name + " paid a shop for the " + kit.id() + " kit but had it already: " + f.money(kit.priceCents()) + " given back");
      return;
    }
    store.kitAccess(id, kit.id(), System.currentTimeMillis());
    // Offline they will see it in /kit; online they are told now.
    if (online != null) f.send(online, "kit-shop-bought", f.p("kit", kit.title()), f.p("id", kit.id()));
    plugin.getLogger().info(name + " bought the " + kit.id() + " kit in a shop (" + sender.getName() + ")");
  }

  private void admin(CommandSender sender, String[] args) {
    Features.need(args.length >= 1);
    String what = args[0].toLowerCase(Locale.ROOT);
    if (what.equals("reload")) {
      Features.need(args.length == 1);
      load();
      f.send(sender, "kit-admin", f.p("what", "kits.yml read again: " + String.join(", ", kits.keySet())));
      return;
    }
    Features.need(args.length == 3 && List.of("give", "take", "reset", "shop").contains(what));
    // An offline player is allowed, as long as the server knows them.
    var online = Bukkit.getPlayerExact(args[1]);
    // An unknown name gives null here rather than a new blank player.
    var who = online != null ? online : Bukkit.getOfflinePlayerIfCached(args[1]);
    if (who == null) {
      f.send(sender, "no-account", f.p("player", args[1]));
      return;
    }
    var kit = find(sender, args[2]);
    if (kit == null) return;
    // An offline player the server knows may still have no name, so the typed name stands in.
    String name = who.getName() == null ? args[1] : who.getName();
    if (what.equals("shop")) {
      shop(sender, who, name, kit);
      return;
    }
    switch (what) {
      case "give" -> store.kitAccess(who.getUniqueId(), kit.id(), System.currentTimeMillis());
      // Removes the access, never the wait.
      case "take" -> store.kitAccess(who.getUniqueId(), kit.id(), 0L);
      // The wait, and only the wait: the access stays.
      default -> store.kitUsed(who.getUniqueId(), kit.id(), 0L);
    }
    String done = switch (what) {
      case "give" -> name + " now has the " + kit.id() + " kit";
      case "take" -> name + " no longer has the " + kit.id() + " kit";
      default -> name + " can take the " + kit.id() + " kit again now";
    };
    f.send(sender, "kit-admin", f.p("what", done));
    plugin.getLogger().info(sender.getName() + " used /kitadmin " + what + ": " + done);
  }

  // ---- the chest -----------------------------------------------------------

  private void open(Player pl) {
    var menu = new Menu();
    // Rounded up to whole rows of nine, between 9 and 54: 10 kits give 18 slots.
    menu.inventory = Bukkit.createInventory(menu, Math.max(9, Math.min(54, ((kits.size() + 8) / 9) * 9)), Component.text("Kits"));
    fill(pl, menu);
    pl.openInventory(menu.inventory);
  }

  private void fill(Player pl, Menu menu) {
    menu.inventory.clear();
    menu.slots.clear();
    for (var kit : kits.values()) {
      // Kits beyond the 54th are not shown in the chest.
      if (menu.slots.size() >= menu.inventory.getSize()) break;
      menu.inventory.setItem(menu.slots.size(), icon(pl, kit));
      menu.slots.add(kit.id());
    }
  }

  private static Component line(String text, NamedTextColor color) {
    return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
  }

  /** A locked kit still shows what is in it, so a player knows what they would buy. */
  private ItemStack icon(Player pl, Kit kit) {
    var icon = new ItemStack(kit.icon());
    ItemMeta meta = icon.getItemMeta();
    meta.displayName(line(kit.title(), NamedTextColor.GOLD));
    var lore = new ArrayList<Component>();
    for (var c : kit.contents()) lore.add(line(c, NamedTextColor.GRAY));
    lore.add(Component.empty());
    if (kit.waitMs() > 0) lore.add(line("Once every " + left(kit.waitMs()), NamedTextColor.DARK_GRAY));
    else if (kit.waitMs() < 0) lore.add(line("One time only", NamedTextColor.DARK_GRAY));
    UUID id = pl.getUniqueId();
    // The wait only matters once the kit is unlocked.
    long left = locked(id, kit) ? 0 : waitLeft(id, kit);
    if (locked(id, kit)) {
      lore.add(line("Click to buy: " + f.money(kit.priceCents()), NamedTextColor.YELLOW));
      if (ledger != null) lore.add(line("You have " + f.money(ledger.balance(id)), NamedTextColor.DARK_GRAY));
    } else if (left == 0) lore.add(line("Click to take", NamedTextColor.GREEN));
    else lore.add(line(left < 0 ? "Already taken" : "Ready again in " + left(left), NamedTextColor.RED));
    meta.lore(lore);
    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
    icon.setItemMeta(meta);
    return icon;
  }

  @EventHandler
  public void onClick(InventoryClickEvent event) {
    if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
    // Every click is cancelled while a kit menu is on top, including clicks in the player's own
    // inventory, so nothing can be shift-clicked in or out.
    event.setCancelled(true);
    // Only clicks in the top inventory choose a kit.
    if (!(event.getWhoClicked() instanceof Player pl) || event.getClickedInventory() != menu.inventory) return;
    int slot = event.getSlot();
    // An empty slot, or a kit dropped by a reload while the menu was open, gives null and does
    // nothing.
    var kit = slot >= 0 && slot < menu.slots.size() ? kits.get(menu.slots.get(slot)) : null;
    if (kit == null) return;
    try {
      if (!locked(pl.getUniqueId(), kit)) {
        take(pl, kit);
      } else {
        // The first click shows the price; a second within ten seconds means they mean it.
        var waiting = confirming.remove(pl.getUniqueId());
        // Stored as "id|deadline". Kit ids cannot contain "|", so the split gives exactly two
        // parts.
        var w = waiting == null ? null : waiting.split("\\|");
        if (w != null && w[0].equals(kit.id()) && Long.parseLong(w[1]) >= System.currentTimeMillis()) {
          buy(pl, kit);
        } else {
          // The deadline is ten seconds from this click.
          confirming.put(pl.getUniqueId(), kit.id() + "|" + (System.currentTimeMillis() + 10_000L));
          f.send(pl, "kit-confirm", f.p("kit", kit.title()), f.p("price", f.money(kit.priceCents())));
        }
      }
    } catch (RuntimeException e) {
      plugin.getLogger().log(Level.SEVERE, "The kit menu failed for " + pl.getName(), e);
      f.send(pl, "error");
    }
    // The icons are redrawn after every click, even a failed one, so lock, wait and balance stay
    // current.
    fill(pl, menu);
  }

  @EventHandler
  public void onDrag(InventoryDragEvent event) {
    // No dragging while a kit menu is open.
    if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    // Dropped on quit so a pending purchase does not carry over to the next visit.
    confirming.remove(event.getPlayer().getUniqueId());
  }
}
