/*
 * Makes and checks six-digit authenticator codes. newSecret draws a random key and writes it as
 * Base32, and uri packs it into the address an app scans. matches then takes a typed code, decodes
 * the stored secret and compares it with code for the steps around now. The caller keeps the step
 * that matches returns and passes it back as lastStep next time; that is what stops a code being
 * accepted twice.
 */
package tech.quavonex.core.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238) as authenticator apps make them by default:
 * a Base32 secret, HMAC-SHA1, six digits, 30-second steps.
 *
 * A code from the step before or after the current one is also taken, for clocks that
 * drift a little. A step is only taken when it is later than the last one used, so a
 * code cannot be used twice.
 */
final class Totp {

    /**
     * The Base32 digits in value order: index 0 is 'A', 26 is '2' and 31 is '7'.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final long STEP_MILLIS = 30_000;
    private static final int DIGITS = 6;
    /**
     * How many steps on each side of the current one are also accepted.
     */
    private static final int WINDOW = 1;

    private Totp() {
    }

    /** 160 random bits as Base32 without padding: 32 characters. */
    static String newSecret(SecureRandom random) {
        // 20 bytes are 160 bits, which split into exactly 32 five-bit groups, so the tail step
        // below adds nothing at this size.
        byte[] key = new byte[20];
        random.nextBytes(key);
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : key) {
            // Bits go in eight at a time and come out five at a time from the top of what is
            // unread. At most 12 bits are ever unread, so high bits shifted out of the int do not
            // matter.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    /** The otpauth:// address an authenticator app reads, from a QR code or a link. */
    static String uri(String issuer, String account, String secret) {
        String i = encode(issuer);
        // The issuer serves as both the label prefix and the issuer parameter; the secret goes in
        // as it is, since Base32 characters need no encoding.
        return "otpauth://totp/" + i + ":" + encode(account) + "?secret=" + secret + "&issuer=" + i
                + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + STEP_MILLIS / 1000;
    }

    /**
     * The time step the code belongs to, or -1 when it fits none of the steps around now
     * that are later than {@code lastStep}. Also -1 for a code that is not six digits or a
     * secret that is not Base32.
     */
    static long matches(String secret, String code, long nowMillis, long lastStep) {
        // "123456" passes this check, while "12345" or "12 3456" return -1 straight away.
        if (secret == null || code == null || !code.matches("\\d{" + DIGITS + "}")) return -1;
        byte[] key = decode(secret);
        if (key == null || key.length == 0) return -1;
        byte[] typed = code.getBytes(StandardCharsets.US_ASCII);
        // floorDiv rounds down even for negative times. For example, 95_000 ms is step 3, so steps
        // 2, 3 and 4 are tried.
        long now = Math.floorDiv(nowMillis, STEP_MILLIS);
        long found = -1;
        // Every step in the window is computed, so the time taken does not tell which one matched.
        for (long step = now - WINDOW; step <= now + WINDOW; step++) {
            byte[] expected = code(key, step).getBytes(StandardCharsets.US_ASCII);
            // found < 0 keeps the earliest matching step. With lastStep 3 only step 4 can still be
            // taken, so a code already used for step 3 fails.
            if (MessageDigest.isEqual(expected, typed) && step > lastStep && found < 0) found = step;
        }
        return found;
    }

    /** The six-digit code of one step (RFC 4226 dynamic truncation). */
    static String code(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The step is hashed as 8 big-endian bytes, ByteBuffer's default order.
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            // The offset is the low four bits of the last byte, 0 to 15; a SHA-1 result has 20
            // bytes, so o + 3 is at most 18 and always inside h.
            int o = h[h.length - 1] & 0x0f;
            // Clearing the top bit keeps n non-negative, so the remainder below runs from 0 to
            // 999999.
            int n = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            // Pads with zeros on the left, so a remainder of 1234 gives "001234".
            return String.format(Locale.ROOT, "%0" + DIGITS + "d", n % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 is missing", e);
        }
    }

    /** Base32 to bytes; spaces, padding and case are ignored. Null for any other character. */
    static byte[] decode(String text) {
        String s = text.replace(" ", "").replace("=", "").toUpperCase(Locale.ROOT);
        // Five bits per character, rounded down: 32 characters give 20 bytes, and 16 give 10.
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = ALPHABET.indexOf(s.charAt(i));
            if (v < 0) return null;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                // A full byte is taken from the top unread bits; fewer than 8 bits left over at
                // the end are dropped as padding.
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    private static String encode(String s) {
        // URLEncoder writes a space as '+', which is turned into %20 here; a null part is encoded
        // as empty.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
