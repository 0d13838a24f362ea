/*
 * Checks Totp over 30-second steps. matches returns the step a code belongs to, or -1, and its
 * last argument is the step already used, which is refused. newSecret, decode, code and uri are
 * then checked as a round trip with a fresh secret.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class TotpTest {

    // RFC 6238 appendix B: the ASCII secret "12345678901234567890"; at 59 s the SHA-1 code ends 287082 (step 1),
    // at 1111111109 s it ends 081804 (step 37037036).
    private static final String RFC = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    void aStepIsTakenOnceAndItsNeighboursToo() {
        // 59,000 ms divided by 30,000 is step 1.
        assertEquals(1, Totp.matches(RFC, "287082", 59_000, 0));
        assertEquals(37037036, Totp.matches(RFC, "081804", 1_111_111_109_000L, 0));
        // the same code again, once its step is stored, is refused
        assertEquals(-1, Totp.matches(RFC, "287082", 59_000, 1));
        // one step either side of now is accepted, two are not
        assertEquals(1, Totp.matches(RFC, "287082", 89_999, 0));
        assertEquals(-1, Totp.matches(RFC, "287082", 90_000, 0));
        // A five-digit code and a secret that is not base32 both give -1.
        assertEquals(-1, Totp.matches(RFC, "28708", 59_000, 0));
        assertEquals(-1, Totp.matches("not base32!", "287082", 59_000, 0));

        String secret = Totp.newSecret(new SecureRandom());
        // 32 base32 letters carry 160 bits.
        assertTrue(secret.matches("[A-Z2-7]{32}"));
        long now = 1_700_000_000_000L;
        long step = now / 30_000;
        String code = Totp.code(Totp.decode(secret), step);
        assertEquals(step, Totp.matches(secret, code, now, 0));
        assertEquals(-1, Totp.matches(secret, code, now, step));
        // With step stored, the code for the following step is still accepted and its own step is
        // returned.
        assertEquals(step + 1, Totp.matches(secret, Totp.code(Totp.decode(secret), step + 1), now, step));
        // The issuer label is percent-encoded in the uri path.
        assertTrue(Totp.uri("Net Staff", "Alex", secret).startsWith("otpauth://totp/Net%20Staff:Alex?secret=" + secret));
    }
}
