// Stand-in of the payment service the store talks to (written from QuavonexCore's calls only; not the real service).
package tech.quavonex.stub.payments;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small payment service on 127.0.0.1 with state in memory. It answers the calls the store
 * makes: {@code GET /v1/account}, {@code POST /v1/webhook_endpoints},
 * {@code DELETE /v1/webhook_endpoints/{id}}, {@code POST /v1/checkout/sessions} and
 * {@code POST /v1/refunds}, plus a plain checkout page at {@code /pay/{session}}.
 *
 * Any key shaped {@code sk_|rk_} + {@code test_|live_} + letters and digits is accepted as
 * bearer; each new key becomes an account. Every checkout session stays unpaid: only a test's
 * own call of {@link #markPaid}, {@link #expire}, {@link #refund} or {@link #dispute} changes
 * one, and that posts the event, signed with the endpoint's secret, to every webhook endpoint
 * of the session's account.
 */
public final class PaymentService implements AutoCloseable {

    private record Account(String id, String key, List<JsonObject> endpoints, Map<String, String> secrets) {
    }

    private final HttpServer server;
    private final HttpClient client = HttpClient.newHttpClient();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final Map<String, Account> sessionAccount = new LinkedHashMap<>();
    private final Map<String, JsonObject> idempotent = new LinkedHashMap<>();
    private final Map<String, JsonObject> refunds = new LinkedHashMap<>();

    private PaymentService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static PaymentService start(int port) throws IOException {
        return new PaymentService(port);
    }

    public static void main(String[] args) throws IOException {
        PaymentService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Payment service stand-in on " + s.baseUrl());
    }

    /** What {@code store.stripe-api} points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ── what only a test can do ─────────────────────────────────────────

    /** The buyer paid: the session completes and checkout.session.completed goes out. Answers the webhook's HTTP status. */
    public synchronized int markPaid(String sessionId) {
        JsonObject s = open(sessionId);
        s.addProperty("status", "complete");
        s.addProperty("payment_status", "paid");
        s.addProperty("payment_intent", id("pi_"));
        JsonObject customer = new JsonObject();
        // The buyer's email is always this fixed address, not one the buyer entered.
        customer.addProperty("email", "buyer@example.com");
        s.add("customer_details", customer);
        return send(sessionId, "checkout.session.completed", s);
    }

    /** The session ran out unpaid: checkout.session.expired goes out. */
    public synchronized int expire(String sessionId) {
        JsonObject s = open(sessionId);
        s.addProperty("status", "expired");
        return send(sessionId, "checkout.session.expired", s);
    }

    /** The whole payment of a paid session is refunded: charge.refunded goes out. */
    public synchronized int refund(String sessionId) {
        JsonObject charge = charge(sessionId);
        // Only the event's copy of the charge is marked refunded and nothing goes into refunds, so
        // a later POST /v1/refunds for the same payment intent still succeeds, which Stripe
        // refuses once a charge is fully refunded.
        charge.addProperty("refunded", true);
        charge.addProperty("amount_refunded", charge.get("amount").getAsLong());
        return send(sessionId, "charge.refunded", charge);
    }

    /** The buyer disputes the payment of a paid session: charge.dispute.created goes out. */
    public synchronized int dispute(String sessionId, String reason) {
        JsonObject charge = charge(sessionId);
        JsonObject d = new JsonObject();
        d.addProperty("id", id("dp_"));
        d.addProperty("object", "dispute");
        d.addProperty("payment_intent", charge.get("payment_intent").getAsString());
        d.addProperty("amount", charge.get("amount").getAsLong());
        d.addProperty("reason", reason);
        return send(sessionId, "charge.dispute.created", d);
    }

    private JsonObject open(String sessionId) {
        JsonObject s = sessions.get(sessionId);
        if (s == null) throw new IllegalArgumentException("No such session " + sessionId);
        if (!"open".equals(s.get("status").getAsString())) throw new IllegalStateException(sessionId + " is not open");
        return s;
    }

    private JsonObject charge(String sessionId) {
        JsonObject s = sessions.get(sessionId);
        if (s == null || !"paid".equals(s.get("payment_status").getAsString())) {
            throw new IllegalStateException(sessionId + " is not paid");
        }
        JsonObject c = new JsonObject();
        // The charge id reuses the payment intent's random part, so a paid session always gives
        // the same charge id; Stripe's charge ids are not derived this way.
        c.addProperty("id", "ch_" + s.get("payment_intent").getAsString().substring(3));
        c.addProperty("object", "charge");
        c.addProperty("payment_intent", s.get("payment_intent").getAsString());
        c.addProperty("amount", s.get("amount_total").getAsLong());
        c.addProperty("refunded", false);
        c.addProperty("amount_refunded", 0);
        return c;
    }

    /** Posts the event to each endpoint of the session's account that asked for its type; the last status, or -1 for none. */
    private int send(String sessionId, String type, JsonObject object) {
        Account a = sessionAccount.get(sessionId);
        JsonObject event = new JsonObject();
        event.addProperty("id", id("evt_"));
        event.addProperty("object", "event");
        event.addProperty("type", type);
        event.addProperty("created", System.currentTimeMillis() / 1000);
        event.addProperty("livemode", a.key().contains("_live_"));
        JsonObject data = new JsonObject();
        data.add("object", object.deepCopy());
        event.add("data", data);
        String body = event.toString();
        int status = -1;
        for (JsonObject e : a.endpoints()) {
            // Endpoints match only on the exact type name; Stripe's "*" wildcard, which subscribes
            // to every event, matches nothing here.
            if (!e.getAsJsonArray("enabled_events").toString().contains("\"" + type + "\"")) continue;
            String t = String.valueOf(System.currentTimeMillis() / 1000);
            String sig = "t=" + t + ",v1=" + hmac(a.secrets().get(e.get("id").getAsString()), t + "." + body);
            try {
                status = client.send(HttpRequest.newBuilder(URI.create(e.get("url").getAsString()))
                        .header("Content-Type", "application/json")
                        .header("Stripe-Signature", sig)
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode();
            } catch (IOException | InterruptedException ex) {
                // Each endpoint gets one synchronous attempt; a failed delivery is recorded as 0
                // and never retried, whereas Stripe retries failed webhook deliveries later.
                status = 0;
            }
        }
        return status;
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/pay/")) {
                page(ex, path.substring(5));
                return;
            }
            if (!path.startsWith("/v1/")) {
                error(ex, 404, "Unrecognized request URL (" + method + ": " + path + ")");
                return;
            }
            Map<String, String> form = method.equals("POST") ? form(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)) : Map.of();
            JsonObject answer;
            int status = 200;
            synchronized (this) {
                Account a = account(ex.getRequestHeaders().getFirst("Authorization"));
                if (a == null) {
                    error(ex, 401, "Invalid API Key provided");
                    return;
                }
                String idem = ex.getRequestHeaders().getFirst("Idempotency-Key");
                String idemKey = a.id() + " " + path + " " + idem;
                // The stored answer is replayed whatever the new parameters are, keyed only on
                // account, path and key; Stripe instead refuses a reused key sent with different
                // parameters.
                if (idem != null && method.equals("POST") && idempotent.containsKey(idemKey)) {
                    answer = idempotent.get(idemKey);
                } else {
                    answer = route(a, method, path, form);
                    if (answer == null) {
                        error(ex, 404, "Unrecognized request URL (" + method + ": " + path + ")");
                        return;
                    }
                    // Every refusal goes out as 400, an unknown webhook endpoint included, for
                    // which Stripe answers 404.
                    if (answer.has("error")) status = 400;
                    else if (idem != null && method.equals("POST")) idempotent.put(idemKey, answer);
                }
            }
            json(ex, status, answer);
        }
    }

    /** The answer for one API call, an {@code error} object for a refused one, null for an unknown path. */
    private JsonObject route(Account a, String method, String path, Map<String, String> form) {
        if (method.equals("GET") && path.equals("/v1/account")) {
            JsonObject dash = new JsonObject();
            dash.addProperty("display_name", "Stand-in account " + a.id().substring(5, 11));
            JsonObject settings = new JsonObject();
            settings.add("dashboard", dash);
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id());
            o.addProperty("object", "account");
            o.add("settings", settings);
            return o;
        }
        if (method.equals("POST") && path.equals("/v1/webhook_endpoints")) {
            String url = form.get("url");
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return refused("url must be an http(s) URL");
            JsonArray events = new JsonArray();
            for (int i = 0; form.containsKey("enabled_events[" + i + "]"); i++) events.add(form.get("enabled_events[" + i + "]"));
            if (events.isEmpty()) return refused("Missing required param: enabled_events.");
            JsonObject e = new JsonObject();
            e.addProperty("id", id("we_"));
            e.addProperty("object", "webhook_endpoint");
            e.addProperty("url", url);
            e.addProperty("description", form.get("description"));
            e.add("enabled_events", events);
            a.endpoints().add(e);
            String secret = id("whsec_");
            a.secrets().put(e.get("id").getAsString(), secret);
            // The secret is shown once, when the endpoint is made.
            JsonObject out = e.deepCopy();
            out.addProperty("secret", secret);
            return out;
        }
        if (method.equals("DELETE") && path.startsWith("/v1/webhook_endpoints/")) {
            String id = path.substring("/v1/webhook_endpoints/".length());
            if (!a.endpoints().removeIf(e -> e.get("id").getAsString().equals(id))) return refused("No such webhook endpoint: '" + id + "'");
            a.secrets().remove(id);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("object", "webhook_endpoint");
            o.addProperty("deleted", true);
            return o;
        }
        if (method.equals("POST") && path.equals("/v1/checkout/sessions")) return checkout(a, form);
        if (method.equals("POST") && path.equals("/v1/refunds")) {
            String pi = form.get("payment_intent");
            JsonObject paid = null;
            for (var s : sessions.entrySet()) {
                if (sessionAccount.get(s.getKey()) == a && s.getValue().get("payment_intent").isJsonPrimitive()
                        && s.getValue().get("payment_intent").getAsString().equals(pi)) paid = s.getValue();
            }
            if (paid == null) return refused("No such payment_intent: '" + pi + "'");
            if (refunds.containsKey(pi)) return refused("Charge for " + pi + " has already been refunded.");
            JsonObject r = new JsonObject();
            r.addProperty("id", id("re_"));
            r.addProperty("object", "refund");
            r.addProperty("payment_intent", pi);
            // Any amount in the form is ignored and the whole session total refunded, and only one
            // refund per payment intent is allowed; Stripe also accepts partial refunds up to the
            // charge amount.
            r.addProperty("amount", paid.get("amount_total").getAsLong());
            r.addProperty("currency", paid.get("currency").getAsString());
            r.addProperty("status", "succeeded");
            r.add("metadata", nested(form, "metadata"));
            // No webhook goes out for this refund and the session is left as it was; Stripe sends
            // charge.refunded for a refund made through the API as well.
            refunds.put(pi, r);
            return r;
        }
        return null;
    }

    private JsonObject checkout(Account a, Map<String, String> form) {
        if (!"payment".equals(form.get("mode"))) return refused("Only mode=payment is supported here.");
        for (String need : List.of("success_url", "cancel_url")) {
            if (form.get(need) == null || form.get(need).isBlank()) return refused("Missing required param: " + need + ".");
        }
        long total = 0;
        String currency = null;
        int n = 0;
        for (; form.containsKey("line_items[" + n + "][quantity]"); n++) {
            // Only inline price_data line items are read; a line item naming a saved price by id,
            // which Stripe accepts, is refused here for its missing product name.
            String p = "line_items[" + n + "][price_data]";
            String name = form.get(p + "[product_data][name]");
            String description = form.get(p + "[product_data][description]");
            if (name == null || name.isBlank()) return refused("Missing required param: " + p + "[product_data][name].");
            if (description != null && description.isEmpty()) return refused("You passed an empty string for '" + p + "[product_data][description]'.");
            try {
                long unit = Long.parseLong(form.get(p + "[unit_amount]"));
                long quantity = Long.parseLong(form.get("line_items[" + n + "][quantity]"));
                if (unit < 0 || quantity < 1) return refused("Invalid amount or quantity.");
                total += unit * quantity;
            } catch (NumberFormatException e) {
                return refused("Invalid integer in " + p + ".");
            }
            String c = form.get(p + "[currency]");
            if (c == null || !c.matches("[a-z]{3}")) return refused("Invalid currency: " + c);
            if (currency != null && !currency.equals(c)) return refused("All line items must share one currency.");
            currency = c;
        }
        if (n == 0) return refused("Missing required param: line_items.");

        String id = id(a.key().contains("_live_") ? "cs_live_" : "cs_test_");
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("object", "checkout.session");
        s.addProperty("mode", "payment");
        s.addProperty("status", "open");
        s.addProperty("payment_status", "unpaid");
        s.add("payment_intent", com.google.gson.JsonNull.INSTANCE);
        s.addProperty("client_reference_id", form.get("client_reference_id"));
        s.add("metadata", nested(form, "metadata"));
        s.addProperty("amount_total", total);
        s.addProperty("currency", currency);
        s.addProperty("livemode", a.key().contains("_live_"));
        s.addProperty("success_url", form.get("success_url"));
        s.addProperty("cancel_url", form.get("cancel_url"));
        s.addProperty("url", baseUrl() + "/pay/" + id);
        sessions.put(id, s);
        sessionAccount.put(id, a);
        return s.deepCopy();
    }

    /** The checkout page a buyer is sent to; this stand-in never takes money. */
    private void page(HttpExchange ex, String id) throws IOException {
        JsonObject s;
        synchronized (this) {
            s = sessions.containsKey(id) ? sessions.get(id).deepCopy() : null;
        }
        String html = s == null ? "<!doctype html><title>Not found</title><p>No such checkout session.</p>"
                : "<!doctype html><title>Checkout</title><h1>Checkout (payment service stand-in)</h1>"
                + "<p>Session " + id + ": " + s.get("amount_total") + " " + s.get("currency").getAsString()
                + ", status " + s.get("status").getAsString() + ", payment " + s.get("payment_status").getAsString() + ".</p>"
                + "<p>This stand-in takes no payment; only a test marks a session paid.</p>";
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(s == null ? 404 : 200, b.length);
        ex.getResponseBody().write(b);
    }

    /** The account of a well-formed bearer key, made on its first use; null for anything else. */
    private Account account(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String key = authorization.substring(7);
        if (!key.matches("(sk|rk)_(test|live)_[A-Za-z0-9]+")) return null;
        return accounts.computeIfAbsent(key, k -> new Account(id("acct_"), k, new ArrayList<>(), new LinkedHashMap<>()));
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body.isEmpty()) return out;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** {@code name[x]=v} fields gathered into one object. */
    private static JsonObject nested(Map<String, String> form, String name) {
        JsonObject o = new JsonObject();
        for (var e : form.entrySet()) {
            String k = e.getKey();
            if (k.startsWith(name + "[") && k.endsWith("]") && k.indexOf('[', name.length() + 1) < 0) {
                o.addProperty(k.substring(name.length() + 1, k.length() - 1), e.getValue());
            }
        }
        return o;
    }

    private static JsonObject refused(String message) {
        JsonObject err = new JsonObject();
        err.addProperty("type", "invalid_request_error");
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return o;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, refused(message));
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private String id(String prefix) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < 24; i++) b.append(letters.charAt(random.nextInt(letters.length())));
        return b.toString();
    }

    private static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
