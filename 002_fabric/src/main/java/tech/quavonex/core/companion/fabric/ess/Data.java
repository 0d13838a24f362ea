/*
 * Holds account balances in cents, named homes per player, one spawn point and two per-player,
 * per-kit timestamp tables. They are loaded once from JSON in the constructor, and the entire
 * state is serialized through save() after each change. Each accessor and mutator is synchronized
 * on the instance, so no two saves interleave and reads never see half a change. Getters hand back
 * map copies or immutable records, leaving the mutators as the only way to alter state.
 * loadAccounts and saveAccount implement Ledger.Backing.
 */
package tech.quavonex.core.companion.fabric.ess;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The essentials' persisted state, kept in a single JSON file.
 *
 * <p>This class keeps the whole file current by rewriting it after every
 * mutation, atomically where the file system allows it.
 *
 * <p>Players are keyed by UUID, never by name.
 */
final class Data implements Ledger.Backing {

    /**
     * Gson stores this as a JSON object with these six component names, for homes and for spawn
     * alike.
     */
    record Spot(String world, double x, double y, double z, float yaw, float pitch) {}

    /**
     * Without HTML escaping, names containing characters such as < or = are written as-is rather
     * than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;

    /**
     * Insertion order is kept, so the file and loadAccounts list accounts in the order they were
     * loaded or first saved.
     */
    private final Map<UUID, Ledger.Account> accounts = new LinkedHashMap<>();
    /**
     * Inner maps are TreeMaps, so homes stay sorted by name both in memory and in the file.
     */
    private final Map<UUID, Map<String, Spot>> homes = new HashMap<>();

    /**
     * Kit timestamps, keyed {@code uuid|kit}.
     */
    private final Map<String, Long> kitUsed = new HashMap<>();

    /**
     * Uses the same uuid|kit keys as kitUsed; the stored value is persisted but only the key is
     * consulted.
     */
    private final Map<String, Long> kitAccess = new HashMap<>();
    /**
     * Null when no spawn is set; it is written to the file as JSON null.
     */
    private Spot spawn;

    Data(Path file) throws IOException {
        this.file = file;
        // A missing file leaves every map empty and spawn null; the file first appears on the
        // first save.
        if (!Files.exists(file)) return;
        // Malformed JSON or a non-object root fails here with an unchecked exception.
        var root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();

        // object() turns a missing or non-object section into an empty one, so a file lacking a
        // section still loads.
        for (var entry : object(root, "accounts").entrySet()) {
            var account = entry.getValue().getAsJsonObject();
            accounts.put(UUID.fromString(entry.getKey()),
                new Ledger.Account(account.get("name").getAsString(), account.get("cents").getAsLong()));
        }
        for (var entry : object(root, "homes").entrySet()) {
            Map<String, Spot> mine = new TreeMap<>();
            for (var home : entry.getValue().getAsJsonObject().entrySet()) {
                mine.put(home.getKey(), GSON.fromJson(home.getValue(), Spot.class));
            }
            homes.put(UUID.fromString(entry.getKey()), mine);
        }
        for (var entry : object(root, "kit-used").entrySet()) {
            kitUsed.put(entry.getKey(), entry.getValue().getAsLong());
        }
        for (var entry : object(root, "kit-access").entrySet()) {
            kitAccess.put(entry.getKey(), entry.getValue().getAsLong());
        }
        // Spawn absent or stored as JSON null both read back as null.
        JsonElement at = root.get("spawn");
        spawn = at == null || at.isJsonNull() ? null : GSON.fromJson(at, Spot.class);
    }

    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private void save() {
        var root = new JsonObject();

        var a = new JsonObject();
        accounts.forEach((id, account) -> {
            var o = new JsonObject();
            o.addProperty("name", account.name());
            o.addProperty("cents", account.cents());
            a.add(id.toString(), o);
        });
        root.add("accounts", a);

        var h = new JsonObject();
        homes.forEach((id, mine) -> {
            // A player whose last home was deleted keeps an empty map in memory but is left out of
            // the file.
            if (!mine.isEmpty()) h.add(id.toString(), GSON.toJsonTree(mine));
        });
        root.add("homes", h);
        root.add("spawn", spawn == null ? null : GSON.toJsonTree(spawn));

        // TreeMap copies sort the keys, so output order is stable across saves, and all kits of
        // one player sit together because keys start with the UUID.
        root.add("kit-used", GSON.toJsonTree(new TreeMap<>(kitUsed)));
        root.add("kit-access", GSON.toJsonTree(new TreeMap<>(kitAccess)));

        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling such as data.json.new and then moving it over means a failed
            // write leaves the previous file untouched.
            Path fresh = file.resolveSibling(file.getFileName() + ".new");
            Files.writeString(fresh, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The mutator's caller sees this unchecked exception; only saveAccount restores its
            // in-memory change.
            throw new UncheckedIOException("could not write " + file, e);
        }
    }

    // --- accounts

    @Override
    public synchronized Map<UUID, Ledger.Account> loadAccounts() {
        // A copy, so accounts change only through saveAccount.
        return new LinkedHashMap<>(accounts);
    }

    @Override
    public synchronized void saveAccount(UUID id, Ledger.Account account) {
        // before is the previous account, or null for a new id, which lets the catch restore the
        // exact prior state.
        var before = accounts.put(id, account);
        try {
            save();
        } catch (RuntimeException e) {
            // Don't let an unwritten change survive: what is in memory must be
            // what the disk has.
            if (before == null) accounts.remove(id);
            else accounts.put(id, before);
            throw e;
        }
    }

    // --- homes

    synchronized Map<String, Spot> homes(UUID id) {
        // An unknown player yields an empty sorted map; the copy is detached from stored state.
        return new TreeMap<>(homes.getOrDefault(id, Map.of()));
    }

    synchronized void setHome(UUID id, String name, Spot at) {
        // The first home creates the player's TreeMap; an existing name is overwritten.
        homes.computeIfAbsent(id, k -> new TreeMap<>()).put(name, at);
        save();
    }

    synchronized boolean delHome(UUID id, String name) {
        Map<String, Spot> mine = homes.get(id);
        // Nothing is written when the player or name is unknown; false reports that nothing
        // changed.
        if (mine == null || mine.remove(name) == null) return false;
        save();
        return true;
    }

    // --- spawn

    synchronized Spot spawn() {
        return spawn;
    }

    /**
     * Passing null clears the spawn.
     */
    synchronized void spawn(Spot at) {
        spawn = at;
        save();
    }

    // --- kits

    private static String key(UUID id, String kit) {
        // For a given UUID and kit "starter" this gives the UUID text followed by |starter.
        return id + "|" + kit;
    }

    /**
     * 0 stands for never used, matching how the setter clears on zero or below.
     */
    synchronized long kitUsed(UUID id, String kit) {
        return kitUsed.getOrDefault(key(id, kit), 0L);
    }

    synchronized void kitUsed(UUID id, String kit, long when) {
        // A when of 0 or less deletes the entry, so the getter reads it back as 0.
        if (when <= 0) kitUsed.remove(key(id, kit));
        else kitUsed.put(key(id, kit), when);
        save();
    }

    synchronized boolean kitAccess(UUID id, String kit) {
        // Presence alone grants access; the stored timestamp is not checked.
        return kitAccess.containsKey(key(id, kit));
    }

    synchronized void kitAccess(UUID id, String kit, long when) {
        // A when of 0 or less revokes access by removing the key.
        if (when <= 0) kitAccess.remove(key(id, kit));
        else kitAccess.put(key(id, kit), when);
        save();
    }
}
