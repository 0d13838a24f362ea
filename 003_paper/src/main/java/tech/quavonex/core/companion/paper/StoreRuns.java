package tech.quavonex.core.companion.paper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Remembers which store purchases, by the proxy's delivery id, have already run on this server,
 * so none runs twice, and holds each run's result until the proxy has heard it.
 *
 * <p>The remembered ids are kept in a file, capped in size, and written by rename where the
 * platform allows it.
 */
final class StoreRuns {

    /** How many run ids are remembered. */
    private static final int KEEP = 2000;

    private final File file;
    /**
     * Insertion order is kept, so the oldest ids are the first dropped.
     */
    private final LinkedHashSet<Long> ran = new LinkedHashSet<>();

    /**
     * Deliveries run here whose result is owed to the proxy and not yet heard of.
     *
     * <p>Kept apart from {@link #ran}: {@code ran} guards against running twice, this carries only
     * what is being reported, and forgets each one once the proxy says it has it.
     */
    private final List<Answer> answers = new ArrayList<>();

    StoreRuns(File file) {
        this.file = file;
        load();
    }

    /** One run, reported. */
    record Answer(long id, String outcome, String said) {}

    /** Whether {@code sig} is the HMAC-SHA256, under {@code key}, of exactly this run. */
    static boolean signed(String key, long id, String player, String command, String sig) {
        // A missing part fails the check rather than throwing.
        if (key == null || sig == null || player == null || command == null) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signed text is id, player and command joined by newlines. For example, id 42,
            // player "p1" and command "give p1 stone" give "42\np1\ngive p1 stone".
            byte[] want = mac.doFinal((id + "\n" + player + "\n" + command).getBytes(StandardCharsets.UTF_8));
            // A constant-time compare. Hex of odd length or with bad characters throws and reads
            // as unsigned.
            return MessageDigest.isEqual(want, HexFormat.of().parseHex(sig));
        } catch (Exception e) {
            return false;
        }
    }

    /** Has a command with this id already been run here? */
    synchronized boolean already(long id) {
        return ran.contains(id);
    }

    /** Record it, so the next arrival with this id is turned away. */
    synchronized void remember(long id) {
        ran.add(id);
        // Drop the oldest first, so the file does not grow for ever.
        Iterator<Long> it = ran.iterator();
        // With KEEP at 2000, remembering id number 2001 drops the oldest one.
        while (ran.size() > KEEP && it.hasNext()) {
            it.next();
            it.remove();
        }
        // The whole file is rewritten on every remember.
        save();
    }

    /** Record what became of the run with this {@code id}, to be reported to the proxy. */
    synchronized void answer(long id, String outcome, String said) {
        // A newer answer for the same id replaces the older one.
        answers.removeIf(a -> a.id() == id);
        // A null message is stored as "".
        answers.add(new Answer(id, outcome, said == null ? "" : said));
    }

    /** What is being reported and not yet heard of, for the next POST. */
    synchronized List<Answer> answers() {
        // A copy, so the caller can send it while new answers arrive.
        return List.copyOf(answers);
    }

    /**
     * The proxy has these, so they stop riding every POST.
     *
     * <p>Held until it says so rather than forgotten after the send.
     */
    synchronized void heard(List<Answer> sent) {
        // Records compare by value, so an answer replaced with a different outcome after sending
        // stays until it is heard.
        answers.removeAll(sent);
    }

    private void load() {
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String t = line.strip();
                // Blank lines and comments, such as the header, are skipped.
                if (t.isEmpty() || t.startsWith("#")) continue;
                try {
                    ran.add(Long.parseLong(t));
                } catch (NumberFormatException ignored) { /* a line nobody can read is not a line to guess at */ }
            }
        } catch (IOException ignored) {
            // An unreadable file starts with an empty set.
        }
    }

    /**
     * Written whole each time, to a temporary file that is then moved over the real one. Where
     * that fails, the file is written directly.
     */
    private void save() {
        StringBuilder b = new StringBuilder();
        b.append("# Store purchases that ran on this server, by the proxy's id, so none runs twice. Written by QuavonexCore.\n");
        for (long id : ran) b.append(id).append('\n');
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            // The temporary file sits beside the real one, in the same directory, for the atomic
            // move.
            File tmp = new File(file.getPath() + ".tmp");
            Files.writeString(tmp.toPath(), b.toString(), StandardCharsets.UTF_8);
            // A filesystem without atomic moves throws an IOException and falls through to the
            // direct write.
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | UnsupportedOperationException e) {
            // Fall back to writing the file in place.
            try {
                Files.writeString(file.toPath(), b.toString(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                // The in-memory set still holds it: a full disk costs durability, not this session's guard.
            }
        }
    }
}
