package tech.quavonex.core.companion.fabric.ess;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Turning between the money a player means and the money the ledger keeps.
 *
 * <p>The ledger keeps whole cents as a long, because binary floating point cannot hold decimals
 * exactly.
 *
 * <p>{@link #parse} is the one place a typed number becomes cents.
 */
final class Money {
  private Money() {}

  /** The largest balance the ledger will hold. */
  static final long LARGEST = 9_000_000_000_000_000L;

  /**
   * "25", "25.5" or "25.50", as cents, or -1 for anything that is not a positive amount.
   *
   * <p>More than two places after the point is refused rather than rounded. Commas are taken out and
   * a leading {@code $} is allowed, so {@code 1,000} reads the way it is written.
   */
  static long parse(String s) {
    if (s == null) {
      return -1;
    }
    String t = s.trim().replace(",", "");
    if (t.startsWith("$")) {
      t = t.substring(1);
    }
    // At most 15 whole digits and 2 places, so the cents always fit in a long. A sign, an exponent
    // or a bare "." never gets through.
    if (!t.matches("\\d{1,15}(\\.\\d{1,2})?")) {
      return -1;
    }
    try {
      // "25.5" becomes 2550. "0" and "0.00" give 0, which the next line turns into -1.
      long cents = new BigDecimal(t).movePointRight(2).longValueExact();
      return cents > 0 && cents <= LARGEST ? cents : -1;
    } catch (ArithmeticException e) {
      return -1;
    }
  }

  /** A money figure given as a double, to cents, or -1 if it is not a usable amount. */
  static long fromDouble(double money) {
    // Unlike parse, zero is accepted here and gives 0. The cap of 90 trillion is 9e15 cents, well
    // under LARGEST.
    if (Double.isNaN(money) || Double.isInfinite(money) || money < 0 || money > 90_000_000_000_000.0) {
      return -1;
    }
    // valueOf goes through the double's shortest decimal form, so 0.1 reads as 0.1. HALF_UP turns
    // 0.125 into 13 cents.
    return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
  }

  /** Cents back to a double. */
  static double toDouble(long cents) {
    return cents / 100.0;
  }

  /** What a balance reads like: {@code $1,234.50}, with the sign in front of the symbol. */
  static String format(long cents, String symbol) {
    // Locale.ROOT always gives comma grouping and a dot for decimals, whatever the server's
    // locale.
    DecimalFormat f = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    // -123450 cents with "$" reads "-$1,234.50".
    return (cents < 0 ? "-" : "") + symbol + f.format(BigDecimal.valueOf(Math.abs(cents), 2));
  }
}
