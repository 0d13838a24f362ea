/*
 * Keeps staff mode in three sets. known holds what the proxy asked for, applied holds who has the
 * mode now on this server, and vanishedByUs holds who this class vanished. vanishedByUs is saved
 * one UUID per line in a config file, so a restart can still make those players visible. set
 * records the wish and applies it at once if the player is online, and onJoin applies it later or
 * undoes a leftover vanish. Flight is always granted; vanish is reached by reflection and skipped
 * when the API cannot be found.
 */
package tech.quavonex.core.companion.fabric;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Fly plus vanish, while a staff member has turned the mode on. */
final class StaffMode {

	/** Staff the proxy wants in staff mode, whether or not they are on this server now. */
	private final Set<java.util.UUID> known = ConcurrentHashMap.newKeySet();
	/**
	 * Online players who have the mode right now; isActive reads it for the damage check and for
	 * features.
	 */
	private final Set<java.util.UUID> applied = ConcurrentHashMap.newKeySet();
	/** Staff this mode made vanish, so they can be made visible again. */
	private final Set<java.util.UUID> vanishedByUs = ConcurrentHashMap.newKeySet();
	private final java.nio.file.Path file =
			net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("shottycore-staffmode.txt");

	StaffMode() {
		// Staff vanished before a restart, so leaving the mode can still make them visible again.
		try {
			if (java.nio.file.Files.exists(file)) {
				for (String line : java.nio.file.Files.readAllLines(file)) {
					if (!line.isBlank()) vanishedByUs.add(java.util.UUID.fromString(line.strip()));
				}
			}
		} catch (java.io.IOException | IllegalArgumentException e) {
			QuavonexCoreFabric.LOG.warn("Could not read {}: {}", file.getFileName(), e.toString());
		}
	}

	private void save() {
		try {
			// Rewrites the whole file on every change.
			java.nio.file.Files.writeString(file,
					vanishedByUs.stream().map(java.util.UUID::toString).collect(java.util.stream.Collectors.joining("\n")));
		} catch (java.io.IOException e) {
			QuavonexCoreFabric.LOG.warn("Could not write {}: {}", file.getFileName(), e.toString());
		}
	}

	/** VanishAPI.setVanish(ServerPlayer, boolean), looked up once so the companion never
	 * depends on Vanish being installed. */
	private static final java.lang.reflect.Method SET_VANISH = findVanish();

	private static java.lang.reflect.Method findVanish() {
		try {
			return Class.forName("me.drex.vanish.api.VanishAPI")
					.getMethod("setVanish", net.minecraft.server.level.ServerPlayer.class, boolean.class);
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
	}

	boolean isActive(java.util.UUID id) {
		return applied.contains(id);
	}

	void set(net.minecraft.server.MinecraftServer server, java.util.UUID id, boolean on) {
		// The wish is recorded even while the player is offline.
		if (on) known.add(id); else known.remove(id);
		net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(id);
		if (p == null) return; // re-applied on their next join
		if (on) enter(p); else leave(p);
	}

	void onJoin(net.minecraft.server.level.ServerPlayer p) {
		if (known.contains(p.getUUID())) enter(p);
		else if (vanishedByUs.contains(p.getUUID())) leave(p);
	}

	void onQuit(net.minecraft.server.level.ServerPlayer p) {
		if (applied.remove(p.getUUID())) restoreFlight(p);
	}

	private void enter(net.minecraft.server.level.ServerPlayer p) {
		// add returns false when the mode is already on, so a repeated set does not grant flight
		// or vanish twice.
		if (!applied.add(p.getUUID())) return;
		p.getAbilities().mayfly = true;
		p.onUpdateAbilities();
		if (SET_VANISH != null) {
			vanish(p, true);
			if (vanishedByUs.add(p.getUUID())) save();
		}
	}

	private void leave(net.minecraft.server.level.ServerPlayer p) {
		if (applied.remove(p.getUUID())) restoreFlight(p);
		if (vanishedByUs.remove(p.getUUID())) {
			vanish(p, false);
			save();
		}
	}

	private static void restoreFlight(net.minecraft.server.level.ServerPlayer p) {
		// Creative and spectator players keep flight; anyone else loses it and stops flying
		// mid-air.
		boolean flies = p.isCreative() || p.isSpectator();
		p.getAbilities().mayfly = flies;
		if (!flies) p.getAbilities().flying = false;
		p.onUpdateAbilities();
	}

	private static void vanish(net.minecraft.server.level.ServerPlayer p, boolean on) {
		if (SET_VANISH == null) return;
		try {
			SET_VANISH.invoke(null, p, on);
		} catch (ReflectiveOperationException | RuntimeException e) {
			QuavonexCoreFabric.LOG.warn("Could not change vanish for {}: {}", p.getName().getString(), e.toString());
		}
	}
}
