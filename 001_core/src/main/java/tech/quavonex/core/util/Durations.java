/*
 * Converts between duration text and milliseconds. parse accepts a keyword meaning PERMANENT or a
 * run of number-unit segments, summing them with overflow-checked arithmetic, while format
 * reverses this using the two largest nonzero units. Months count as 30 days and years as 365, but
 * format has no month unit, so "1mo" prints back as "30d".
 */
package tech.quavonex.core.util;

import java.util.Locale;
import java.util.OptionalLong;

/** Durations like 1h30m, 2d, 45m, "perm". */
public final class Durations {
    public static final long PERMANENT = -1L;

    private Durations() {}

    /** Parses into ms. {@code PERMANENT} for perm, empty when invalid. */
    public static OptionalLong parse(String text) {
        if (text == null || text.isBlank()) return OptionalLong.empty();
        String s = text.strip().toLowerCase(Locale.ROOT);
        if (s.equals("perm") || s.equals("permanent") || s.equals("forever")) {
            return OptionalLong.of(PERMANENT);
        }
        long total = 0;
        int i = 0;
        boolean any = false;
        while (i < s.length()) {
            int start = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            // Each segment needs 1 to 6 leading digits and spaces are never skipped, so "h", "1h
            // 2m" and "1234567s" all fail.
            if (i == start || i - start > 6) return OptionalLong.empty(); // no digits, or > 6-digit number
            long n = Long.parseLong(s.substring(start, i));
            long mult;
            // Tested before the single-character switch so "mo" means months instead of minutes
            // followed by a stray 'o'.
            if (s.startsWith("mo", i)) {
                mult = 1000L * 60 * 60 * 24 * 30;
                i += 2;
            } else if (i < s.length()) {
                mult = switch (s.charAt(i)) {
                    case 's' -> 1000L;
                    case 'm' -> 1000L * 60;
                    case 'h' -> 1000L * 60 * 60;
                    case 'd' -> 1000L * 60 * 60 * 24;
                    case 'w' -> 1000L * 60 * 60 * 24 * 7;
                    case 'y' -> 1000L * 60 * 60 * 24 * 365;
                    default -> -1L;
                };
                if (mult < 0) return OptionalLong.empty();
                i++;
            } else return OptionalLong.empty();
            // Many segments can exceed a long; the exact methods then throw ArithmeticException
            // instead of returning empty.
            total = Math.addExact(total, Math.multiplyExact(n, mult));
            any = true;
        }
        // A zero total such as "0s" or "0h0m" is rejected like invalid input.
        return any && total > 0 ? OptionalLong.of(total) : OptionalLong.empty();
    }

    /** Short human form with at most two units. */
    public static String format(long millis) {
        if (millis == PERMANENT) return "permanent";
        // Anything under one second, including negatives other than PERMANENT, prints as "0s".
        if (millis < 1000) return "0s";
        long[] sizes = {365L * 86_400_000, 86_400_000L, 3_600_000L, 60_000L, 1000L};
        String[] names = {"y", "d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int parts = 0;
        // Greedy from years down, stopping after two nonzero units and dropping the remainder:
        // 90061000 ms is 1d 1h 1m 1s and prints "1d 1h".
        for (int k = 0; k < sizes.length && parts < 2; k++) {
            long n = millis / sizes[k];
            if (n > 0) {
                if (!out.isEmpty()) out.append(' ');
                out.append(n).append(names[k]);
                millis -= n * sizes[k];
                parts++;
            }
        }
        return out.toString();
    }
}
