package tech.quavonex.core.web;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.module.stats.StatsModule;
import tech.quavonex.core.util.Times;

/**
 * The statistics page's only endpoint.
 */
final class StatsApi {
    private final QuavonexCore core;
    private final Http http;

    StatsApi(QuavonexCore core, Http http) {
        this.core = core;
        this.http = http;
    }

    void register() {
        http.route("GET", "/api/stats", "shottycore.stats", this::stats);
    }

    /**
     * Read through the module's own {@code report}. The period must be one
     * of the module's known ranges.
     */
    private Object stats(Http.Request r) throws Exception {
        // A disabled module answers 409 before the period or the rate limit is looked at.
        StatsModule module = core.modules().get("statistics", StatsModule.class)
                .orElseThrow(() -> new Http.ApiError(409,
                        "The \"statistics\" module is turned off in config.yml"));
        // Without a range the last seven days are reported. Anything outside the module's known
        // ranges is refused before it counts against the rate limit.
        String range = r.query("range", "7d");
        if (!StatsModule.RANGES.contains(range)) {
            throw new Http.ApiError(400, "Unknown period");
        }
        // At most sixty reports a minute per session.
        if (!http.allow("stats:" + r.session.uuid(), 60, TimeUnit.MINUTES.toMillis(1))) {
            throw new Http.ApiError(429, "Too many requests. Wait a moment.");
        }
        // Buckets follow the time zone the reader sends, if it is a valid one.
        return module.report(range, zone(r.query("tz", "")));
    }

    /** The requested zone, or the server's own when it is missing, too long or unknown. */
    private static ZoneId zone(String id) {
        // Empty means none was sent. Ids over 64 characters are not parsed at all.
        if (id.isEmpty() || id.length() > 64) {
            return Times.zoneId();
        }
        try {
            return ZoneId.of(id);
        } catch (DateTimeException e) {
            return Times.zoneId();
        }
    }
}
