/*
 * Tracks, per player UUID, a short queue of SHA-256 hashes with expiry times, so that a later
 * message can be matched against them and removed on its first match. add appends to the player's
 * queue and trims it to the newest 32 entries. consume hashes the message as UTF-8, purges expired
 * entries and removes the first equal hash. forget drops the player's whole queue. The map allows
 * concurrent access across players, while each queue is guarded by synchronizing on the queue
 * object itself.
 */
package tech.quavonex.core.companion.fabric;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player list of pending message hashes. A message whose SHA-256 matches a live entry is
 * consumed exactly once; entries expire after their time to live.
 */
public final class DropList {

    /**
     * hash is compared byte for byte with the digest from sha256, and expiresAt is an absolute
     * System.currentTimeMillis value.
     */
    private record Entry(byte[] hash, long expiresAt) {
    }

    /**
     * Cap on entries per player: adding a 33rd entry discards the oldest one.
     */
    private static final int MAX_PER_PLAYER = 32;

    private final Map<UUID, Deque<Entry>> pending = new ConcurrentHashMap<>();

    /**
     * Remembers one message hash for `player`; the time to live is clamped to 0.5-30 seconds and
     * only the newest entries are kept.
     */
    public void add(UUID player, byte[] hash, int ttlMillis) {
        // A Deque under a ConcurrentHashMap still needs its own synchronization: the Deque
        // interface is never thread-safe, so every access to one queue is kept under its own
        // monitor while the map itself handles concurrent access to different players' queues.
        pending.computeIfAbsent(player, id -> new ArrayDeque<>());
        Deque<Entry> queue = pending.get(player);
        synchronized (queue) {
            // Example: a ttlMillis of 100 becomes 500, 60000 becomes 30000, and 5000 stays 5000;
            // the result is then added to the current time.
            queue.addLast(
                new Entry(hash, System.currentTimeMillis() + Math.max(500, Math.min(ttlMillis, 30_000)))
            );
            // Entries are appended at the tail, so polling the head removes the oldest first.
            while (queue.size() > MAX_PER_PLAYER) {
                queue.pollFirst();
            }
        }
    }

    /**
     * Consumes one pending entry matching `message`'s exact bytes, returning whether one was
     * found. The whole scan runs under the same queue monitor {@link #add} takes, so two threads
     * can never both see a single live entry and both consume it.
     */
    public boolean consume(UUID player, String message) {
        Deque<Entry> queue = pending.get(player);
        if (queue == null) {
            return false;
        }
        // Hashing happens before the lock is taken, so the monitor is held only for the purge and
        // the scan.
        byte[] hash = sha256(message);
        long now = System.currentTimeMillis();
        synchronized (queue) {
            // drop expired entries before the scan
            queue.removeIf(entry -> entry.expiresAt < now);
            for (var iterator = queue.iterator(); iterator.hasNext();) {
                // Only the first match is removed, so the same hash added twice needs two consume
                // calls before a third returns false.
                if (MessageDigest.isEqual(iterator.next().hash, hash)) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /** Player-quit cleanup, so an offline player's queue doesn't linger until TTL. */
    public void forget(UUID player) {
        pending.remove(player);
    }

    static byte[] sha256(String message) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Java platform is required to provide SHA-256
        }
    }
}
