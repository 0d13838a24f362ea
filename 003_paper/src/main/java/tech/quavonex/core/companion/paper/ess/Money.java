package tech.quavonex.core.companion.paper.ess;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts as whole cents.
 *
 * <p>{@link #parse} decides what text counts as money; anything such as {@code "three"} or the
 * scientific number {@code "3e2"} is refused. {@link #LARGEST} is the largest amount accepted anywhere.
 */
final class Money {

    /** The largest balance, deposit or total, in cents. */
    static final long LARGEST = 9_000_000_000_000_000L;

    private Money() { }

    /**
     * Reads an amount that is greater than zero, optionally with a leading {@code $} and thousands commas.
     *
     * @return cents, or {@code -1} when the text is not a positive amount
     */
    static long parse(String text) {
        if (text == null) {
            return -1;
        }
        // Commas are dropped wherever they are, so "1,2,3" reads as 123.
        String trimmed = text.trim().replace(",", "");
        if (trimmed.startsWith("$")) {
            trimmed = trimmed.substring(1);
        }
        if (!trimmed.matches("\\d{1,15}(\\.\\d{1,2})?")) {
            return -1;
        }
        try {
            long cents = new BigDecimal(trimmed).movePointRight(2).longValueExact();
            // The pattern allows up to 15 integer digits, about 999 trillion, so amounts above
            // LARGEST (90 trillion) are refused here. "0.00" gives 0 and is refused too, while
            // "$1,234.5" gives 123450.
            return cents > 0 && cents <= LARGEST ? cents : -1;
        } catch (ArithmeticException e) {
            return -1;
        }
    }

    /**
     * Converts a decimal number into whole cents, rounding half up.
     *
     * <p>NaN, infinite, negative or far too large numbers give {@code -1}.
     */
    static long fromDouble(double amount) {
        // 90 trillion times 100 is exactly LARGEST, so no result can pass it. Zero gives 0, not
        // -1.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0 || amount > 90_000_000_000_000.0) {
            return -1;
        }
        // valueOf works from the shortest decimal text of the double, so 1.005 rounds to 101
        // cents.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
    }

    /** Cents as a decimal number. */
    static double toDouble(long cents) {
        // LARGEST is below 2^53, so every allowed cent count converts to a double exactly before
        // the division.
        return cents / 100.0;
    }

    /** {@code $1,234.56} with the given symbol. */
    static String format(long cents, String symbol) {
        // Locale.ROOT keeps "." and "," regardless of the server locale. For example, -123456
        // gives "-$1,234.56".
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return (cents < 0 ? "-" : "") + symbol + format.format(BigDecimal.valueOf(Math.abs(cents), 2));
    }
}
