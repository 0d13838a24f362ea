/*
 * Checks Stripe.verify against headers signed the way this helper signs: HMAC-SHA256 under the
 * secret over the timestamp, a dot and the raw body, in lower-case hex. The header has the form
 * t=<seconds>,v1=<hex>, and the last argument is the current time in seconds.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class StripeTest {

    /**
     * For t = 1,700,000,000 the MAC input is the bytes of "1700000000." followed by the body
     * bytes.
     */
    private static String sign(String secret, long t, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update((t + ".").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(mac.doFinal(body));
    }

    @Test
    void onlyAFreshSignatureUnderTheSecretIsBelieved() throws Exception {
        String secret = "whsec_abcdefghij123";
        byte[] body = "{\"type\":\"checkout.session.completed\"}".getBytes(StandardCharsets.UTF_8);
        long t = 1_700_000_000L;
        String v1 = sign(secret, t, body);

        assertTrue(Stripe.verify(body, "t=" + t + ",v1=" + v1, secret, t + 10));
        // One matching v1 among several is enough, an unknown v0 entry is ignored, and a timestamp
        // 300 seconds ahead of now is still accepted.
        assertTrue(Stripe.verify(body, "t=" + t + ",v1=00ff,v1=" + v1 + ",v0=x", secret, t - 300));
        // another secret, another body, a stale or future timestamp, a missing part
        assertFalse(Stripe.verify(body, "t=" + t + ",v1=" + sign("whsec_other12345", t, body), secret, t));
        assertFalse(Stripe.verify("{}".getBytes(StandardCharsets.UTF_8), "t=" + t + ",v1=" + v1, secret, t));
        // 301 seconds either way is rejected, so the window is 300 seconds on each side.
        assertFalse(Stripe.verify(body, "t=" + t + ",v1=" + v1, secret, t + 301));
        assertFalse(Stripe.verify(body, "t=" + t + ",v1=" + v1, secret, t - 301));
        // Changing the header timestamp by one second breaks the match, since the timestamp is
        // part of the signed input.
        assertFalse(Stripe.verify(body, "t=" + (t + 1) + ",v1=" + v1, secret, t));
        assertFalse(Stripe.verify(body, "v1=" + v1, secret, t));
        assertFalse(Stripe.verify(body, "t=" + t, secret, t));
        assertFalse(Stripe.verify(body, "t=x,v1=" + v1, secret, t));
        // A null header, secret or body each give false rather than an exception.
        assertFalse(Stripe.verify(body, null, secret, t));
        assertFalse(Stripe.verify(body, "t=" + t + ",v1=" + v1, null, t));
        assertFalse(Stripe.verify(null, "t=" + t + ",v1=" + v1, secret, t));
    }
}
