/*
 * Keeps this game server in touch with the proxy over HTTP, with or without players online. start
 * loads saved link details from a properties file and runs tick on a daemon thread; tick posts a
 * JSON sync to the last answering URL first, then the others. Each sync carries queued votes,
 * feature state, the switch revision and answers for store commands. The reply sets the poll
 * interval, passes switch settings to Host.apply and store commands to Host.run after a signature
 * check. enrol, start, stop and tick share fields under this object's lock.
 */
package tech.quavonex.core.companion.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ProxyLink {
	private final File file;
	private final String platform;
	private final String version;
	private final Host host;
	private final StoreRuns runs;

	interface Host {
		void apply(Map<String, Boolean> states);

		Ran run(UUID player, String command, Runnable onSent);

		void info(String message);

		void warn(String message);
	}

	record Ran(String outcome, String said) {
	}

	/**
	 * Votes waiting to be sent, guarded by the list itself because vote runs without the object
	 * lock; entries leave only after the proxy answers with votes_heard.
	 */
	private final List<JsonObject> votes = new ArrayList<>();
	private final HttpClient http = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(3))
		.version(HttpClient.Version.HTTP_1_1)
		.build();

	private ScheduledExecutorService timer;
	private String server;
	private String key;
	/**
	 * Set on a 403 answer and cleared by enrol; volatile so needsLink sees it from other threads.
	 */
	private volatile boolean refused;
	private List<String> urls = List.of();
	/**
	 * URL that last answered; tick tries it first and save persists it.
	 */
	private String good;
	/**
	 * Replaced whole by state() and read by call, so a sync never sees a half-built array.
	 */
	private volatile JsonArray state = new JsonArray();
	/**
	 * Switch revision from the last answer, sent back as "switches"; empty until the proxy sends
	 * one.
	 */
	private String rev = "";
	/**
	 * Epoch millis before which tick skips syncing; setting it to 0 makes the next tick sync at
	 * once.
	 */
	private volatile long nextAt;
	private int seconds = 3;
	/**
	 * Failed rounds in a row, driving the backoff in tick.
	 */
	private int failures;
	private boolean up;

	ProxyLink(final File file, final String platform, final String version, final Host host) {
		this.file = file;
		this.platform = platform;
		this.version = version;
		this.host = host;
		this.runs = new StoreRuns(new File(file.getParentFile(), "store-runs.txt"));
	}

	synchronized void start() {
		load();
		timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "QuavonexCore proxy link");
			thread.setDaemon(true);
			return thread;
		});
		// The one-second tick only checks nextAt; the real sync interval comes from seconds or the
		// backoff.
		timer.scheduleWithFixedDelay(this::tick, 2, 1, TimeUnit.SECONDS);
	}

	synchronized void stop() {
		if (timer != null) {
			timer.shutdownNow();
		}
		timer = null;
	}

	void vote(final String name, final String site, final long at) {
		JsonObject value = new JsonObject();
		value.addProperty("name", name);
		value.addProperty("site", site);
		value.addProperty("at", at);
		synchronized (votes) {
			// Past 500 queued votes, new ones are dropped until a sync empties the queue.
			if (votes.size() < 500) {
				votes.add(value);
			}
		}
		nextAt = 0L;
	}

	boolean needsLink() {
		// True when no complete link details were loaded or enrolled, or the proxy refused the
		// key.
		return key == null || refused;
	}

	boolean up() {
		return up;
	}

	/**
	 * Each entry must be key String, wanted Boolean, running Boolean; other types throw
	 * ClassCastException here.
	 */
	void state(final List<Object[]> states) {
		JsonArray value = new JsonArray();
		for (Object[] entry : states) {
			JsonObject f = new JsonObject();
			f.addProperty("key", (String) entry[0]);
			f.addProperty("wanted", (Boolean) entry[1]);
			f.addProperty("running", (Boolean) entry[2]);
			value.add(f);
		}
		state = value;
	}

	synchronized void enrol(final String server, final String key, final List<String> urls) {
		// Incomplete details are ignored and the current link stays as it is.
		if (server.isBlank() || key.isBlank() || urls.isEmpty()) {
			return;
		}
		refused = false;
		boolean same = server.equals(this.server) && key.equals(this.key) && urls.equals(this.urls);
		this.server = server;
		this.key = key;
		this.urls = List.copyOf(urls);
		// Same details while linked leave timing and the saved file untouched; refused has still
		// been cleared above.
		if (same && up) {
			return;
		}
		// A remembered URL no longer in the list is dropped so tick does not try it first.
		if (good != null && !this.urls.contains(good)) {
			good = null;
		}
		failures = 0;
		nextAt = 0L;
		save();
		if (!same) {
			host.info("The proxy sent this server's link details. Talking to it directly from now on, with or without players.");
		}
	}

	private void load() {
		if (!file.isFile()) {
			return;
		}
		Properties properties = new Properties();
		try (Reader input = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(input);
		} catch (IOException exception) {
			host.warn("Could not read " + file.getName() + ": " + exception.getMessage());
			return;
		}
		server = properties.getProperty("server");
		key = properties.getProperty("key");
		List<String> list = new ArrayList<>();
		// URLs are whitespace-separated, matching the single spaces save joins them with.
		for (String url : properties.getProperty("urls", "").split("\\s+")) {
			if (!url.isBlank()) {
				list.add(url);
			}
		}
		urls = List.copyOf(list);
		good = properties.getProperty("good");
		// An incomplete file counts as not linked: with key null, tick does nothing until enrol.
		if (server == null || key == null || urls.isEmpty()) {
			server = null;
			key = null;
		}
	}

	private void save() {
		Properties properties = new Properties();
		properties.setProperty("server", server);
		properties.setProperty("key", key);
		properties.setProperty("urls", String.join(" ", urls));
		if (good != null) {
			properties.setProperty("good", good);
		}
		try {
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			try (Writer output = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				properties.store(
					output,
					"How this server reaches the proxy by itself. Written by QuavonexCore when the proxy sends it; delete the file to start over."
				);
			}
		} catch (IOException exception) {
			host.warn("Could not save " + file.getName() + ": " + exception.getMessage());
		}
	}

	private synchronized void tick() {
		try {
			if (key == null || System.currentTimeMillis() < nextAt) {
				return;
			}
			// Good URL first, then the rest without repeats; good b with urls [a, b, c] gives [b,
			// a, c].
			List<String> order = new ArrayList<>();
			if (good != null) {
				order.add(good);
			}
			for (String url : urls) {
				if (!order.contains(url)) {
					order.add(url);
				}
			}
			String problem = null;
			for (String url : order) {
				try {
					call(url);
					// Logs and saves only when the link was down or a different URL answered.
					if (!up || !url.equals(good)) {
						host.info("Linked to the proxy at " + url);
						boolean changed = !url.equals(good);
						good = url;
						if (changed) {
							save();
						}
					}
					up = true;
					failures = 0;
					// Pending answers make the next tick sync right away; otherwise the 200 ms
					// margin lets the one-second tick land on the interval, e.g. seconds 3 syncs
					// again at about 3 s, not 4 s.
					nextAt = runs.answers().isEmpty()
						? System.currentTimeMillis() + seconds * 1000L - 200L
						: 0L;
					return;
				} catch (IOException | RuntimeException exception) {
					problem = url + " (" + (exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()) + ")";
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			// Warns only on the first failure after being linked or the first failure ever, not on
			// each retry.
			if (up || failures == 0) {
				host.warn("The proxy is not answering at " + String.join(" or ", order)
					+ " - last tried " + problem
					+ ". Switches from the staff panel reach this server when a player is on, until it answers again.");
			}
			up = false;
			failures++;
			// Backoff of 6 s after one failure, 9 s after two, capped at 30 s from nine failures
			// on.
			nextAt = System.currentTimeMillis() + Math.min(30, 3 + failures * 3) * 1000L;
		} catch (Throwable throwable) {
			up = false;
			nextAt = System.currentTimeMillis() + 30_000L;
		}
	}

	/**
	 * Returns only after a valid answer; any exception makes tick move on to the next URL.
	 */
	private void call(final String url) throws IOException, InterruptedException {
		JsonObject body = new JsonObject();
		body.addProperty("server", server);
		body.addProperty("key", key);
		body.addProperty("platform", platform);
		body.addProperty("version", version);
		body.add("state", state);
		body.addProperty("switches", rev);
		body.addProperty("runs", true);
		List<JsonObject> sending;
		synchronized (votes) {
			// Snapshot, so votes added during the request stay queued and only those sent are
			// removed afterwards.
			sending = List.copyOf(votes);
		}
		if (!sending.isEmpty()) {
			JsonArray v = new JsonArray();
			sending.forEach(v::add);
			body.add("votes", v);
		}
		List<StoreRuns.Answer> answers = runs.answers();
		if (!answers.isEmpty()) {
			JsonArray ran = new JsonArray();
			for (StoreRuns.Answer a : answers) {
				JsonObject r = new JsonObject();
				r.addProperty("id", a.id());
				r.addProperty("outcome", a.outcome());
				r.addProperty("said", a.said());
				ran.add(r);
			}
			body.add("ran", ran);
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/api/companion/sync"))
			.timeout(Duration.ofSeconds(5))
			.header("Content-Type", "application/json")
			.header("X-QuavonexCore", "1")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
			.build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Marks the key refused so needsLink reports true, and still throws so the next URL is
		// tried.
		if (response.statusCode() == 403) {
			refused = true;
			throw new IOException("the key was refused; asking for a new one");
		}
		if (response.statusCode() != 200) {
			throw new IOException("answer " + response.statusCode());
		}
		JsonElement parsed;
		try {
			parsed = JsonParser.parseString(response.body());
		} catch (RuntimeException exception) {
			throw new IOException("not the proxy's answer");
		}
		// A JSON object with "seconds" is the only answer accepted as the proxy's.
		if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("seconds")) {
			throw new IOException("not the proxy's answer");
		}
		JsonObject answer = parsed.getAsJsonObject();
		// Answers count as delivered only after a valid reply; failed calls resend them.
		runs.heard(answers);
		if (!sending.isEmpty() && answer.has("votes_heard")) {
			synchronized (votes) {
				votes.removeAll(sending);
			}
		}
		// Clamped to 1..60, so 0 becomes 1 and 300 becomes 60.
		seconds = Math.max(1, Math.min(60, answer.get("seconds").getAsInt()));
		JsonElement run = answer.get("run");
		if (run != null && run.isJsonArray()) {
			runStore(run.getAsJsonArray());
		}
		JsonElement sw = answer.get("switches");
		if (sw != null && sw.isJsonObject()) {
			JsonObject value = sw.getAsJsonObject();
			Map<String, Boolean> wanted = new LinkedHashMap<>();
			JsonElement set = value.get("set");
			if (set != null && set.isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : set.getAsJsonObject().entrySet()) {
					if (wanted.size() < 64 && e.getValue().isJsonPrimitive()) {
						wanted.put(e.getKey(), e.getValue().getAsBoolean());
					}
				}
			}
			rev = value.has("rev") ? value.get("rev").getAsString() : "";
			// Host.apply runs whenever a switches object came back, even with an empty map.
			host.apply(wanted);
		}
	}

	private void runStore(final JsonArray list) {
		for (JsonElement one : list) {
			if (!one.isJsonObject()) {
				continue;
			}
			JsonObject o = one.getAsJsonObject();
			long id;
			String player;
			String command;
			String sig;
			// A missing field makes get return null and the access throw, so the entry is skipped
			// with no answer.
			try {
				id = o.get("id").getAsLong();
				player = o.get("player").getAsString();
				command = o.get("command").getAsString();
				sig = o.get("sig").getAsString();
			} catch (RuntimeException exception) {
				continue;
			}
			// The signature is checked with the link key before anything else; a mismatch is
			// answered as failed and not run.
			if (!StoreRuns.signed(key, id, player, command, sig)) {
				host.warn("A store command for this server did not carry the proxy's signature and was not run (id " + id + ")");
				runs.answer(id, "failed", "the signature did not match on " + server);
				continue;
			}
			// A repeat id is answered ok without running again; ids are recorded through the
			// onSent callback passed to Host.run.
			if (runs.already(id)) {
				runs.answer(id, "ok", "had already run");
				continue;
			}
			UUID uuid;
			try {
				uuid = UUID.fromString(player);
			} catch (IllegalArgumentException exception) {
				runs.answer(id, "failed", "not a player id");
				continue;
			}
			Ran ran;
			try {
				ran = host.run(uuid, command, () -> runs.remember(id));
			} catch (RuntimeException exception) {
				ran = new Ran("failed", exception.toString());
			}
			// A null result records no answer for this id now.
			if (ran != null) {
				runs.answer(id, ran.outcome(), ran.said());
			}
		}
	}
}
