/*
 * Formats epoch-millisecond timestamps as dates in one process-wide zone and as relative phrases
 * built on Durations.format. The zone starts as UTC and is volatile, so a change made through
 * zone() is seen by other threads without locking.
 */
package tech.quavonex.core.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Date formatting in a configurable zone. Durations live in Durations. */
public final class Times {
    private static volatile ZoneId zone = ZoneId.of("UTC");
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM-dd HH:mm");

    private Times() {}

    public static void zone(String id) {
        try {
            zone = ZoneId.of(id);
        } catch (Exception e) {
            zone = ZoneId.systemDefault();
        }
    }

    public static ZoneId zoneId() {
        return zone;
    }

    public static String date(long millis) {
        return FULL.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    public static String shortDate(long millis) {
        return SHORT.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    public static String ago(long millis) {
        long diff = System.currentTimeMillis() - millis;
        // Timestamps in the future give a negative diff and also read "just now".
        if (diff < 60_000) return "just now";
        // Only the largest unit is kept: 90 minutes formats as "1h 30m" and becomes "1h ago".
        return Durations.format(diff).split(" ")[0] + " ago";
    }

    /** Time left until expiry; {@code null} means never. */
    public static String until(Long expiresAt) {
        if (expiresAt == null) return "never";
        long diff = expiresAt - System.currentTimeMillis();
        // Up to two units are shown, e.g. "in 2d 3h"; an expiry at or before now reads "expired".
        return diff <= 0 ? "expired" : "in " + Durations.format(diff);
    }
}
