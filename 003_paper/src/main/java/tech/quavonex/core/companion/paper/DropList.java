package tech.quavonex.core.companion.paper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the hashes of messages a player just sent, each for a short time, so a later check can tell whether a
 * given message was one of them.
 */
final class DropList {

    private record Entry(byte[] hash, long expiresAt) {}

    // Recent message hashes per player. Only hashes are held, never the plaintext.
    private final Map<UUID, Deque<Entry>> pending = new ConcurrentHashMap<>();

    /**
     * The time to live is clamped to 500..30000 ms, so 100 becomes 500 and 60000 becomes 30000.
     */
    void add(UUID player, byte[] hash, int ttlMillis) {
        Deque<Entry> q = pending.computeIfAbsent(player, k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so every read and write of a player's deque holds its
        // lock.
        synchronized (q) {
            q.addLast(new Entry(hash, System.currentTimeMillis() + Math.max(500, Math.min(ttlMillis, 30000))));
            // Bound memory: keep only the newest entries per player.
            while (q.size() > 32) q.pollFirst();
        }
    }

    /** True, and removes the entry from the list, if the message was just sent by this player. */
    boolean consume(UUID player, String message) {
        Deque<Entry> q = pending.get(player);
        if (q == null) return false;
        byte[] hash = sha256(message);
        long now = System.currentTimeMillis();
        synchronized (q) {
            // Expired entries are dropped only here, when a message is checked.
            q.removeIf(e -> e.expiresAt() < now);
            Iterator<Entry> it = q.iterator();
            while (it.hasNext()) {
                // Constant-time comparison of the hashes.
                if (MessageDigest.isEqual(it.next().hash(), hash)) {
                    // Only one matching entry is removed, so a message added twice can be consumed
                    // twice.
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    void forget(UUID player) {
        pending.remove(player);
    }

    /**
     * Hashes the UTF-8 bytes; hashes given to add match only if made the same way.
     */
    static byte[] sha256(String message) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
