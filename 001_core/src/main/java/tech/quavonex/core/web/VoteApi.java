/*
 * Serves the vote settings and the current month's vote standings over HTTP, and stores votes that
 * linked servers report. register adds one public route that goes through publicApi under the
 * "vote" key, adds two panel routes behind PERMISSION, and makes this object the link's vote
 * receiver; stop clears that receiver. The read paths pull both setting rows through settings(),
 * then parse them with sites and lines and rank voters with top. Both saving and incoming votes
 * call publicApi.forget("vote") after writing.
 */
package tech.quavonex.core.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.chatguard.CompanionLink;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;

/**
 * Votes. The sites to list and what a vote gives are set in Settings; votes
 * that arrive over the companion link are written here.
 */
public final class VoteApi implements CompanionLink.Votes {

  public static final String PERMISSION = "shottycore.vote";

  /**
   * Checked in save after empty rows are dropped, so blank rows never count toward the limit.
   */
  private static final int MAX_SITES = 12;

  private final QuavonexCore core;
  private final Http http;
  private final PublicApi publicApi;

  VoteApi(QuavonexCore core, Http http, PublicApi publicApi) {
    this.core = core;
    this.http = http;
    this.publicApi = publicApi;
  }

  void register() {
    // Public, no sign-in needed.
    http.open("GET", "/api/public/vote", r -> publicApi.serve(r, "vote", this::publicVote));

    http.route("GET", "/api/voting", PERMISSION, r -> overview());
    http.route("POST", "/api/voting", PERMISSION, this::save);

    core.chatGuard().link().votes(this);
  }

  void stop() {
    core.chatGuard().link().votes(null);
  }

  /**
   * Opens a connection for each call and closes it afterwards. With no database the call fails
   * with 503, and an SQLException becomes a 500 that carries its message. Any other exception
   * passes through unchanged.
   */
  private <T> T db(Database.SqlWork<T> work) {
    var d = core.database();
    if (d == null) {
      throw new Http.ApiError(503, "The database is not connected");
    }
    try (var c = d.connection()) {
      return work.run(c);
    } catch (SQLException e) {
      throw new Http.ApiError(500, "Database error: " + e.getMessage());
    }
  }

  /**
   * Only rows that exist end up in the map, so a missing setting is simply absent; sites and lines
   * then treat it as an empty list.
   */
  private Map<String, String> settings() {
    return db(c -> {
      var out = new LinkedHashMap<String, String>();
      for (var row : Sql.query(c,
          "SELECT name, value FROM panel_settings WHERE name IN ('vote.sites', 'vote.gives')",
          rs -> new String[] {rs.getString(1), rs.getString(2)})) {
        out.put(row[0], row[1]);
      }
      return out;
    });
  }

  private List<Map<String, String>> sites(Map<String, String> s, boolean withLink) {
    var out = new ArrayList<Map<String, String>>();
    try {
      // An element that is not an object, or that has no "name", throws. The catch then keeps the
      // sites already collected and drops the rest.
      for (var e : JsonParser.parseString(s.getOrDefault("vote.sites", "[]")).getAsJsonArray()) {
        var o = e.getAsJsonObject();
        var name = o.get("name").getAsString();
        var url = o.has("url") ? o.get("url").getAsString() : "";
        // withLink is true only for the public route; the panel also lists sites that have no URL.
        if (withLink && url.isBlank()) {
          continue; // the public list only carries sites with a link
        }
        var m = new LinkedHashMap<String, String>();
        m.put("name", name);
        m.put("url", url);
        out.add(m);
      }
    } catch (RuntimeException ignored) {
      // a setting that is not valid JSON shows as nothing
    }
    return out;
  }

  private static List<String> lines(String json) {
    var out = new ArrayList<String>();
    try {
      // A null setting parses as an empty array. A non-string element stops the loop, and the
      // lines read before it are kept.
      for (var e : JsonParser.parseString(json == null ? "[]" : json).getAsJsonArray()) {
        out.add(e.getAsString());
      }
    } catch (RuntimeException ignored) {
      // see sites
    }
    return out;
  }

  /**
   * Midnight UTC on the first day of the current UTC month, in epoch milliseconds; any moment on
   * the 17th gives the instant the 1st began.
   */
  private static long monthStart() {
    return LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  /**
   * Votes with a null uuid never rank, though they still count toward the totals. A ban whose
   * expiry is before now no longer hides its player. Among equal counts, the earlier latest vote
   * wins: with five votes each, a voter last seen at 09:00 ranks above one at 10:00.
   */
  private List<Map<String, Object>> top(Connection c, long from, int limit) throws SQLException {
    return Sql.query(c,
        "SELECT MAX(v.name) AS name, COUNT(*) AS votes, MAX(v.created_at) AS last_at, "
            + "v.uuid FROM votes v\n"
            // Voters under an active ban are left out.
            + "WHERE v.created_at >= ? AND v.uuid IS NOT NULL AND NOT EXISTS (\n"
            + "  SELECT 1 FROM punishments p WHERE p.target_uuid = v.uuid AND p.type = 'BAN' AND p.active AND"
            + " (p.expires_at IS NULL OR p.expires_at > ?))\n"
            + "GROUP BY v.uuid ORDER BY votes DESC, last_at ASC LIMIT ?",
        rs -> {
          var m = new LinkedHashMap<String, Object>();
          m.put("name", rs.getString(1));
          m.put("votes", rs.getLong(2));
          return m;
        }, from, System.currentTimeMillis(), limit);
  }

  private Object publicVote() {
    var s = settings();
    var from = monthStart();
    var out = new LinkedHashMap<String, Object>();
    out.put("sites", sites(s, true));
    out.put("gives", lines(s.get("vote.gives")));
    var month = new LinkedHashMap<String, Object>();
    month.put("from", from);
    // The lambda fills month as a side effect and returns null, which db hands back and the caller
    // ignores.
    db(c -> {
      month.put("total", Sql.count(c, "SELECT COUNT(*) FROM votes WHERE created_at >= ?", from));
      month.put("top", top(c, from, 10));
      return null;
    });
    out.put("month", month);
    return out;
  }

  private Object overview() {
    var s = settings();
    var from = monthStart();
    var out = new LinkedHashMap<String, Object>();
    out.put("sites", sites(s, false));
    // Joined with newlines, the same one-per-line form that save splits back apart.
    out.put("gives", String.join("\n", lines(s.get("vote.gives"))));
    db(c -> {
      out.put("month_total", Sql.count(c, "SELECT COUNT(*) FROM votes WHERE created_at >= ?", from));
      out.put("all_total", Sql.count(c, "SELECT COUNT(*) FROM votes"));
      out.put("top", top(c, from, 15));
      // The id breaks ties between votes with the same created_at, so the 25 rows come out in a
      // fixed order.
      out.put("recent", Sql.query(c,
          "SELECT uuid, name, site, server, created_at FROM votes ORDER BY created_at DESC, id DESC LIMIT 25",
          Api::row));
      return null;
    });
    // Whether any server is connected over the companion link.
    out.put("linked", core.proxy().getAllServers().stream()
        .anyMatch(server -> core.chatGuard().link().linked(server.getServerInfo().getName())));
    return out;
  }

  /**
   * The whole body is checked before anything is written, so any 400 leaves both settings
   * unchanged.
   */
  private Object save(Http.Request r) {
    // The sites, pruned of empty rows.
    var sites = new JsonArray();
    var given = r.body().get("sites");
    if (given != null && given.isJsonArray()) {
      for (var e : given.getAsJsonArray()) {
        if (!e.isJsonObject()) {
          continue;
        }
        var o = e.getAsJsonObject();
        var name = o.has("name") ? o.get("name").getAsString().strip() : "";
        var url = o.has("url") ? o.get("url").getAsString().strip() : "";
        // A row with both fields blank is skipped, but a row with a URL and no name is rejected by
        // the next check.
        if (name.isEmpty() && url.isEmpty()) {
          continue;
        }
        if (name.isEmpty() || name.length() > 40) {
          throw new Http.ApiError(400, "Each site needs a name of up to 40 characters");
        }
        if (!url.isEmpty() && !url.matches("https://[^\\s\"<>]{4,300}")) {
          throw new Http.ApiError(400, "The link for " + name + " has to start with https://");
        }
        var site = new JsonObject();
        site.addProperty("name", name);
        site.addProperty("url", url);
        sites.add(site);
      }
    }
    if (sites.size() > MAX_SITES) {
      throw new Http.ApiError(400, "At most " + MAX_SITES + " sites");
    }

    // What a vote gives: one line each.
    var gives = new JsonArray();
    // \R splits on any line break, so CRLF input gives the same lines as LF.
    for (var line : r.text("gives").split("\\R")) {
      var l = line.strip();
      if (l.isEmpty()) {
        continue;
      }
      if (l.length() > 120) {
        throw new Http.ApiError(400, "A line of what a vote gives is at most 120 characters");
      }
      gives.add(l);
    }
    if (gives.size() > 8) {
      throw new Http.ApiError(400, "At most 8 lines of what a vote gives");
    }

    var now = System.currentTimeMillis();
    // Both rows are upserted on one connection with the same timestamp; ON DUPLICATE KEY is
    // MySQL/MariaDB syntax.
    db(c -> {
      for (var kv : new String[][] {
        {"vote.sites", sites.toString()}, {"vote.gives", gives.toString()}}) {
        Sql.update(c,
            "INSERT INTO panel_settings (name, value, updated_at) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = VALUES(updated_at)",
            kv[0], kv[1], now);
      }
      return null;
    });
    core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
        "vote.settings", sites.size() + " sites", "");
    publicApi.forget("vote");
    // Re-reads from the database, so the reply shows what was stored.
    return overview();
  }

  @Override
  public void voted(String server, List<Vote> votes) {
    db(c -> {
      for (var vote : votes) {
        var uuid = Sql.one(c,
            "SELECT uuid FROM players WHERE name = ? ORDER BY last_seen DESC LIMIT 1",
            rs -> rs.getString(1), vote.name()).orElse(null);
        // A vote time more than a day away from now is not trusted; the vote
        // then counts as cast now.
        var at = Math.abs(vote.at() - System.currentTimeMillis()) > 86_400_000L
            ? System.currentTimeMillis()
            : vote.at();
        Sql.update(c,
            "INSERT INTO votes (uuid, name, site, server, created_at) VALUES (?, ?, ?, ?, ?)",
            uuid, vote.name(), vote.site(), server, at);
      }
      return null;
    });
    publicApi.forget("vote");
    for (var v : votes) {
      core.bus().publish("vote", "name", v.name(), "site", v.site(), "server", server);
    }
  }
}
