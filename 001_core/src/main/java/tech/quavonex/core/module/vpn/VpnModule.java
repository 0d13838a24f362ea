/*
 * Checks each joining player's address against an external proxy-detection API and acts on the
 * answer. onLogin skips local addresses and then calls lookup. lookup first reads a vpn_cache row
 * for that address that is newer than the configured number of days, and only on a miss sends an
 * HTTP request whose body parse turns into a Result. A successfully parsed result is written back
 * to the cache, and any known country is stored on the player's row. Flagged players without the
 * bypass permission raise a staff alert, and are disconnected when the configured action is kick.
 */
package tech.quavonex.core.module.vpn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.PlayerLookup;

/**
 * Flags VPN/proxy-exit joins via proxycheck.io, with a per-IP cache so the API
 * is asked at most once per IP per {@code vpn-check.cache-days}. Alerts staff on
 * a flag; optionally kicks. Players with shottycore.vpn.bypass are exempt.
 */
public final class VpnModule extends AbstractModule {

    /**
     * Outcome of one check; provider and country may be null, and after parse the country is
     * either null or exactly two characters.
     */
    public record Result(boolean vpn, String provider, String country) {
    }

    /**
     * One client shared by all lookups; its 5-second connect timeout is separate from the 6-second
     * per-request timeout set in lookup.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public VpnModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "vpn-check";
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        listen(this);
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        Player pl = event.getPlayer();
        String ip = PlayerLookup.ipOf(pl);
        if (isLocal(ip)) {
            return; // skip loopback / LAN / tailnet addresses
        }

        // The callback runs once the asynchronous lookup finishes; an empty result, from a failed
        // request or an unusable response, does nothing.
        lookup(ip).thenAccept(found -> {
            if (found.isEmpty()) {
                return;
            }
            Result r = found.get();
            // The country is recorded before the VPN and bypass checks, so it is saved for any
            // player whose country is known, flagged or not.
            if (r.country() != null) {
                core.database().update("UPDATE players SET country = ? WHERE uuid = ?", r.country(), pl.getUniqueId());
            }
            if (!r.vpn() || pl.hasPermission("shottycore.vpn.bypass")) {
                return;
            }
            core.notifyStaff("shottycore.vpn.alerts", core.lang().get("vpn.alert",
                    StaffCommand.p("player", pl.getUsername()),
                    StaffCommand.p("provider", r.provider() == null ? "unknown" : r.provider()),
                    StaffCommand.p("country", r.country() == null ? "?" : r.country())));
            // Any configured action other than kick, compared case-insensitively and defaulting to
            // alert, stops after the staff alert.
            if (core.config().string("vpn-check.action", "alert").equalsIgnoreCase("kick")) {
                pl.disconnect(core.lang().get("vpn.screen"));
            }
        });
    }

    /** True for loopback / private (RFC 1918) / Tailscale (RFC 6598 CGNAT) addresses. */
    public static boolean isLocal(String ip) {
        return ip == null
                || ip.startsWith("127.")
                || ip.startsWith("10.")
                || ip.startsWith("192.168.")
                || ip.matches("100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*")
                || ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*")
                || ip.equals("::1")
                || ip.equals("0:0:0:0:0:0:0:1");
    }

    /** Cached-first lookup. Cache hits are free and survive the API being down. */
    public CompletableFuture<Optional<Result>> lookup(String ip) {
        // With the default of 7 days this is 604,800,000 ms; a cache row counts only if its
        // checked_at is later than now minus that.
        long maxAge = TimeUnit.DAYS.toMillis(core.config().integer("vpn-check.cache-days", 7));
        // Captured once so the same instant serves as both the cache cutoff and the checked_at
        // stamped on a new row.
        long now = System.currentTimeMillis();

        return core.database()
                .async(c -> Sql.one(c,
                        "SELECT is_vpn, provider, country FROM vpn_cache WHERE ip = ? AND checked_at > ?",
                        rs -> new Result(rs.getBoolean(1), rs.getString(2), rs.getString(3)), ip, now - maxAge))
                .thenCompose(cached -> {
                    // A fresh cached row is returned at once, without any network call.
                    if (cached.isPresent()) {
                        return CompletableFuture.completedFuture(cached);
                    }

                    String key = core.config().string("vpn-check.api-key", "");
                    // The address and, when set, the key are URL-encoded; a blank key is left out
                    // of the query string entirely.
                    String url = core.config().string("vpn-check.api-url", "https://proxycheck.io/v2/") + URLEncoder.encode(ip, StandardCharsets.UTF_8)
                            + "?vpn=1&asn=1" + (key.isBlank() ? "" : "&key=" + URLEncoder.encode(key, StandardCharsets.UTF_8));

                    HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(6)).GET().build();

                    return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
                        Optional<Result> parsed = parse(resp.body(), ip);
                        // Only a parsed result is cached; a failed or rejected response writes
                        // nothing, so the next login from that address asks again. The cache write
                        // is not awaited before the result is returned.
                        parsed.ifPresent(r -> core.database().update(
                                "REPLACE INTO vpn_cache (ip, is_vpn, provider, country, checked_at) VALUES (?, ?, ?, ?, ?)",
                                ip, r.vpn(), r.provider(), r.country(), now));
                        return parsed;
                    }).exceptionally(e -> {
                        core.logger().warn("VPN lookup for {} failed: {}", ip, e.getMessage());
                        return Optional.empty();
                    });
                });
    }

    /** Parses a proxycheck.io v2 response body; empty unless the status is "ok" or "warning". */
    public static Optional<Result> parse(String body, String ip) {
        try {
            // Malformed JSON or a non-object root throws a runtime exception, which the catch
            // below turns into an empty result.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            String status = root.has("status") ? root.get("status").getAsString() : "";
            if (!status.equals("ok") && !status.equals("warning")) {
                return Optional.empty();
            }

            // The per-address data sits under a key equal to the queried address string itself.
            JsonElement entry = root.get(ip);
            if (entry == null || !entry.isJsonObject()) {
                return Optional.empty();
            }
            JsonObject o = entry.getAsJsonObject();

            // Only a proxy value of yes, in any letter case, flags the address; a missing field
            // means not flagged.
            boolean vpn = o.has("proxy") && o.get("proxy").getAsString().equalsIgnoreCase("yes");
            String provider = o.has("provider") ? o.get("provider").getAsString() : null;
            String country = o.has("isocode") && !o.get("isocode").isJsonNull() ? o.get("isocode").getAsString() : null;
            // Providers are cut to 128 characters, and a country that is not exactly two
            // characters long, such as a three-letter code, is dropped to null.
            if (provider != null && provider.length() > 128) {
                provider = provider.substring(0, 128);
            }
            if (country != null && country.length() != 2) {
                country = null;
            }
            return Optional.of(new Result(vpn, provider, country));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
