/*
 * Lets players file reports on other players and lets staff list, view, claim and close them, with
 * every report held in the reports table. Filing goes through an async name lookup, then an
 * exemption check, then a per-reporter cooldown and a duplicate check, and ends with one insert on
 * the database thread. Status moves from OPEN to CLAIMED to CLOSED, and close also accepts OPEN
 * reports directly. Claim and close return a Result future, and they send the audit record, the
 * staff notice and the bus event only after a successful write. The in-memory cooldown map is the
 * only state shared between callbacks.
 */
package tech.quavonex.core.module.reports;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.hook.LuckPermsHook;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.reason.Reasons;
import tech.quavonex.core.util.Pager;
import tech.quavonex.core.util.Times;

/**
 * /report for players and a /reports queue for staff: list, view, claim and close.
 *
 * <p>Reports are stored in the database. Staff who come online are greeted
 * with the number of open reports.
 */
public final class ReportsModule extends AbstractModule {

  /**
   * Fields follow the COLUMNS order. claimedAt and closedAt are boxed so that a NULL column stays
   * null instead of 0.
   */
  public record Report(long id, String reporterUuid, String reporterName, String targetUuid,
      String targetName, String reason, String details, String server, String status,
      long createdAt, String claimedByName, Long claimedAt, String closedByName, Long closedAt,
      String outcome) {}

  /** Column list + mapper shared by every reports query. */
  public static final String COLUMNS =
      "id, reporter_uuid, reporter_name, target_uuid, target_name, reason, details, server, "
      + "status, created_at, claimed_by_name, claimed_at, closed_by_name, closed_at, outcome";

  /**
   * Reads by position, matching COLUMNS. The two nullable timestamps go through Sql.nullableLong,
   * because JDBC getLong returns 0 for SQL NULL.
   */
  public static final Sql.RowMapper<Report> MAPPER = rs -> new Report(
      rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
      rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getLong(10),
      rs.getString(11), Sql.nullableLong(rs, "claimed_at"), rs.getString(13),
      Sql.nullableLong(rs, "closed_at"), rs.getString(15));

  /**
   * Gates /reports and also picks who receives new-report, claim and close notices and the login
   * summary.
   */
  private static final String MANAGE = "shottycore.report.manage";

  /**
   * Maps a reporter UUID to the epoch millis of their last accepted report. It is written from
   * async callbacks, hence the concurrent map.
   */
  private final java.util.Map<UUID, Long> lastReport = new ConcurrentHashMap<>();

  public ReportsModule(QuavonexCore core) {
    super(core);
  }

  @Override
  public String id() {
    return "reports";
  }

  @Override
  public boolean needsDatabase() {
    return true;
  }

  @Override
  public void enable() {
    // Registers onLogin as an event listener.
    listen(this);

    command(StaffCommand.of(core, core.config().string("reports.permission", ""), "report",
        this::report, this::suggestReport), "report");
    // The completer offers subcommands only for the first argument and nothing after it.
    command(StaffCommand.of(core, MANAGE, "reports", this::reports,
        (s, a) -> a.length <= 1 ? StaffCommand.startingWith(a.length == 0 ? "" : a[0],
            List.of("open", "mine", "all", "claim", "close", "view")) : List.of()), "reports");
  }

  // ------------------------------------------------------------------ /report

  private List<String> suggestReport(CommandSource src, String[] args) {
    // The first argument completes player names. Later arguments are joined, so a multi-word
    // reason such as args [Steve, Kill, Au] completes against the full text "Kill Au".
    if (args.length <= 1) {
      return core.lookup().suggest(src, args.length == 0 ? "" : args[0]);
    }
    return StaffCommand.startingWith(StaffCommand.join(args, 1),
        core.reasons().list(Reasons.Kind.REPORT).stream().map(Reasons.Reason::name).toList());
  }

  private void report(CommandSource src, String label, String[] args) {
    // A target is required, and only a player can report, since the cooldown and duplicate check
    // key on the reporter's UUID.
    StaffCommand.need(args.length >= 1);
    if (!(src instanceof Player reporter)) {
      src.sendMessage(core.lang().get("players-only"));
      return;
    }
    core.lookup().find(args[0]).thenAccept(found -> {
      if (found.isEmpty()) {
        src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
        return;
      }
      Target t = found.get();
      // Compares UUIDs, so reporting yourself under another spelling of your name is still
      // refused.
      if (t.uuid().equals(reporter.getUniqueId())) {
        src.sendMessage(core.lang().get("report.self"));
        return;
      }
      // Refuse reports against exempt players up front, naming the player.
      exempt(t).thenAccept(isExempt -> {
        if (isExempt) {
          src.sendMessage(core.lang().get("report.exempt", StaffCommand.p("player", t.name())));
          return;
        }
        file(reporter, src, t, args);
      });
    });
  }

  /**
   * Whether filing a report against {@code t} should be refused: either the
   * operator listed them in {@code reports.exempt-groups}, or they hold
   * {@code shottycore.report.exempt}. Online players with the permission are
   * caught without a LuckPerms round-trip; everyone else is resolved through
   * LuckPerms, which can read offline users.
   */
  private java.util.concurrent.CompletableFuture<Boolean> exempt(Target t) {
    String perm = "shottycore.report.exempt";
    java.util.Optional<Player> online = core.proxy().getPlayer(t.uuid());
    if (online.isPresent() && online.get().hasPermission(perm)) {
      return java.util.concurrent.CompletableFuture.completedFuture(true);
    }
    // Without LuckPerms only the online permission check is possible, so any other target counts
    // as not exempt.
    if (!core.hasLuckPerms()) {
      return java.util.concurrent.CompletableFuture.completedFuture(false);
    }
    List<String> groups = core.config().stringList("reports.exempt-groups");
    // An online target already failed the permission check above, so only the group lookup matters
    // for them.
    var byPerm = online.isPresent()
        ? java.util.concurrent.CompletableFuture.completedFuture(false)
        : LuckPermsHook.hasPermission(t.uuid(), perm);
    // Both lookups run and are ORed. An offline target who holds the permission but sits in no
    // listed group gives true || false, which is true.
    return byPerm.thenCombine(LuckPermsHook.inGroup(t.uuid(), groups), (a, b) -> a || b);
  }

  /** Shows the reason menu when no reason was given, otherwise files the report. */
  private void file(Player reporter, CommandSource src, Target t, String[] args) {
    // Only a target name was given, so the player sees the reason menu and no cooldown is used up.
    if (args.length == 1) {
      showReasons(reporter, t);
      return;
    }

    // With the default of 30 seconds this is 30000 ms.
    long cooldown = java.util.concurrent.TimeUnit.SECONDS
        .toMillis(core.config().integer("reports.cooldown-seconds", 30));
    long now = System.currentTimeMillis();
    Long last = lastReport.get(reporter.getUniqueId());
    // With a 30000 ms cooldown and a last report 12500 ms ago, 17500 ms remain and the message
    // shows 17500/1000+1 = 18 seconds. The +1 keeps integer division from ever showing 0. Holders
    // of the nocooldown permission skip this check.
    if (last != null && now - last < cooldown
        && !reporter.hasPermission("shottycore.report.nocooldown")) {
      src.sendMessage(core.lang().get("report.cooldown",
          StaffCommand.p("seconds", (cooldown - (now - last)) / 1000 + 1)));
      return;
    }

    String text = StaffCommand.join(args, 1);
    // A preset match stores the preset name and no details. Free text goes into reason cut to 64
    // chars and into details cut to 512. A 100-char text gives a 64-char reason and the full 100
    // chars as details.
    Optional<Reasons.Reason> preset = core.reasons().find(Reasons.Kind.REPORT, text);
    String reason = preset.map(Reasons.Reason::name)
        .orElse(text.length() > 64 ? text.substring(0, 64) : text);
    String details = preset.isPresent() ? null
        : (text.length() > 512 ? text.substring(0, 512) : text);
    // Uses the target's current server, falling back to the reporter's when the target is offline
    // or between servers, and null when neither has one.
    String server = core.proxy().getPlayer(t.uuid())
        .flatMap(Player::getCurrentServer).or(reporter::getCurrentServer)
        .map(s -> s.getServerInfo().getName()).orElse(null);

    // The duplicate check and the insert share one connection callback. A -1 return marks a
    // duplicate for the completion stage.
    core.database().async(c -> {
      // Refuse a second report while one by the same reporter against the
      // same player is still not closed.
      if (Sql.count(c, "SELECT COUNT(*) FROM reports WHERE reporter_uuid = ? "
          + "AND target_uuid = ? AND status <> 'CLOSED'",
          reporter.getUniqueId(), t.uuid()) > 0) {
        return -1L;
      }
      // Whatever Sql.insert returns is treated as the new report's id in messages and on the bus.
      return Sql.insert(c, """
          INSERT INTO reports (reporter_uuid, reporter_name, target_uuid, target_name, \
          reason, details, server, status, created_at)
          VALUES (?, ?, ?, ?, ?, ?, ?, 'OPEN', ?)""",
          reporter.getUniqueId(), reporter.getUsername(), t.uuid(), t.name(),
          reason, details, server, now);
    }).thenAccept(id -> {
      // A duplicate does not record a cooldown, so the reporter may report someone else at once.
      if (id < 0) {
        src.sendMessage(core.lang().get("report.duplicate", StaffCommand.p("player", t.name())));
        return;
      }

      // The cooldown starts only once the insert has succeeded.
      lastReport.put(reporter.getUniqueId(), now);
      src.sendMessage(core.lang().get("report.sent",
          StaffCommand.p("player", t.name()), StaffCommand.p("reason", reason)));
      core.notifyStaff(MANAGE, core.lang().get("report.staff-new",
          StaffCommand.p("id", id), StaffCommand.p("reporter", reporter.getUsername()),
          StaffCommand.p("player", t.name()), StaffCommand.p("reason", reason),
          StaffCommand.p("server", server == null ? "offline" : server)));
      // Announce the new report on the event bus.
      core.bus().publish("report.new", "id", id, "target", t.name(),
          "targetUuid", t.uuid(), "reporter", reporter.getUsername(), "reason", reason);
    });
  }

  /**
   * Prints a header, one clickable entry per preset reason (the description falls back to the
   * name), then an "other" line. An empty preset list leaves just the header and the other line.
   */
  private void showReasons(Player reporter, Target t) {
    List<Reasons.Reason> reasons = core.reasons().list(Reasons.Kind.REPORT);
    reporter.sendMessage(core.lang().get("report.menu-header", StaffCommand.p("player", t.name())));
    for (Reasons.Reason r : reasons) {
      reporter.sendMessage(core.lang().get("report.menu-entry",
          StaffCommand.p("player", t.name()), StaffCommand.p("reason", r.name()),
          StaffCommand.p("description", r.description() == null ? r.name() : r.description())));
    }
    reporter.sendMessage(core.lang().get("report.menu-other", StaffCommand.p("player", t.name())));
  }

  // ------------------------------------------------------------------ /reports

  private void reports(CommandSource src, String label, String[] args) {
    // No arguments means the open queue. The ROOT locale keeps the lowercasing the same in every
    // system locale.
    String sub = args.length == 0 ? "open" : args[0].toLowerCase(java.util.Locale.ROOT);
    switch (sub) {
      case "open", "mine", "all" -> list(src, sub, StaffCommand.page(args, 1));
      case "view" -> {
        StaffCommand.need(args.length >= 2);
        core.database().one("SELECT " + COLUMNS
            + " FROM reports WHERE id = ?", MAPPER, id(args[1])).thenAccept(r -> {
          if (r.isEmpty()) {
            src.sendMessage(core.lang().get("reports.not-found", StaffCommand.p("id", id(args[1]))));
            return;
          }
          view(src, r.get());
        });
      }
      case "claim" -> {
        StaffCommand.need(args.length >= 2);
        // The Result key picks the message and who fills the staff placeholder, for example the
        // current claimer when the claim is refused.
        claim(tech.quavonex.core.player.Actor.of(src), id(args[1])).thenAccept(r -> src.sendMessage(
            core.lang().get(r.key(), StaffCommand.p("id", id(args[1])), StaffCommand.p("staff", r.who()))));
      }
      case "close" -> {
        StaffCommand.need(args.length >= 2);
        // Every word after the id forms the outcome. close() further trims it to 32 chars.
        String outcome = args.length > 2 ? StaffCommand.join(args, 2) : "handled";
        close(tech.quavonex.core.player.Actor.of(src), id(args[1]), outcome).thenAccept(r -> src.sendMessage(
            core.lang().get(r.key(), StaffCommand.p("id", id(args[1])), StaffCommand.p("staff", r.who()))));
      }
      // Any other word must be a page number: /reports 2 lists page 2 of the open queue, and text
      // such as /reports foo is a usage error.
      default -> {
        // `/reports 2` pages the open queue.
        try {
          list(src, "open", Integer.parseInt(sub));
        } catch (NumberFormatException e) {
          throw new StaffCommand.Usage();
        }
      }
    }
  }

  /** Report ids may be typed with or without the leading {@code #}. */
  private static long id(String s) {
    // Removes every # before parsing, so #12 gives 12. A non-numeric id becomes a usage error.
    try {
      return Long.parseLong(s.replace("#", ""));
    } catch (NumberFormatException e) {
      throw new StaffCommand.Usage();
    }
  }

  private void list(CommandSource src, String filter, int page) {
    // Only these fixed fragments are spliced into SQL; values are always bound. The open filter
    // covers both OPEN and CLAIMED.
    String where = switch (filter) {
      case "mine" -> "status = 'CLAIMED' AND claimed_by_uuid = ?";
      case "all" -> "1 = 1";
      default -> "status <> 'CLOSED'";           // open: anything not closed
    };
    // Console has no UUID and owns nothing.
    Object[] params = filter.equals("mine")
        ? new Object[] {StaffCommand.uuidOf(src) == null ? "" : StaffCommand.uuidOf(src)}
        : new Object[0];
    core.database().async(c -> {
      // The total covers every matching row, not just this page, and feeds the header and footer.
      long total = Sql.count(c, "SELECT COUNT(*) FROM reports WHERE " + where, params);
      // Adds LIMIT and OFFSET after the filter values in placeholder order: mine gives [uuid,
      // SIZE, offset] and the other filters give [SIZE, offset].
      Object[] all = java.util.Arrays.copyOf(params, params.length + 2);
      all[params.length] = Pager.SIZE;
      all[params.length + 1] = Pager.offset(page);
      // (status = 'CLOSED') sorts false before true, so for the all filter the unclosed reports
      // come first, newest first within each group.
      return java.util.Map.entry(total, Sql.query(c, "SELECT " + COLUMNS
          + " FROM reports WHERE " + where + " ORDER BY (status = 'CLOSED'), created_at DESC"
          + " LIMIT ? OFFSET ?", MAPPER, all));
    }).thenAccept(res -> {
      // No match prints only the none message. A page past the end with a nonzero total still
      // prints the header and footer, with no lines between them.
      if (res.getKey() == 0) {
        src.sendMessage(core.lang().get("reports.none"));
        return;
      }
      src.sendMessage(core.lang().get("reports.header",
          StaffCommand.p("filter", filter), StaffCommand.p("count", res.getKey())));
      for (Report r : res.getValue()) {
        // Any status other than OPEN or CLAIMED uses the closed line template.
        String key = switch (r.status()) {
          case "OPEN" -> "reports.line-open";
          case "CLAIMED" -> "reports.line-claimed";
          default -> "reports.line-closed";
        };
        src.sendMessage(core.lang().get(key,
            StaffCommand.p("id", r.id()), StaffCommand.p("player", r.targetName()),
            StaffCommand.p("reason", r.reason()), StaffCommand.p("reporter", r.reporterName()),
            StaffCommand.p("ago", Times.ago(r.createdAt())),
            StaffCommand.p("staff", r.claimedByName() == null ? "-" : r.claimedByName()),
            StaffCommand.p("outcome", r.outcome() == null ? "-" : r.outcome())));
      }
      src.sendMessage(Pager.footer(core.lang(), "/reports " + filter, page, res.getKey()));
    });
  }

  /**
   * Always prints the header, who and reason lines, with null server or details shown as ? or -.
   * The claimed and closed lines appear only when a name is stored, and the action line only while
   * the report is not CLOSED.
   */
  private void view(CommandSource src, Report r) {
    src.sendMessage(core.lang().get("reports.view-header",
        StaffCommand.p("id", r.id()), StaffCommand.p("status", r.status())));
    src.sendMessage(core.lang().get("reports.view-who",
        StaffCommand.p("player", r.targetName()), StaffCommand.p("reporter", r.reporterName()),
        StaffCommand.p("server", r.server() == null ? "?" : r.server()),
        StaffCommand.p("date", Times.date(r.createdAt()))));
    src.sendMessage(core.lang().get("reports.view-reason",
        StaffCommand.p("reason", r.reason()),
        StaffCommand.p("details", r.details() == null ? "-" : r.details())));
    if (r.claimedByName() != null) {
      src.sendMessage(core.lang().get("reports.view-claimed", StaffCommand.p("staff", r.claimedByName())));
    }
    if (r.closedByName() != null) {
      src.sendMessage(core.lang().get("reports.view-closed",
          StaffCommand.p("staff", r.closedByName()),
          StaffCommand.p("outcome", r.outcome() == null ? "-" : r.outcome())));
    }
    if (!"CLOSED".equals(r.status())) {
      src.sendMessage(core.lang().get("reports.view-actions",
          StaffCommand.p("id", r.id()), StaffCommand.p("player", r.targetName())));
    }
  }

  // ------------------------------------------------------------------ handling

  public record Result(boolean ok, String key, String who) {}

  /**
   * Reads the report, refuses missing, closed or already-claimed ones, then performs a
   * status-guarded update, all on the database thread.
   */
  public CompletableFuture<Result> claim(tech.quavonex.core.player.Actor staff, long id) {
    long now = System.currentTimeMillis();
    return core.database().async(c -> {
      Optional<Report> r = Sql.one(c, "SELECT " + COLUMNS
          + " FROM reports WHERE id = ?", MAPPER, id);
      if (r.isEmpty()) {
        return new Result(false, "reports.not-found", "");
      }
      if (r.get().status().equals("CLOSED")) {
        // String.valueOf turns a missing staff name into the text "null" rather than throwing.
        return new Result(false, "reports.already-closed", String.valueOf(r.get().closedByName()));
      }
      if (r.get().status().equals("CLAIMED")) {
        return new Result(false, "reports.already-claimed", String.valueOf(r.get().claimedByName()));
      }
      // Guard the transition in the write itself, so a report claimed by
      // someone else after the SELECT above is not taken over.
      Sql.update(c, "UPDATE reports SET status = 'CLAIMED', claimed_by_uuid = ?, "
          + "claimed_by_name = ?, claimed_at = ? WHERE id = ? AND status = 'OPEN'",
          staff.uuidString(), staff.name(), now, id);
      return new Result(true, "reports.claimed", staff.name());
    }).thenApply(res -> {
      if (res.ok()) {
        core.audit().record(staff, "report.claim", "#" + id, null);
        core.notifyStaff(MANAGE, core.lang().get("reports.staff-claimed",
            StaffCommand.p("id", id), StaffCommand.p("staff", staff.name())));
        core.bus().publish("report.update", "id", id, "status", "CLAIMED", "staff", staff.name());
      }
      return res;
    });
  }

  public CompletableFuture<Result> close(tech.quavonex.core.player.Actor staff, long id, String outcome) {
    long now = System.currentTimeMillis();
    // A null or blank outcome becomes handled, and anything longer than 32 chars keeps its first
    // 32.
    String o = outcome == null || outcome.isBlank() ? "handled"
        : (outcome.length() > 32 ? outcome.substring(0, 32) : outcome);
    // Returns the Result paired with the report it read, so the next stage can reach the
    // reporter's UUID and the target's name.
    return core.database().async(c -> {
      Optional<Report> r = Sql.one(c, "SELECT " + COLUMNS
          + " FROM reports WHERE id = ?", MAPPER, id);
      if (r.isEmpty()) {
        return java.util.Map.entry(new Result(false, "reports.not-found", ""), Optional.<Report>empty());
      }
      // Only CLOSED is refused, so both OPEN and CLAIMED reports can be closed.
      if (r.get().status().equals("CLOSED")) {
        return java.util.Map.entry(new Result(false, "reports.already-closed", String.valueOf(r.get().closedByName())), r);
      }
      Sql.update(c, "UPDATE reports SET status = 'CLOSED', closed_by_uuid = ?, closed_by_name = ?, "
          + "closed_at = ?, outcome = ? WHERE id = ?", staff.uuidString(), staff.name(), now, o, id);
      return java.util.Map.entry(new Result(true, "reports.closed", staff.name()), r);
    }).thenApply(res -> {
      if (res.getKey().ok()) {
        // Ok results are always paired with the report that was read, so orElseThrow does not fire
        // here.
        Report r = res.getValue().orElseThrow();
        core.audit().record(staff, "report.close", "#" + id, o);
        core.notifyStaff(MANAGE, core.lang().get("reports.staff-closed",
            StaffCommand.p("id", id), StaffCommand.p("staff", staff.name()),
            StaffCommand.p("outcome", o)));
        core.bus().publish("report.update", "id", id, "status", "CLOSED", "staff", staff.name(), "outcome", o);
        // Optionally tell the reporter their report was reviewed.
        if (core.config().bool("reports.tell-reporter-when-closed", true)) {
          core.proxy().getPlayer(UUID.fromString(r.reporterUuid())).ifPresent(pl ->
              pl.sendMessage(core.lang().get("report.reviewed", StaffCommand.p("player", r.targetName()))));
        }
      }
      return res.getKey();
    });
  }

  /** Nudge staff coming online when there are open reports. */
  @Subscribe
  public void onLogin(PostLoginEvent event) {
    Player pl = event.getPlayer();
    if (!pl.hasPermission(MANAGE)) {
      return;
    }
    // Counts only OPEN reports, so claimed ones do not appear in the summary.
    core.database().async(c -> Sql.count(c, "SELECT COUNT(*) FROM reports WHERE status = 'OPEN'"))
        .thenAccept(open -> {
          if (open > 0) {
            // The summary is sent three seconds later through the proxy scheduler, and not at all
            // when the count is zero.
            core.proxy().getScheduler().buildTask(core, () ->
                    pl.sendMessage(core.lang().get("reports.join-summary", StaffCommand.p("count", open))))
                .delay(3, TimeUnit.SECONDS).schedule();
          }
        });
  }
}
