/*
 * Keeps per-server feature switches from the server_switches table in memory, sends them to
 * backend servers, and stops proxy commands whose switch is off on the player's current server.
 * enable() loads the rows, maps command labels to switch keys, and hooks state reports and player
 * connects. set() writes a row, then updates the cache, pushes the new switches to that server and
 * tells the listeners. Keys starting with "cmd:" are enforced only here and never sent to servers.
 * Backends report a wanted/running state per feature, which view() merges with the stored rows.
 */
package tech.quavonex.core.module.switches;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.proxy.Player;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.chatguard.CompanionLink;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;

/** Per-server on/off switches for features. A feature without a stored row counts as on. */
public final class SwitchesModule extends AbstractModule implements CompanionLink.Switches {

	public static final String PERMISSION = "shottycore.features";

	/**
	 * network marks a switch the proxy enforces itself; every network item in the catalog has a
	 * "cmd:" key, and view() treats these differently from server-side features.
	 */
	public record Item(String key, String label, boolean network, String category) {}

	public static final List<Item> CATALOG = List.of(
		new Item("economy", "Money: /balance, /pay, /baltop, and the money that shops and crates use", false, "Economy"),
		new Item("kits", "Kits: /kit and /kits", false, "Economy"),

		new Item("homes", "Homes: /sethome, /home, /homes, /delhome", false, "Teleporting"),
		new Item("teleport-requests", "Teleport requests: /tpa, /tpaccept, /tpdeny", false, "Teleporting"),
		new Item("spawn", "Spawn: /spawn and /setspawn", false, "Teleporting"),
		new Item("cmd:lobby", "Lobby: /lobby and /hub from any server", true, "Teleporting"),

		new Item("cmd:nick", "Nicknames: /nick and /realname", true, "Chat and friends"),
		new Item("cmd:friends", "Friends: /friend", true, "Chat and friends"),
		new Item("cmd:messages", "Private messages and mail: /msg, /r, /mail, /ignore", true, "Chat and friends"),
		new Item("cmd:lookups", "Lookups: /seen, /playtime, /ping and /list", true, "Player info"),
		new Item("afk", "AFK: /afk and the automatic away mark", false, "Player info"),

		new Item("protection", "Protection: players cannot trample or break crops, or open doors and trapdoors. "
			+ "On the lobby also: no picking up items, using blocks, right-clicking or hitting entities, setting off pressure plates, "
			+ "and water and lava stay still (staff in creative are left alone)", false, "World"),

		new Item("staff-commands", "Staff commands: /fly, /heal, /feed, /clear, /tpto, /tphere, /gmc ...", false, "Staff"));

	/**
	 * State of one feature as a backend reports it; on the wire wanted comes first, then running.
	 */
	public record State(boolean wanted, boolean running) {}

	/**
	 * Server name to feature key to enabled, mirroring the table. Concurrent maps let the database
	 * callback in set() write while command events read.
	 */
	private final Map<String, Map<String, Boolean>> stored = new ConcurrentHashMap<>();
	/**
	 * Last report per server; each new report replaces the whole inner map.
	 */
	private final Map<String, Map<String, State>> reported = new ConcurrentHashMap<>();
	/**
	 * Lowercase command label to "cmd:" switch key. If a label repeats across group() calls, the
	 * later key wins.
	 */
	private final Map<String, String> groupOf = new HashMap<>();
	private final List<Consumer<String>> listeners = new ArrayList<>();
	/**
	 * Held in a field so onDisable can remove the same instance; a new method reference would not
	 * match.
	 */
	private final Consumer<Player> onConnect = this::sendTo;

	public SwitchesModule(QuavonexCore core) {
		super(core);
	}

	@Override
	public String id() {
		return "server-switches";
	}

	@Override
	public boolean onByDefault() {
		return true;
	}

	@Override
	public boolean needsDatabase() {
		return true;
	}

	@Override
	public void enable() throws Exception {
		// Cleared so enabling again does not keep rows that have since been deleted.
		stored.clear();
		// Blocks for up to 10 seconds; a timeout or query failure throws out of enable(). Each row
		// passes through a "1"/"0" string before becoming a Boolean.
		core.database().async(c -> Sql.query(c, "SELECT server, feature, enabled FROM server_switches",
			rs -> new String[] {rs.getString(1), rs.getString(2), rs.getBoolean(3) ? "1" : "0"})).get(10, TimeUnit.SECONDS)
			.forEach(r -> stored.computeIfAbsent(r[0], k -> new ConcurrentHashMap<>()).put(r[1], r[2].equals("1")));

		// Maps typed command labels to the switch that governs them.
		groupOf.clear();
		group("cmd:nick", List.of("nick", "nickname", "realname"));
		group("cmd:lobby", names("player-commands.lobby-commands", List.of("lobby", "hub")));
		group("cmd:friends", List.of("friend", "friends", "fr"));
		group("cmd:messages", names("messaging.msg-commands", List.of("msg", "tell", "w", "whisper", "m", "pm", "dm")));
		group("cmd:messages", names("messaging.reply-commands", List.of("r", "reply")));
		group("cmd:messages", List.of("mail", "ignore", "unignore", "msgtoggle"));
		group("cmd:lookups", List.of("seen", "playtime", "pt", "list", "online", "who", "ping"));

		listen(this);
		core.chatGuard().handler(ChatGuard.STATE, (from, in) -> {
			Map<String, State> says = new LinkedHashMap<>();
			// Takes at most 64 entries; any beyond that stay unread in the message.
			int n = Math.min(in.readUnsignedByte(), 64);
			for (int i = 0; i < n; i++) {
				says.put(in.readUTF(), new State(in.readBoolean(), in.readBoolean()));
			}

			// Keyed by the name of the server the message came from.
			reported.put(from.getServerInfo().getName(), says);
		});

		core.chatGuard().onConnect(onConnect);
		core.chatGuard().link().switches(this);
	}

	@Override
	protected void onDisable() {
		// Passing null removes the STATE handler.
		core.chatGuard().handler(ChatGuard.STATE, null);
		core.chatGuard().removeConnectHook(onConnect);
		core.chatGuard().link().switches(null);
		listeners.clear();
	}

	private List<String> names(String key, List<String> fallback) {
		List<String> names = core.config().stringList(key);
		// An empty config list, missing or not, falls back to the built-in labels.
		return names.isEmpty() ? fallback : names;
	}

	private void group(String key, List<String> labels) {
		labels.forEach(l -> groupOf.put(l.toLowerCase(Locale.ROOT), key));
	}

	/** Called with the server a change just touched. */
	public void onChange(Consumer<String> listener) {
		listeners.add(listener);
	}

	/** Whether a feature is on for a server; unknown servers and unstored features count as on. */
	public boolean on(String server, String key) {
		// A player not yet on a server gives a null server, which counts as on.
		Map<String, Boolean> s = server == null ? null : stored.get(server);
		// With stored {lobby={kits=false}}: on("lobby","kits") is false, on("lobby","homes") is
		// true, and on("hub","kits") is true.
		return s == null || s.getOrDefault(key, true);
	}

	/** Every feature with what is wanted here and what is actually running there. */
	public Map<String, Map<String, Object>> view(String server) {
		Map<String, Boolean> mine = stored.getOrDefault(server, Map.of());
		Map<String, State> says = reported.getOrDefault(server, Map.of());
		Map<String, Map<String, Object>> out = new LinkedHashMap<>();
		for (Item item : CATALOG) {
			Map<String, Object> row = new LinkedHashMap<>();
			Boolean set = mine.get(item.key());
			if (item.network()) {
				// The proxy answers for network commands itself, so "running" is just whatever the switch says, including off.
				boolean on = set == null || set;
				row.put("available", true);
				row.put("on", on);
				row.put("running", on);
			} else {
				State state = says.get(item.key());
				// A stored row wins; otherwise the server's reported wanted value; with no report
				// the feature shows as off and unavailable.
				boolean on = set != null ? set : state != null && state.wanted();
				row.put("available", state != null);
				row.put("on", on);
				row.put("running", state != null && state.running());
			}

			// Tells whether an explicit row exists, as opposed to a default.
			row.put("set", set != null);
			out.put(item.key(), row);
		}

		return out;
	}

	@Override
	public String rev(String server) {
		Map<String, Boolean> set = wanted(server);
		// Hashes the sorted string form, e.g. "{economy=false}", into a short hex tag that changes
		// when the server's switches change; it is "" when none are stored.
		return set.isEmpty() ? "" : Integer.toHexString(new TreeMap<>(set).toString().hashCode());
	}

	@Override
	public Map<String, Boolean> wanted(String server) {
		// TreeMap keeps keys sorted so rev() gives the same tag for the same contents.
		Map<String, Boolean> out = new TreeMap<>();
		stored.getOrDefault(server, Map.of()).forEach((k, v) -> {
			if (!k.startsWith("cmd:")) {
				out.put(k, v);
			}
		});

		return out;
	}

	@Override
	public void reported(String server, Map<String, boolean[]> state) {
		Map<String, State> says = new LinkedHashMap<>();
		// v[0] is wanted and v[1] running; each array needs at least two entries.
		state.forEach((k, v) -> says.put(k, new State(v[0], v[1])));
		reported.put(server, says);
	}

	public CompletableFuture<Void> set(String server, String key, boolean enabled, String byUuid) {
		// Unknown keys fail before any database write.
		if (CATALOG.stream().noneMatch(i -> i.key().equals(key))) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown feature"));
		}

		long now = System.currentTimeMillis();
		// Upsert on (server, feature). The cache, push and listeners run only once the write
		// succeeds; a failed write leaves the cache unchanged and returns a failed future.
		return core.database().update(
			"INSERT INTO server_switches (server, feature, enabled, updated_at, updated_by) VALUES (?, ?, ?, ?, ?) "
				+ "ON DUPLICATE KEY UPDATE enabled = VALUES(enabled), updated_at = VALUES(updated_at), updated_by = VALUES(updated_by)",
			server, key, enabled, now, byUuid).thenAccept(n -> {
			stored.computeIfAbsent(server, k -> new ConcurrentHashMap<>()).put(key, enabled);
			// Push the new switches to that server right away.
			core.proxy().getServer(server).ifPresent(s ->
				s.sendPluginMessage(ChatGuard.CHANNEL, ChatGuard.message(ChatGuard.SWITCHES, out -> write(out, server))));
			listeners.forEach(l -> l.accept(server));
		});
	}

	private void write(DataOutputStream out, String server) throws IOException {
		List<Map.Entry<String, Boolean>> rows = stored.getOrDefault(server, Map.of()).entrySet()
			.stream().filter(e -> !e.getKey().startsWith("cmd:")).toList();
		// Layout is one count byte, then a UTF key and a boolean per row; "cmd:" keys are left
		// out.
		out.writeByte(rows.size());
		for (Map.Entry<String, Boolean> e : rows) {
			out.writeUTF(e.getKey());
			out.writeBoolean(e.getValue());
		}
	}

	private void sendTo(Player player) {
		String server = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
		// Skips servers with no stored rows or only "cmd:" rows (allMatch is true on an empty
		// set), which leaves those servers on their defaults.
		if (server == null || stored.getOrDefault(server, Map.of()).keySet().stream().allMatch(k -> k.startsWith("cmd:"))) {
			return;
		}
		core.chatGuard().send(player, ChatGuard.SWITCHES, out -> write(out, server));
	}

	@Subscribe(priority = 100)
	public void onCommand(CommandExecuteEvent event) {
		// Ignores non-players and commands another listener has already denied.
		if (!(event.getCommandSource() instanceof Player pl) || !event.getResult().isAllowed()) {
			return;
		}

		// First word, lowercased: "MSG Steve hi" gives "msg", which maps to cmd:messages.
		String label = event.getCommand().strip().split(" ", 2)[0].toLowerCase(Locale.ROOT);
		String group = groupOf.get(label);
		if (group == null) {
			return;
		}

		String server = pl.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
		if (!on(server, group)) {
			// Stops the proxy from running the command and passes it to the backend server
			// instead.
			event.setResult(CommandExecuteEvent.CommandResult.forwardToServer());
		}
	}

}
