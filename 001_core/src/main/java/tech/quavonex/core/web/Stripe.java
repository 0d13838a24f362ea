/*
 * Talks to Stripe's REST API for the store and checks webhook signatures. get, post and delete
 * each build a request through request, which adds the base address, the timeout and the bearer
 * key. They pass it to send, which turns the answer into a JsonObject or a StripeError.
 * checkoutForm builds the form for one kind of post, and verify, testKey and looksLikeKey are
 * static checks that need no instance. A single HttpClient is shared by every instance and thread.
 */
package tech.quavonex.core.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The few calls the store makes to Stripe's REST API, and the check of the
 * signature on what Stripe sends back to the webhook.
 *
 * Requests are form-encoded with the secret key as bearer; answers are JSON.
 * Anything but a 2xx answer, and any failure to reach Stripe at all, is a
 * {@link StripeError}.
 */
final class Stripe {

    /** How far a webhook's timestamp may be from now, in seconds. */
    private static final long TOLERANCE = 300;
    /**
     * Limit for each request's whole answer; connecting has its own 10-second limit in CLIENT.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String baseUrl;

    /** Stripe said no, or could not be reached (status 0). The message is Stripe's own. */
    static final class StripeError extends Exception {
        /**
         * The HTTP status of Stripe's answer, or 0 when no answer came, so callers can tell a
         * refusal from an outage.
         */
        final int status;

        StripeError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    Stripe(String baseUrl) {
        // Paths are appended to the base as they are, so a base given with any number of trailing
        // '/' joins a path exactly as one without them would.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    JsonObject get(String key, String path) throws StripeError {
        return send(request(key, path).GET());
    }

    JsonObject post(String key, String path, Map<String, String> form, String idempotencyKey) throws StripeError {
        // Each key and value is URL-encoded in UTF-8 and joined with '&' in the map's order; a
        // null value is sent as empty. For example, metadata[order]=A1 becomes
        // metadata%5Border%5D=A1.
        StringJoiner body = new StringJoiner("&");
        for (var e : form.entrySet()) {
            body.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder b = request(key, path)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // Stripe treats repeated posts with the same key as one request, so a retried call does
        // not create a second object; without a key, every post is new.
        if (idempotencyKey != null) b.header("Idempotency-Key", idempotencyKey);
        return send(b);
    }

    JsonObject delete(String key, String path) throws StripeError {
        return send(request(key, path).DELETE());
    }

    private HttpRequest.Builder request(String key, String path) throws StripeError {
        // URI.create rejects a malformed address, and the builder rejects a scheme other than HTTP
        // or a header value it cannot send. Both throw IllegalArgumentException, which becomes a
        // status-0 error like an unreachable Stripe.
        try {
            return HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(TIMEOUT)
                    .header("Authorization", "Bearer " + key);
        } catch (IllegalArgumentException e) {
            throw new StripeError(0, "Bad Stripe address: " + e.getMessage());
        }
    }

    private JsonObject send(HttpRequest.Builder b) throws StripeError {
        HttpResponse<String> res;
        try {
            // Blocks the calling thread until the answer arrives or TIMEOUT passes; a timeout is
            // an IOException and ends up as status 0.
            res = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's class name is shown instead.
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            throw new StripeError(0, "Stripe could not be reached (" + why + ")");
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up still sees that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new StripeError(0, "Interrupted while waiting for Stripe");
        }
        JsonObject json = null;
        // The body is parsed once up front because both outcomes need it: success must be a JSON
        // object, and failure reads Stripe's error message from it.
        try {
            JsonElement parsed = JsonParser.parseString(res.body());
            if (parsed.isJsonObject()) json = parsed.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // not JSON; handled below
        }
        // Any 2xx counts, such as 200 or 204, but a 2xx whose body is not a JSON object is still
        // an error.
        if (res.statusCode() / 100 == 2) {
            if (json == null) throw new StripeError(res.statusCode(), "Stripe answered something that is not JSON");
            return json;
        }
        // Falls back to the bare status, such as "HTTP 502", when the body has no error.message
        // string.
        String message = "HTTP " + res.statusCode();
        if (json != null && json.has("error") && json.get("error").isJsonObject()) {
            JsonObject err = json.getAsJsonObject("error");
            if (err.has("message") && err.get("message").isJsonPrimitive()) message = err.get("message").getAsString();
        }
        throw new StripeError(res.statusCode(), message);
    }

    /** A test-mode key (secret or restricted); false for a live key and for null. */
    static boolean testKey(String key) {
        // "sk_test_abc" and "rk_test_abc" count as test keys; "sk_live_abc" does not.
        return key != null && (key.startsWith("sk_test_") || key.startsWith("rk_test_"));
    }

    /** The shape of a secret or restricted key, test or live. */
    static boolean looksLikeKey(String key) {
        // The whole string must match, so a space or any other character makes it false:
        // "sk_live_Ab12" passes, "pk_test_Ab12" does not.
        return key != null && key.matches("(sk|rk)_(test|live)_[A-Za-z0-9]+");
    }

    /** The form of a one-item Checkout Session in payment mode that points back at the order. */
    static Map<String, String> checkoutForm(String orderId, String token, String productName, String summary,
            int amountCents, String currency, String playerName, String playerUuid,
            String successUrl, String cancelUrl) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("mode", "payment");
        // The order id goes into client_reference_id and the session metadata.
        // payment_intent_data[metadata] copies it onto the payment itself, so events about the
        // payment can be traced back to the order too.
        f.put("client_reference_id", orderId);
        f.put("metadata[order]", orderId);
        f.put("metadata[token]", token);
        f.put("metadata[player]", playerName);
        f.put("metadata[uuid]", playerUuid);
        f.put("payment_intent_data[metadata][order]", orderId);
        f.put("line_items[0][quantity]", "1");
        // Stripe takes lowercase currency codes, so "EUR" is sent as "eur".
        f.put("line_items[0][price_data][currency]", currency.toLowerCase(Locale.ROOT));
        // The amount is in the currency's smallest unit; 499 is 4.99 in a two-decimal currency.
        f.put("line_items[0][price_data][unit_amount]", String.valueOf(amountCents));
        f.put("line_items[0][price_data][product_data][name]", productName + " for " + playerName);
        // Stripe refuses an empty description, so a blank summary is left out.
        if (summary != null && !summary.isBlank() && !summary.equals("null")) {
            f.put("line_items[0][price_data][product_data][description]", summary);
        }
        f.put("success_url", successUrl);
        f.put("cancel_url", cancelUrl);
        return f;
    }

    /**
     * True when the {@code Stripe-Signature} header ({@code t=<seconds>,v1=<hex>}) carries an
     * HMAC-SHA256 of {@code t + "." + body} under the webhook secret, and t is within five
     * minutes of now. False for anything missing or malformed; never throws.
     */
    static boolean verify(byte[] rawBody, String header, String secret, long nowSeconds) {
        if (rawBody == null || header == null || secret == null) return false;
        long t = -1;
        // If there are several t= parts, the last one wins; a t= value that is not a number ends
        // the check at once.
        for (String part : header.split(",")) {
            String p = part.strip();
            if (p.startsWith("t=")) {
                try {
                    t = Long.parseLong(p.substring(2));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        // t stays -1 when there is no t= part, which fails here. With now = 1300, t from 1000 to
        // 1600 passes, while t = 999 is 301 seconds off and fails.
        if (t < 0 || Math.abs(nowSeconds - t) > TOLERANCE) return false;
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((t + ".").getBytes(StandardCharsets.UTF_8));
            // HexFormat writes lowercase hex, so the MAC compares directly with the header's hex
            // text.
            expected = HexFormat.of().formatHex(mac.doFinal(rawBody)).getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
        boolean ok = false;
        // Every v1= part is tried, so a header carrying several signatures passes when any one
        // matches; uppercase hex is lowered first.
        for (String part : header.split(",")) {
            String p = part.strip();
            // MessageDigest.isEqual takes time that does not depend on where the bytes differ.
            if (p.startsWith("v1=") && MessageDigest.isEqual(expected,
                    p.substring(3).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
                ok = true;
            }
        }
        return ok;
    }
}
