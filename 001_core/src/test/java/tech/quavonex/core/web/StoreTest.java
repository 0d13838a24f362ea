/*
 * Drives the web store against a local payment service. openStore signs in a staffer who connects
 * the store and creates a product whose actions text lists a group grant, proxy commands, a step
 * on a named server and an on-refund step. A buyer checks out through the public API. The tests
 * then move the payment session to paid, expired or disputed and wait on the status of the
 * store_orders row. At each stage they check LuckPerms groups, the order log, companion syncs and
 * panel state. Orders are looked up newest first by buyer name, so each step reads the row from
 * the latest checkout.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.velocitypowered.proxy.standin.StandInPlayer;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.junit.jupiter.api.Test;

import tech.quavonex.core.TestNetwork;
import tech.quavonex.core.chatguard.CompanionLink;
import tech.quavonex.stub.payments.PaymentService;

class StoreTest {

    /**
     * Rows come newest first, so getFirst is the latest checkout; columns are read by index: 0
     * status, 1 payment session, 2 buyer token, 3 order id.
     */
    private static final String ORDER = "SELECT status, stripe_session, token, id FROM store_orders WHERE name = ? ORDER BY id DESC";

    /** The store connected from the panel, and a product with a LuckPerms group, a proxy command and steps on servers. */
    private static PanelClient openStore(TestNetwork n, String product, String actions) throws Exception {
        PanelClient staff = PanelClient.signIn(n, n.join(Web.name("Sto"), "shottycore.panel", "shottycore.store"));
        // The saved settings are echoed back, and the store must then be open, have a webhook
        // created on the payment service and be in test mode.
        JsonObject s = staff.post("/api/store/settings", "{\"currency\":\"CAD\",\"key\":\"sk_test_h8store1\",\"open\":true}")
                .getAsJsonObject().getAsJsonObject("settings");
        assertTrue(s.get("open").getAsBoolean() && s.get("webhook_made").getAsBoolean() && s.get("test").getAsBoolean(), s.toString());
        // The price 999 is what the public page reports; actions holds one step per line, joined
        // by escaped newlines inside the JSON text.
        staff.post("/api/store/products", "{\"id\":\"" + product + "\",\"create\":true,\"name\":\"VIP\",\"price\":999,"
                + "\"summary\":\"A rank\",\"gives\":\"The VIP rank\",\"actions\":\"" + actions + "\",\"active\":true,\"position\":1}");
        return staff;
    }

    /**
     * Waits up to 10 seconds for the switch and returns the same player so calls can be chained.
     */
    private static StandInPlayer onServer(TestNetwork n, StandInPlayer p, String server) throws Exception {
        p.createConnectionRequest(n.proxy.getServer(server).orElseThrow()).connect().get(10, TimeUnit.SECONDS);
        return p;
    }

    /**
     * Looks the user up by name among loaded users; a null user counts as not in the group, and
     * inherited groups include those reached through other groups.
     */
    private static boolean inGroup(String player, String group) {
        User u = LuckPermsProvider.get().getUserManager().getUser(player);
        return u != null && u.getInheritedGroups(u.getQueryOptions()).stream().anyMatch(g -> g.getName().equals(group));
    }

    @Test
    void aPaidOrderIsDeliveredOnTheProxyAndByTheCompanionAndARefundTakesItBack() throws Exception {
        try (PaymentService pay = PaymentService.start(0);
             TestNetwork n = TestNetwork.start(Map.of("store.stripe-api", pay.baseUrl()))) {
            // The vip group must exist before payment; the second test shows a missing group makes
            // the order FAILED.
            LuckPermsProvider.get().getGroupManager().createAndLoadGroup("vip").join();
            // a server named with a capital, as velocity.toml may have it; the product names it in lower case
            n.proxy.addServer("Creative", new java.net.InetSocketAddress("127.0.0.1", 1));
            String vip = Web.name("vip-").toLowerCase();
            // Four steps: a 30d vip group, a staffchat command on the proxy, a give run on
            // creative, and a staffchat command kept for refunds; {player} becomes the buyer's
            // name.
            PanelClient staff = openStore(n, vip, "group vip 30d\\ncommand staffchat bought {player}"
                    + "\\non creative give {player} diamond 1\\non-refund staffchat refunded {player}");
            String buyer = Web.name("Buy");
            // The buyer logs in once and leaves, because checkout needs a player the network
            // already knows.
            n.join(buyer).disconnect(net.kyori.adventure.text.Component.empty());
            Web.await(n, buyer, "SELECT name FROM players WHERE name = ?", buyer); // the players row is written after login

            // the public page lists it; the buyer starts a checkout and is sent to the payment page
            JsonObject listed = Web.find(Web.list(n, "/api/public/store"), "id", vip);
            assertEquals(999, listed.get("price").getAsInt());
            assertTrue(listed.get("buyable").getAsBoolean() && listed.get("test").getAsBoolean());
            String url = Web.post(n, "/api/public/store/checkout", "{\"product\":\"" + vip + "\",\"name\":\"" + buyer + "\"}").get("url").getAsString();
            // Checkout answers with a payment page on the local service, and the pending order it
            // made is read back right after.
            assertTrue(url.startsWith(pay.baseUrl() + "/pay/"), url);
            var order = Web.rows(n, ORDER, buyer).getFirst();
            assertEquals("PENDING", order.get(0));
            // A pending order reports waiting to whoever holds its token.
            assertEquals("waiting", Web.post(n, "/api/public/store/order", "{\"token\":\"" + order.get(2) + "\"}").get("status").getAsString());

            // paid: the group and the command on the proxy, the creative step waits for the companion
            assertEquals(200, pay.markPaid(order.get(1)));
            // The status is WAITING, not DELIVERED, because the creative step is still queued for
            // the companion while the group and the proxy command have already run.
            Web.await(n, "WAITING", ORDER, buyer);
            assertTrue(inGroup(buyer, "vip"));
            JsonObject thanks = Web.post(n, "/api/public/store/order", "{\"token\":\"" + order.get(2) + "\"}");
            assertEquals("on-server", thanks.get("status").getAsString());
            // The order log records the proxy command with the placeholder filled in.
            assertTrue(Web.rows(n, "SELECT log FROM store_orders WHERE id = ?", order.get(3)).getFirst().getFirst()
                    .contains("ran /staffchat bought " + buyer));

            // the buyer comes back on the lobby and is told; on creative the companion's next sync runs it
            StandInPlayer back = n.join(buyer);
            // On rejoining, the buyer is told that a delivery is waiting on another server.
            n.await(back, "is waiting for you on");
            onServer(n, back, "Creative");
            String key = Web.companionKey(n, back);
            // A sync with no report hands out the queued step; its signature is recomputed with
            // CompanionLink.sign over key, id, player and command and must match.
            JsonObject run = Web.sync(n, "Creative", key, "").getAsJsonArray("run").get(0).getAsJsonObject();
            assertEquals("give " + buyer + " diamond 1", run.get("command").getAsString());
            assertEquals(CompanionLink.sign(key, run.get("id").getAsLong(), run.get("player").getAsString(), run.get("command").getAsString()),
                    run.get("sig").getAsString());
            // Reporting that id as ok completes the last step, so the order becomes DELIVERED and
            // the buyer is told.
            Web.sync(n, "Creative", key, "\"ran\":[{\"id\":" + run.get("id") + ",\"outcome\":\"ok\",\"said\":\"\"}]");
            Web.await(n, "DELIVERED", ORDER, buyer);
            n.await(back, "You received");
            JsonObject product = Web.find(staff.get("/api/store").getAsJsonObject().getAsJsonArray("products"), "id", vip);
            // With the group present and Creative matched despite the capital, the product shows
            // no warnings.
            assertEquals("[]", product.get("warnings").toString());

            // staff see it, refund it on the panel: the group goes, the on-refund command runs
            JsonObject orders = staff.get("/api/store/orders?state=all").getAsJsonObject();
            assertEquals(order.get(3), orders.getAsJsonArray("rows").get(0).getAsJsonObject().get("id").getAsString());
            // A refund removes the vip group and runs the on-refund staffchat step, which the log
            // must then show.
            staff.post("/api/store/orders/" + order.get(3) + "/refund", "{}");
            Web.await(n, "REFUNDED", ORDER, buyer);
            assertFalse(inGroup(buyer, "vip"));
            assertTrue(Web.rows(n, "SELECT log FROM store_orders WHERE id = ?", order.get(3)).getFirst().getFirst()
                    .contains("ran /staffchat refunded " + buyer));
        }
    }

    @Test
    void aFailedOrderIsDeliveredAgainADisputeTakesItBackAndForgedOrExpiredPaymentsDoNothing() throws Exception {
        try (PaymentService pay = PaymentService.start(0);
             TestNetwork n = TestNetwork.start(Map.of("store.stripe-api", pay.baseUrl()))) {
            String gold = Web.name("gold-").toLowerCase();
            // The only step grants a group that does not exist yet.
            PanelClient staff = openStore(n, gold, "group " + gold);
            // The event feed is opened before any sale, so the awaits at the end can find the
            // paid, failed and dispute events.
            var feed = staff.events();
            JsonObject overview = staff.get("/api/store").getAsJsonObject();
            // The missing group appears as a product warning that names it.
            assertTrue(Web.find(overview.getAsJsonArray("products"), "id", gold).get("warnings").toString().contains(gold), overview.toString());
            String buyer = Web.name("Buy");
            n.join(buyer).disconnect(net.kyori.adventure.text.Component.empty());
            Web.await(n, buyer, "SELECT name FROM players WHERE name = ?", buyer); // the players row is written after login
            String checkout = "{\"product\":\"" + gold + "\",\"name\":\"" + buyer + "\"}";

            assertEquals(999, Web.get(n, "/api/public/store/" + gold).get("price").getAsInt());
            // A checkout for a name with no players row is rejected with 404.
            assertEquals(404, Web.call(n, "POST", "/api/public/store/checkout", "{\"product\":\"" + gold
                    + "\",\"name\":\"Never_h8\"}").statusCode());

            // a forged event is refused; an expired session stays unpaid
            Web.post(n, "/api/public/store/checkout", checkout);
            var first = Web.rows(n, ORDER, buyer).getFirst();
            // The webhook carries a current timestamp but a made-up v1 signature, so it must be
            // rejected with 400 and leave the order as it is.
            var forged = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + n.webPort + "/api/public/stripe/webhook"))
                    .header("Stripe-Signature", "t=" + System.currentTimeMillis() / 1000 + ",v1=00ff")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"type\":\"checkout.session.completed\",\"data\":{\"object\":"
                            + "{\"payment_status\":\"paid\",\"client_reference_id\":\"" + first.get(3) + "\"}}}")).build();
            assertEquals(400, java.net.http.HttpClient.newHttpClient().send(forged, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode());
            // Expiring the payment session moves the order to EXPIRED, and its token then reports
            // not-paid.
            assertEquals(200, pay.expire(first.get(1)));
            Web.await(n, "EXPIRED", ORDER, buyer);
            assertEquals("not-paid", Web.post(n, "/api/public/store/order", "{\"token\":\"" + first.get(2) + "\"}").get("status").getAsString());

            // paid, but the group is missing: FAILED, counted for staff; made, then delivered again
            Web.post(n, "/api/public/store/checkout", checkout);
            // The second checkout makes a newer row, which ORDER now returns first.
            var order = Web.rows(n, ORDER, buyer).getFirst();
            pay.markPaid(order.get(1));
            // The payment succeeds but the group grant cannot, so the order is FAILED and counted
            // in needs_attention.
            Web.await(n, "FAILED", ORDER, buyer);
            assertTrue(staff.get("/api/store").getAsJsonObject().get("needs_attention").getAsInt() >= 1);
            LuckPermsProvider.get().getGroupManager().createAndLoadGroup(gold).join();
            // Once the group exists, delivering again from the panel reruns the steps and grants
            // it.
            staff.post("/api/store/orders/" + order.get(3) + "/deliver", "{}");
            Web.await(n, "DELIVERED", ORDER, buyer);
            assertTrue(inGroup(buyer, gold));

            // the buyer disputes the payment: taken back
            assertEquals(200, pay.dispute(order.get(1), "fraudulent"));
            Web.await(n, "DISPUTED", ORDER, buyer);
            assertFalse(inGroup(buyer, gold));
            // staff on the panel were told of the sale, the failure and the dispute
            for (String event : new String[] {"store.paid", "store.failed", "store.dispute"}) feed.await(event);

            // the product is deleted and leaves the public page
            assertEquals(200, staff.delete("/api/store/products/" + gold));
            // After deletion the public product page answers 404.
            assertEquals(404, Web.call(n, "GET", "/api/public/store/" + gold, null).statusCode());
        }
    }
}
