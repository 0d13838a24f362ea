/*
 * Connects a Fabric dedicated server to a proxy. It registers one custom payload type for both
 * directions, decodes each incoming frame by its first byte in handle, and replies on the
 * connection of the player who carried that frame. Freeze and StaffMode hold per-player state that
 * the interaction and damage callbacks consult, and every per-player map is cleared when that
 * player disconnects. The running field is set on server start and on every tick, and cleared on
 * stopping. ProxyLink's callbacks therefore reach game state only through server.execute. The
 * switch state is pushed to the proxy every 20 ticks and after each change.
 */
package tech.quavonex.core.companion.fabric;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.quavonex.core.companion.fabric.ess.Features;

/**
 * QuavonexCore companion for Fabric servers: chat guard, freeze, staff mode and inventory view.
 */
public final class QuavonexCoreFabric implements DedicatedServerModInitializer {

	public static final Logger LOG = LoggerFactory.getLogger("QuavonexCore");
	/** Drop notices announced by the proxy. */
	public static final DropList DROPS = new DropList();

	/**
	 * Read once from the JVM system property, for example -Dshottycore.debug=true; when it is
	 * true, handle and flagged log one extra info line per frame.
	 */
	public static final boolean DEBUG = Boolean.getBoolean("shottycore.debug");

	// Message ids on the shottycore:main channel.
	private static final byte HELLO = 1, CHAT_DROP = 2, PROXY_HELLO = 3, ACK = 4, FREEZE = 5, STAFF_MODE = 6, INVSEE = 7, NICK = 9, SWITCHES = 10, STATE = 11, ANTICHEAT = 12, LINK = 13;

	/** What this server shows each player instead of their name; absent means their name. */
	public static final java.util.Map<UUID, String> NICKS = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Filled from the mod metadata at initialisation and sent in the hello frame; it stays "?"
	 * when the mod container is not found.
	 */
	private static String version = "?";

	private final Freeze freeze = new Freeze();
	private final StaffMode staffMode = new StaffMode();
	/**
	 * The bound reference reads staffMode at this point, so staffMode must be initialised on the
	 * line above, or building features would throw.
	 */
	private final Features features = new Features(staffMode::isActive);
	private ProxyLink link;
	/**
	 * Written on the game thread and read from ProxyLink's threads, so it is volatile; null means
	 * there is no server to run anything on.
	 */
	private volatile MinecraftServer running;
	/** Players already told their purchases are waiting because their inventory was full, with when. */
	private final Map<UUID, Long> toldFull = new ConcurrentHashMap<>();
	/** Ticks spent looking for GrimAC, counting up; below zero once the outcome is settled. */
	private int grimTicks;

	@Override
	public void onInitializeServer() {
		version = FabricLoader.getInstance().getModContainer("shottycore")
				.map(m -> m.getMetadata().getVersion().getFriendlyString())
				.orElse("?");

		// One type and codec serve both directions, so every message shares a single channel and
		// is told apart only by its leading id byte.
		PayloadTypeRegistry.serverboundPlay().register(MainPayload.TYPE, MainPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(MainPayload.TYPE, MainPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(MainPayload.TYPE,
				(payload, context) -> handle(context.server(), context.player(), payload.data()));
		SendServer.register();

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> staffMode.onJoin(handler.player));
		// Drops every per-player entry so that none outlives the connection; staffMode gets the
		// player object so it can reset that player's flight before they are gone.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			DROPS.forget(handler.player.getUUID());
			SendServer.forget(handler.player.getUUID());
			NICKS.remove(handler.player.getUUID());
			toldFull.remove(handler.player.getUUID());
			freeze.onQuit(handler.player.getUUID());
			staffMode.onQuit(handler.player);
		});

		ServerTickEvents.END_SERVER_TICK.register(freeze::tick);
		ServerTickEvents.END_SERVER_TICK.register(this::listenToGrim);

		// Each interaction returns FAIL for a frozen player, which cancels the action, and PASS
		// otherwise, so other handlers still decide.
		AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) ->
				freeze.isFrozen(player.getUUID()) ? InteractionResult.FAIL : InteractionResult.PASS);
		UseBlockCallback.EVENT.register((player, level, hand, hit) ->
				freeze.isFrozen(player.getUUID()) ? InteractionResult.FAIL : InteractionResult.PASS);
		UseItemCallback.EVENT.register((player, level, hand) ->
				freeze.isFrozen(player.getUUID()) ? InteractionResult.FAIL : InteractionResult.PASS);
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
				freeze.isFrozen(player.getUUID()) ? InteractionResult.FAIL : InteractionResult.PASS);
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
				freeze.isFrozen(player.getUUID()) ? InteractionResult.FAIL : InteractionResult.PASS);
		// Returning false cancels the damage: non-player entities always take it, and players take
		// none while they are frozen or in staff mode.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
				!(entity instanceof ServerPlayer p)
						|| (!freeze.isFrozen(p.getUUID()) && !staffMode.isActive(p.getUUID())));

		features.enable();
		link = new ProxyLink(
				FabricLoader.getInstance().getConfigDir().resolve("shottycore").resolve("proxy-link.properties").toFile(),
				"Fabric", version, new ProxyLink.Host() {
					@Override
					public void apply(java.util.Map<String, Boolean> wanted) {
						MinecraftServer server = running;
						// Before start or after stopping, the wanted switches are dropped, not
						// queued.
						if (server == null) return;
						// Features are switched on the game thread.
						server.execute(() -> {
							features.apply(server, wanted);
							// Reporting after apply lets the proxy see what actually started
							// running, not just what it asked for.
							reportState();
						});
					}

					@Override
					public void info(String message) {
						LOG.info(message);
					}

					@Override
					public void warn(String message) {
						LOG.warn(message);
					}

					@Override
					public ProxyLink.Ran run(UUID player, String command, Runnable first) {
						return runForStore(player, command, first);
					}
				});

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			running = server;
			// At the normal rate of 20 ticks a second, this reports about once a second.
			if (server.getTickCount() % 20 == 0) reportState();
		});
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			running = server;
			reportState();
			// The link starts only after running is set and the first state is reported, so its
			// first callbacks already find a server.
			link.start();
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// The link stops before running is cleared, so callbacks that arrive during shutdown
			// see null and return early.
			link.stop();
			running = null;
		});
		LOG.info("QuavonexCore companion {} loaded - chat guard, freeze, staff mode and inventory view active", version);
	}

	/** Take a store command to the game thread and hand back how it went, waiting for the answer. */
	private ProxyLink.Ran runForStore(UUID player, String command, Runnable first) {
		// Returns null when no server is running, when the game thread does not answer within 10
		// seconds, or when the wait is interrupted.
		MinecraftServer server = running;
		if (server == null) return null;
		java.util.concurrent.CompletableFuture<ProxyLink.Ran> done = new java.util.concurrent.CompletableFuture<>();
		// Everything that touches the player runs on the game thread, while the calling thread
		// blocks on done until the task completes it.
		server.execute(() -> {
			try {
				net.minecraft.server.level.ServerPlayer pl = server.getPlayerList().getPlayer(player);
				if (pl == null) {
					done.complete(new ProxyLink.Ran("away", null));
					return;
				}
				// getFreeSlot gives a negative value when no slot is free; the command is then not
				// run, so the purchase can be tried again later.
				if (pl.getInventory().getFreeSlot() < 0) {
					Long last = toldFull.get(player);
					// The notice is sent at most once a minute per player. For example, after a
					// notice at 0 s, a retry at 30 s stays silent and one at 61 s tells the player
					// again; disconnecting clears the timer.
					if (last == null || System.currentTimeMillis() - last > 60_000) {
						toldFull.put(player, System.currentTimeMillis());
						pl.sendSystemMessage(net.minecraft.network.chat.Component.literal(
								"Something you bought in the store is waiting for you. Make room in your inventory and it arrives.")
								.withStyle(net.minecraft.ChatFormatting.GOLD));
					}
					done.complete(new ProxyLink.Ran("full", null));
					return;
				}
				// first runs before the command, and on the game thread too; if either throws, the
				// result is "failed", not "ok".
				first.run();
				// The command runs with the server's own command source, not the player's.
				server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
				LOG.info("Store: ran /{} for {}", command, pl.getName().getString());
				done.complete(new ProxyLink.Ran("ok", null));
			} catch (RuntimeException e) {
				LOG.warn("Store: /{} failed: {}", command, e.toString());
				// The reason is the exception's message, or its simple class name when the message
				// is null.
				done.complete(new ProxyLink.Ran("failed", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
			}
		});
		try {
			return done.get(10, java.util.concurrent.TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that the caller's thread still sees the interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (java.util.concurrent.ExecutionException e) {
			return new ProxyLink.Ran("failed", String.valueOf(e.getCause()));
		}
	}

	/** Tell the proxy which switches are wanted and which are running. */
	private void reportState() {
		// Each switch becomes a key, wanted, running triple, which ProxyLink.state sends on.
		link.state(features.state().stream()
				.map(s -> new Object[] {s.key(), s.wanted(), s.running()})
				.toList());
	}

	/**
	 * Passes GrimAC's alerts on to the proxy once GrimAC is installed and ready. Tries every 40 ticks
	 * and gives up once it has waited more than 1200 ticks.
	 */
	private void listenToGrim(MinecraftServer server) {
		// A negative value means the attempt is settled. Only ticks whose pre-increment count is a
		// multiple of 40 try again, for example counts 0, 40 and 80.
		if (grimTicks < 0) return;
		if (grimTicks++ % 40 != 0) return;
		String result = GrimHook.start("shottycore",
				FabricLoader.getInstance().getConfigDir().resolve("shottycore").toFile(),
				version, java.util.logging.Logger.getLogger("QuavonexCore"),
				(id, check, violations, details) -> server.execute(() ->
						flagged(server, id, check, violations, details)));
		switch (result) {
			case "ok" -> {
				grimTicks = -1;
				LOG.info("Passing GrimAC's alerts on to the proxy, for player histories");
			}
			case "absent" -> grimTicks = -1;
			// If it never becomes ready, tell the owner instead of silently never alerting.
			case "later" -> {
				// The count has already been incremented here, so the try at count 1200 sees 1201
				// and gives up, after 31 tries in all.
				if (grimTicks > 20 * 60) {
					grimTicks = -1;
					LOG.warn("GrimAC is installed but never became ready, so its alerts are not passed on to the proxy");
				}
			}
			// Any other result is taken as a description of the error and logged.
			default -> {
				grimTicks = -1;
				LOG.warn("Could not listen to GrimAC, so its alerts are not passed on to the proxy: {}", result);
			}
		}
	}

	private void flagged(MinecraftServer server, UUID id, String check, int violations, String details) {
		net.minecraft.server.level.ServerPlayer carrier = server.getPlayerList().getPlayer(id);
		if (carrier == null) {
			// The flagged player may be gone; any player can carry the frame, which names them by uuid.
			carrier = server.getPlayerList().getPlayers().stream().findFirst().orElse(null);
		}
		if (carrier == null) return;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(96);
		try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
			// Frame layout: the id byte, the UUID as two longs, a source name, the check cut to 48
			// chars, the violations int, and the details cut to 200 chars.
			out.writeByte(ANTICHEAT);
			out.writeLong(id.getMostSignificantBits());
			out.writeLong(id.getLeastSignificantBits());
			out.writeUTF("Grim");
			out.writeUTF(check.length() > 48 ? check.substring(0, 48) : check);
			out.writeInt(violations);
			out.writeUTF(details.length() > 200 ? details.substring(0, 200) : details);
		} catch (IOException e) {
			// Writes go to memory here; the checked exception only has to be rethrown to satisfy
			// the compiler.
			throw new UncheckedIOException(e);
		}
		ServerPlayNetworking.send(carrier, new MainPayload(bytes.toByteArray()));
		if (DEBUG) LOG.info("[debug] anticheat flag for {}: {} x{}", id, check, violations);
	}

	private void handle(MinecraftServer server, ServerPlayer carrier, byte[] data) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			// Fields must be read in exactly the order the proxy wrote them. A short frame throws
			// EOFException, which is an IOException, so it is only logged. Unknown ids are
			// ignored.
			switch (in.readByte()) {
				case CHAT_DROP -> {
					UUID id = new UUID(in.readLong(), in.readLong());
					byte[] hash = new byte[32];
					// A fixed 32-byte hash, then an int for DROPS.add, then a nonce that is echoed
					// back unchanged in the ACK.
					in.readFully(hash);
					DROPS.add(id, hash, in.readInt());
					ServerPlayNetworking.send(carrier, new MainPayload(ack(in.readInt())));
					if (DEBUG) LOG.info("[debug] drop notice for {} ({})", carrier.getName().getString(),
							HexFormat.of().formatHex(hash, 0, 4));
				}
				case FREEZE -> {
					UUID id = new UUID(in.readLong(), in.readLong());
					freeze.set(server, id, in.readBoolean());
				}
				case STAFF_MODE -> {
					UUID id = new UUID(in.readLong(), in.readLong());
					staffMode.set(server, id, in.readBoolean());
				}
				case INVSEE -> {
					net.minecraft.server.level.ServerPlayer staff =
							server.getPlayerList().getPlayer(new UUID(in.readLong(), in.readLong()));
					net.minecraft.server.level.ServerPlayer target =
							server.getPlayerList().getPlayer(new UUID(in.readLong(), in.readLong()));
					// If either player is offline, the request is silently dropped.
					if (staff != null && target != null) InventoryView.open(staff, target);
				}
				case NICK -> {
					UUID id = new UUID(in.readLong(), in.readLong());
					String name = in.readUTF();
					// An empty name or one longer than 32 chars clears the nickname. For example,
					// "" and a 33-char string both fall back to the real name.
					if (name.isEmpty() || name.length() > 32) NICKS.remove(id);
					else NICKS.put(id, name);
					if (DEBUG) LOG.info("[debug] shown name for {}: {}", id, name.isEmpty() ? "(their own)" : name);
				}
				case SWITCHES -> {
					java.util.Map<String, Boolean> wanted = new java.util.LinkedHashMap<>();
					// The count is read unsigned, 0 to 255, and capped at 64, so any entries past
					// 64 stay unread. The LinkedHashMap keeps the sent order, and a repeated key
					// keeps its last value.
					int n = Math.min(in.readUnsignedByte(), 64);
					for (int i = 0; i < n; i++) wanted.put(in.readUTF(), in.readBoolean());
					features.apply(server, wanted);
					// Replies with the resulting state, so the proxy learns which switches
					// actually run.
					ServerPlayNetworking.send(carrier, new MainPayload(state()));
				}
				// Reads two strings and then a short list, all handed to the link.
				case LINK -> link.enrol(in.readUTF(), in.readUTF(), readList(in));
				case PROXY_HELLO -> {
					ServerPlayNetworking.send(carrier, new MainPayload(hello()));
					// The hello goes first, then the current state.
					ServerPlayNetworking.send(carrier, new MainPayload(state()));
				}
				default -> {}
			}
		} catch (IOException e) {
			LOG.warn("Bad shottycore:main message via {}", carrier.getName().getString());
		}
	}

	private static java.util.List<String> readList(DataInputStream in) throws IOException {
		java.util.List<String> out = new java.util.ArrayList<>();
		// Reads at most 8 strings, whatever count the frame claims.
		int n = Math.min(in.readUnsignedByte(), 8);
		for (int i = 0; i < n; i++) out.add(in.readUTF());
		return out;
	}

	/**
	 * Frame layout: the HELLO byte, then the platform name and the mod version.
	 */
	private static byte[] hello() throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(32);
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(HELLO);
			out.writeUTF("Fabric");
			out.writeUTF(version);
		}
		return bytes.toByteArray();
	}

	private byte[] state() throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(128);
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			java.util.List<Features.Switch> all = features.state();
			out.writeByte(STATE);
			// The count is written as one byte, so it carries only the low 8 bits of the list
			// size.
			out.writeByte(all.size());
			for (Features.Switch one : all) {
				out.writeUTF(one.key());
				out.writeBoolean(one.wanted());
				out.writeBoolean(one.running());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Five bytes in all: the ACK id and the nonce.
	 */
	private static byte[] ack(int nonce) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(8);
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(ACK);
			out.writeInt(nonce);
		}
		return bytes.toByteArray();
	}
}
