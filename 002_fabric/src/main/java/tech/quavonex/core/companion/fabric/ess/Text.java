/*
 * Turns player-facing markup into Minecraft chat components. A caller passes a key and variables
 * to of, which looks up the sentence in TEXT and hands it to render. Render scans the string once
 * for tags and appends literal pieces to one parent component. It keeps a stack of styles, so a
 * closing tag returns to the style that was in force before the matching opening tag. For each
 * opening tag, render first checks for the prefix, then for a variable, and only then asks styled
 * for a formatting change. TEXT and COLOURS are immutable, and no mutable state is shared between
 * calls.
 */
package tech.quavonex.core.companion.fabric.ess;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Player-facing sentences, written as MiniMessage-shaped markup and built into components.
 *
 * <p>Only a small subset is understood: named colours, bold, italic, underlined, click commands and
 * hover text, plus {@code <core>} for the prefix and {@code <name>} for a value.
 */
final class Text {
  /**
   * Only static members are used, so no instance is ever made.
   */
  private Text() {}

  /** An opening or closing tag, such as {@code <gold>} or {@code </gold>}. */
  private static final Pattern TAG = Pattern.compile("<(/?)([^<>]+)>");

  /** The colour names a tag may use. */
  private static final Set<String> COLOURS =
      Set.of(
          "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold",
          "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");

  /**
   * Immutable sentences looked up by of. A placeholder such as <player> is filled only if the
   * caller's vars has that exact key. If it does not, and the name is not a style tag either,
   * render prints the tag itself, brackets included.
   */
  static final Map<String, String> TEXT = Map.ofEntries(
      Map.entry("error", "<core><red>Something went wrong. The details are in the server console.</red>"),
      Map.entry("switched-off", "<core><red>That is switched off on this server.</red>"),
      Map.entry("kit-owned-refund", "<core><gray>You already have the <white><kit></white>, so your <white><price></white> is back in your balance.</gray>"),
      Map.entry("kit-shop-bought", "<core><green>The <white><kit></white> is yours.</green> <gray>Take it with <white>/kit <id></white>.</gray>"),
      Map.entry("players-only", "<core><red>Only players can use this command.</red>"),
      Map.entry("usage", "<core><gray>Usage: <white><usage></white></gray>"),
      Map.entry("not-online", "<core><red><white><player></white> isn't online.</red>"),
      Map.entry("no-account", "<core><red>No player called <white><player></white> has played here.</red>"),
      Map.entry("bal-self", "<core><gray>Balance: <green><amount></green></gray>"),
      Map.entry("bal-other", "<core><white><player></white><gray>'s balance: <green><amount></green></gray>"),
      Map.entry("pay-sent", "<core><gray>You paid <green><amount></green> to <white><player></white>. Balance: <green><balance></green></gray>"),
      Map.entry("pay-received", "<core><white><player></white> <gray>paid you <green><amount></green>.</gray>"),
      Map.entry("pay-self", "<core><red>You can't pay yourself.</red>"),
      Map.entry("bad-amount", "<core><red>That is not an amount of money.</red> <gray>For example: <white>25</white> or <white>12.50</white>.</gray>"),
      Map.entry("not-enough", "<core><red>You only have <white><balance></white>.</red>"),
      Map.entry("too-much", "<core><red>That would take <white><player></white> past the largest balance allowed.</red>"),
      Map.entry("baltop-header", "<core><gold>Richest players</gold> <gray>(page <page> of <pages>)</gray>"),
      Map.entry("baltop-line", " <gray><rank>.</gray> <white><player></white> <green><amount></green>"),
      Map.entry("eco-done", "<core><gray><white><player></white>'s balance is now <green><balance></green>.</gray>"),
      Map.entry("eco-not-enough", "<core><red><white><player></white> only has <white><balance></white>.</red>"),
      Map.entry("home-set", "<core><green>Home <white><name></white> set.</green>"),
      Map.entry("home-limit", "<core><red>You can have <white><limit></white> home(s).</red> <gray>Delete one with <white>/delhome</white>, or set one of these again: <white><homes></white>.</gray>"),
      Map.entry("home-bad-name", "<core><red>A home's name is up to 16 letters, digits, _ or -.</red>"),
      Map.entry("home-none", "<core><gray>You have no homes. Set one with <white>/sethome</white>.</gray>"),
      Map.entry("home-unknown", "<core><red>You have no home called <white><name></white>.</red> <gray>Your homes: <white><homes></white></gray>"),
      Map.entry("home-list", "<core><gray>Your homes (<count> of <limit>): <white><homes></white></gray>"),
      Map.entry("home-world", "<core><red>The world that home is in isn't loaded.</red>"),
      Map.entry("home-deleted", "<core><gray>Home <white><name></white> deleted.</gray>"),
      Map.entry("tpa-sent", "<core><green>Request sent to <white><player></white>.</green> <gray>It lasts <seconds> seconds.</gray>"),
      Map.entry("tpa-received", "<core><yellow><white><player></white> wants to teleport to you.</yellow> <click:run_command:'/tpaccept'><hover:show_text:'Accept'><green>[Accept]</green></hover></click> <click:run_command:'/tpdeny'><hover:show_text:'Deny'><red>[Deny]</red></hover></click>"),
      Map.entry("tpa-self", "<core><red>You can't teleport to yourself.</red>"),
      Map.entry("tpa-none", "<core><red>Nobody has asked to teleport to you.</red>"),
      Map.entry("tpa-accepted", "<core><green><white><player></white> accepted. Teleporting.</green>"),
      Map.entry("tpa-accepted-self", "<core><gray><white><player></white> is teleporting to you.</gray>"),
      Map.entry("tpa-denied", "<core><red><white><player></white> said no.</red>"),
      Map.entry("tpa-denied-self", "<core><gray>Request from <white><player></white> denied.</gray>"),
      Map.entry("spawn-set", "<core><green>Spawn set here.</green>"),
      Map.entry("afk-on", "<gray>* <white><player></white> is now AFK</gray>"),
      Map.entry("afk-off", "<gray>* <white><player></white> is no longer AFK</gray>"),
      Map.entry("fly-on", "<core><green>Flight on for <white><player></white>.</green>"),
      Map.entry("fly-off", "<core><gray>Flight off for <white><player></white>.</gray>"),
      Map.entry("healed", "<core><green>Healed <white><player></white>.</green>"),
      Map.entry("fed", "<core><green>Fed <white><player></white>.</green>"),
      Map.entry("cleared", "<core><green>Your inventory is empty now</green> <gray>(<count> items removed).</gray>"),
      Map.entry("cleared-other", "<core><green>Emptied <white><player></white>'s inventory</green> <gray>(<count> items removed).</gray>"),
      Map.entry("cleared-by", "<core><yellow>Your inventory was emptied by <white><player></white>.</yellow>"),
      Map.entry("clear-others", "<core><red>You can only empty your own inventory.</red>"),
      Map.entry("gamemode", "<core><gray><white><player></white> is now in <white><mode></white> mode.</gray>"),
      Map.entry("teleported", "<core><gray>Teleported <white><player></white> to <white><target></white>.</gray>"),
      Map.entry("kit-unknown", "<core><red>There is no kit called <white><kit></white>.</red> <gray>See them all with <white>/kits</white>.</gray>"),
      Map.entry("kit-claimed", "<core><green>You took the <white><kit></white>.</green> <gray><next></gray>"),
      Map.entry("kit-wait", "<core><red>The <white><kit></white> is ready again in <white><time></white>.</red>"),
      Map.entry("kit-locked", "<core><red>The <white><kit></white> has to be bought first: <white><price></white>.</red> <gray>Use <white>/kit buy <id></white>.</gray>"),
      Map.entry("kit-space", "<core><red>You need <white><slots></white> empty inventory slots for that kit.</red>"),
      Map.entry("kit-bought", "<core><green>You bought the <white><kit></white> for <white><price></white>.</green> <gray>Take it with <white>/kit <id></white>.</gray>"),
      Map.entry("kit-owned", "<core><gray>You already have the <white><kit></white>.</gray>"),
      Map.entry("kit-free", "<core><gray>The <white><kit></white> is free. Take it with <white>/kit <id></white>.</gray>"),
      Map.entry("kit-confirm", "<core><yellow>Click again within 10 seconds to buy the <white><kit></white> for <white><price></white>.</yellow>"),
      Map.entry("kit-list", "<core><gray>Kits: <white><kits></white></gray>"),
      Map.entry("kit-admin", "<core><gray>Done: <white><what></white>.</gray>"));

  /**
   * {@code [Quavonex] }, each letter bold and coloured along a gradient from 255,85,85 to 255,170,0,
   * with dark gray brackets.
   */
  static MutableComponent prefix() {
    // An empty parent that the brackets and the eight coloured letters are appended to as
    // children, so each piece keeps its own style.
    MutableComponent out = Component.empty();
    out.append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY));
    String word = "Quavonex";
    int[] from = {255, 85, 85};
    int[] to = {255, 170, 0};
    // Each letter gets its own literal so that each can carry a different colour.
    for (int i = 0; i < word.length(); i++) {
      // Runs 0 to 1 across the eight letters. Example: the second letter has t = 1/7, giving
      // 255,97,73.
      double t = (double) i / (word.length() - 1);
      int rgb = 0;
      for (int c = 0; c < 3; c++) {
        // Packs red, green and blue into one 24-bit value, shifting the earlier channels up by
        // eight bits each time. For the last letter t is 1, giving 255,170,0. Rounding a point
        // between two values from 0 to 255 keeps every channel in that range.
        rgb = (rgb << 8) | (int) Math.round(from[c] + (to[c] - from[c]) * t);
      }
      out.append(Component.literal(String.valueOf(word.charAt(i)))
          .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)).withBold(true)));
    }
    // The trailing space keeps the message that follows from touching the bracket.
    out.append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    return out;
  }

  /**
   * An unknown key is rendered as markup itself, so of can also take a raw sentence. vars must not
   * be null whenever the text has an opening tag other than core, because render looks each such
   * tag up in it.
   */
  static MutableComponent of(String key, Map<String, String> vars) {
    return render(TEXT.getOrDefault(key, key), vars);
  }

  /** Markup in, a tree of styled text out. One pass, so a {@code <...>} in a value cannot run more. */
  static MutableComponent render(String raw, Map<String, String> vars) {
    MutableComponent out = Component.empty();
    // Styles to return to, most recent on top; style is always the one that applies to the next
    // piece of text.
    Deque<Style> outer = new ArrayDeque<>();
    Style style = Style.EMPTY;
    Matcher m = TAG.matcher(raw);
    // Index of the first character of raw not yet appended.
    int at = 0;

    while (m.find()) {
      // Appends the plain text between the previous tag and this one in the current style.
      if (m.start() > at) {
        out.append(Component.literal(raw.substring(at, m.start())).withStyle(style));
      }
      // Moves past the tag before any branch runs, so each continue leaves the tag itself out of
      // the output.
      at = m.end();
      String tag = m.group(2);

      // A closing tag's name is ignored: it pops whatever was opened last. With an empty stack it
      // is dropped and the style stays. For example, in "<red>a</gold>b" the "b" has no colour.
      if (!m.group(1).isEmpty()) {
        if (!outer.isEmpty()) {
          style = outer.pop();
        }
        continue;
      }

      // The prefix carries its own styles and pushes nothing, so it needs no closing tag.
      if (tag.equals("core")) {
        out.append(prefix());
        continue;
      }

      // Variables are checked before style names, so a variable called gold would replace the
      // colour tag. Its value is appended as a literal in the current style, so any brackets
      // inside it are shown as they are.
      String value = vars.get(tag);
      if (value != null) {
        out.append(Component.literal(value).withStyle(style));
        continue;
      }

      // Built from the current style, so nested tags add up. For example, <gold><bold> gives gold
      // and bold together.
      Style inner = styled(style, tag);
      if (inner == null) {
        // Not a tag at all: keep the author's words rather than eating them.
        out.append(Component.literal(m.group()).withStyle(style));
        continue;
      }
      // The old style is saved so that the matching closing tag can bring it back.
      outer.push(style);
      style = inner;
    }

    // Text after the last tag is appended. A tag that is never closed simply goes on applying
    // here, with no error.
    if (at < raw.length()) {
      out.append(Component.literal(raw.substring(at)).withStyle(style));
    }
    return out;
  }

  /** What a tag turns the text into, or null when it is not one we understand. */
  private static Style styled(Style s, String tag) {
    // Only the lowercased copy is matched against. Arguments are cut from the original tag, so a
    // command or hover text keeps its case.
    String lower = tag.toLowerCase(Locale.ROOT);
    if (lower.equals("bold")) {
      return s.withBold(true);
    }
    if (lower.equals("italic")) {
      return s.withItalic(true);
    }
    if (lower.equals("underlined")) {
      return s.withUnderlined(true);
    }
    if (lower.startsWith("click:run_command:")) {
      // 18 is the length of "click:run_command:", so only the argument after it is kept. The 22
      // and 16 below are the lengths of their own prefixes in the same way.
      return s.withClickEvent(new ClickEvent.RunCommand(unquote(tag.substring(18))));
    }
    if (lower.startsWith("click:suggest_command:")) {
      return s.withClickEvent(new ClickEvent.SuggestCommand(unquote(tag.substring(22))));
    }
    if (lower.startsWith("hover:show_text:")) {
      // The hover text is a plain literal. Markup inside it is not rendered, and it cannot hold <
      // or > because TAG excludes them.
      return s.withHoverEvent(new HoverEvent.ShowText(Component.literal(unquote(tag.substring(16)))));
    }
    // Only the sixteen names in COLOURS reach parseColor, so any other colour form is treated as
    // an unknown tag and shown as typed.
    if (!COLOURS.contains(lower)) {
      return null;
    }
    TextColor colour = TextColor.parseColor(lower).result().orElse(null);
    // A name that still fails to parse gives null, which render also shows literally.
    return colour == null ? null : s.withColor(colour);
  }

  /** A tag's argument may be wrapped in single quotes: {@code :'The inventory'>}. */
  private static String unquote(String s) {
    // Requiring at least two characters means a lone quote is not taken as both the opening and
    // the closing quote. For example, "'Accept'" becomes "Accept", and an argument without quotes
    // comes back unchanged.
    return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
  }
}
