package tech.quavonex.core.web;

import com.google.gson.JsonObject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.module.AbstractModule;

/**
 * The web panel: a small HTTP server with a JSON API and an SSE stream.
 *
 * <p>{@code /panel login} in-game gives the player a sign-in link and a code.
 */
public final class WebPanelModule extends AbstractModule {

  /** Ticket-side events. */
  private static final Set<String> TICKET_EVENTS =
      Set.of("ticket.new", "ticket.message", "ticket.update");

  /** Bus events that are never streamed to the panel. */
  private static final Set<String> NEVER_STREAMED = Set.of("chat");

  private final Sessions sessions;
  private final Vault vault;
  private final Accounts accounts;
  private final Mailer mailer;
  private final Sse sse = new Sse();
  /**
   * This is kept in a field so that subscribe and unsubscribe get the same reference. Two
   * method-reference expressions need not yield equal objects.
   */
  private final BiConsumer<String, JsonObject> busListener = this::onBus;

  private Http http;
  private Api api;
  private ApplyApi apply;
  private StoreApi store;
  private VoteApi voting;
  private GameWins wins;

  public WebPanelModule(QuavonexCore core) {
    super(core);
    this.sessions = new Sessions(core);
    this.vault = new Vault(core.dataDir());
    // accounts and mailer share one Vault.
    this.accounts = new Accounts(core, vault);
    this.mailer = new Mailer(core, vault);
  }

  @Override
  public String id() {
    return "web-panel";
  }

  @Override
  public boolean needsDatabase() {
    return true;
  }

  @Override
  public void enable() throws Exception {
    // Http exists before any API registers routes on it. PublicApi is made before the APIs that
    // take it. Every route is registered before start().
    http = new Http(core.logger());
    http.network(core::networkName);
    mailer.start();
    api = new Api(core, http, sessions, sse, accounts, mailer);
    api.register();
    var publicApi = new PublicApi(core, http);
    publicApi.register();
    new SiteApi(core, http, publicApi).register();
    new LeaderboardsApi(core, http, publicApi).register();
    apply = new ApplyApi(core, http, publicApi, accounts, mailer, sessions);
    apply.register();
    apply.load();
    store = new StoreApi(core, http, publicApi, vault);
    store.register();
    listen(store);
    voting = new VoteApi(core, http, publicApi);
    voting.register();
    wins = new GameWins(core, publicApi);
    wins.register();

    // By default the panel binds all interfaces on port 8085.
    var bind = core.config().string("web-panel.bind", "0.0.0.0");
    var port = core.config().integer("web-panel.port", 8085);
    // The last flag decides whether a forwarded-for header is trusted for the
    // client address.
    http.start(bind, port, core.config().bool("web-panel.trust-forwarded-for", false));

    // Bus events are only streamed once the server is listening.
    core.bus().subscribe(busListener);

    command(StaffCommand.of(core, "shottycore.panel", "panel",
        this::panel,
        (s, a) -> a.length <= 1 ? StaffCommand.startingWith(a.length == 0 ? "" : a[0],
            List.of("login", "logout", "reset")) : List.of()), "panel");

    if (core.config().bool("applications.command", true)) {
      // An empty permission is passed, and the command exists only while applications.command is
      // true (default true).
      command(StaffCommand.of(core, "", "apply",
          (src, label, args) -> {
            if (src instanceof Player pl) {
              apply.offer(pl);
            } else {
              src.sendMessage(core.lang().get("players-only"));
            }
          },
          (s, a) -> List.of()), "apply");
    }
    // The first flush runs after 20 s, then every 15 s.
    task(core.proxy().getScheduler().buildTask(core, mailer::flush)
        .delay(20, TimeUnit.SECONDS).repeat(15, TimeUnit.SECONDS).schedule());

    core.logger().info("Web panel listening on {}:{} (public address: {})", bind, port,
        publicUrl());
  }

  @Override
  protected void onDisable() {
    // Unsubscribing first stops new events from reaching sse or mailer while they shut down.
    core.bus().unsubscribe(busListener);
    // These fields stay null if enable() failed before creating them. sse and mailer are set at
    // construction.
    if (store != null) {
      store.stop();
    }
    if (voting != null) {
      voting.stop();
    }
    if (wins != null) {
      wins.stop();
    }
    sse.stop();
    mailer.stop();
    if (http != null) {
      http.stop();
    }
  }

  private String publicUrl() {
    // Trailing slashes are removed so that appended paths such as "/#/in/" do not get a double
    // slash.
    return core.config().string("web-panel.public-url", "https://staff.example.com")
        .replaceAll("/+$", "");
  }

  /** Bus to SSE, and an email for the events that have a notification option. */
  private void onBus(String type, JsonObject data) {
    // "chat" is never streamed and never emailed, since the switch maps it to null.
    if (!NEVER_STREAMED.contains(type)) {
      sse.publish(type, data);
    }

    // Map the bus event to the notification option it belongs to. Only these
    // events get an email; everything else stays on the tabs.
    var event = switch (type) {
      case "report.new" -> "reports";
      case "ticket.new" -> "tickets";
      case "appeal.new" -> "appeals";
      case "application.new" -> "applications";
      case "store.paid", "store.failed", "store.dispute" -> "store";
      // A missing or non-primitive severity reads as 0, so such a flag is not emailed.
      case "monitor.flag" ->
          // Only flags of severity 3 or more are emailed.
          number(data, "severity") >= 3 ? "flags" : null;
      default -> null;
    };
    if (event == null || !mailer.ready()) {
      return;
    }
    emailAbout(event, type, data);
  }

  /**
   * A missing or non-primitive field reads as 0.
   */
  private static int number(JsonObject o, String field) {
    return o.has(field) && o.get(field).isJsonPrimitive() ? o.get(field).getAsInt() : 0;
  }

  /**
   * A missing or non-primitive field reads as "?".
   */
  private static String text(JsonObject o, String field) {
    return o.has(field) && o.get(field).isJsonPrimitive() ? o.get(field).getAsString() : "?";
  }

  private void emailAbout(String event, String type, JsonObject data) {
    // The hand-off runs on a virtual thread: account lookups are blocking
    // database reads.
    String line = switch (type) {
      case "report.new" -> "New report: " + text(data, "target") + " (" + text(data, "reason") + ")";
      case "ticket.new" ->
          "New ticket from " + text(data, "player") + ": " + text(data, "subject");
      case "appeal.new" -> "New appeal from " + text(data, "player");
      case "application.new" ->
          "New staff application from " + text(data, "player") + " (" + text(data, "role") + ")";
      case "store.paid" -> "Store: " + text(data, "player") + " bought "
          + text(data, "product") + " (" + text(data, "amount") + ")";
      case "store.failed" -> "Store: an order was paid but could not all be handed over."
          + " See the Store page.";
      case "store.dispute" -> "Store: a buyer disputed a payment with their bank."
          + " See the Store page.";
      // Only "monitor.flag" reaches this branch, as onBus maps no other type to an event.
      default -> "Flagged message (" + text(data, "category") + ") from " + text(data, "name");
    };
    // The permission an event needs is element 2 of the first AccountApi.EVENTS row whose element
    // 0 is the event.
    var needs = AccountApi.EVENTS.stream().filter(e -> e[0].equals(event)).map(e -> e[2])
        .findFirst().orElse(null);
    // line and needs are computed on the bus thread, before the hand-off.
    Thread.startVirtualThread(() -> {
      try {
        for (var a : accounts.subscribers(event)) {
          // Only accounts that hold the panel, email and event permissions get
          // the email.
          if (sessions.has(a.uuid(), "shottycore.panel")
              && sessions.has(a.uuid(), "shottycore.notify.email")
              && sessions.has(a.uuid(), needs)) {
            mailer.notifyLater(a.uuid(), a.email(), line);
          }
        }
      } catch (Exception e) {
        // An exception ends the loop, so the remaining subscribers get no email for this event.
        core.logger().warn("Could not line up a notification email: {}", e.toString());
      }
    });
  }

  static boolean isTicketEvent(String type) {
    return TICKET_EVENTS.contains(type);
  }

  private void panel(CommandSource src, String label, String[] args) {
    // With no arguments the command means login.
    var sub = args.length == 0 ? "login" : args[0].toLowerCase(Locale.ROOT);
    // Reset also works from the console and has its own permission check.
    if (sub.equals("reset")) {
      reset(src, args);
      return;
    }
    // Checked after the reset branch, so reset applies its own permission.
    if (!(src instanceof Player pl)) {
      src.sendMessage(core.lang().get("players-only"));
      return;
    }
    if (!pl.hasPermission("shottycore.panel")) {
      src.sendMessage(core.lang().get("no-permission"));
      return;
    }
    switch (sub) {
      case "login", "link" -> {
        // The code is made at once on the command thread, before the token.
        var code = sessions.newCode(pl.getUniqueId(), pl.getUsername());
        // The link carries a token made off the calling thread; the code is
        // shown alongside it.
        core.database()
            .async(c -> accounts.newToken(pl.getUniqueId(), pl.getUsername(), "game",
                Sessions.CODE_LIFETIME))
            .whenComplete((token, err) -> {
              // If err is set there is no token, so no link is sent.
              if (err != null) {
                // The detail goes to the log; the player gets a short message.
                core.logger().warn("Could not make a panel link for {}: {}", pl.getUsername(), err.toString());
                pl.sendMessage(core.lang().get("panel.link-failed"));
                return;
              }
              pl.sendMessage(core.lang().get("panel.link",
                  StaffCommand.p("link", publicUrl() + "/#/in/" + token),
                  StaffCommand.p("url", publicUrl()), StaffCommand.p("code", code)));
            });
      }
      case "logout" -> {
        sessions.endAll(pl.getUniqueId());
        src.sendMessage(core.lang().get("panel.logout-done"));
      }
      default -> throw new StaffCommand.Usage();
    }
  }

  /** Clear a player's panel sign-in. */
  private void reset(CommandSource src, String[] args) {
    // The console always passes this check, while a player needs shottycore.accounts.
    if (src instanceof Player pl && !pl.hasPermission("shottycore.accounts")) {
      src.sendMessage(core.lang().get("no-permission"));
      return;
    }
    if (args.length < 2) {
      throw new StaffCommand.Usage();
    }
    var by = src instanceof Player pl ? pl.getUsername() : "The console";
    core.database().async(c -> accounts.byName(args[1])).whenComplete((found, err) -> {
      // err is checked first, so found is not read when the lookup failed.
      if (err != null || found.isEmpty()) {
        // A lookup error gets the same answer as an unknown name.
        src.sendMessage(core.lang().get("panel.reset-none", StaffCommand.p("player", args[1])));
        return;
      }
      try {
        // A failure here is only logged, and the sender gets no reply.
        api.accountApi().clear(found.get(), by);
        // Who took the sign-in off, for whom.
        core.audit().record(src, "panel.reset", found.get().name(), null);
        src.sendMessage(core.lang().get("panel.reset-done", StaffCommand.p("player", found.get().name())));
      } catch (Exception e) {
        core.logger().warn("Could not reset the sign-in of {}: {}", args[1], e.toString());
      }
    });
  }
}
