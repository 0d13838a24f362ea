package tech.quavonex.core.web;

import com.google.gson.JsonElement;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.command.StaffCommand;

/**
 * Signing in, setting up a sign-in the first time, the Account page after, the mail settings,
 * and resetting someone's sign-in. The handlers are registered together below.
 */
final class AccountApi {
    static final String MANAGE = "shottycore.accounts";
    static final String NOTIFY = "shottycore.notify.email";
    static final String COOKIE = "sc_session";

    /**
     * The events a person can opt into email notifications for. The key is what the notifier is
     * given, the label is the checkbox, the permission is why it is on offer.
     */
    static final List<String[]> EVENTS = List.of(
            new String[] {"reports",      "A player is reported",                      "shottycore.report.manage"},
            new String[] {"tickets",      "A player opens a ticket",                   "shottycore.ticket.manage"},
            new String[] {"appeals",      "A banned or muted player appeals",          "shottycore.appeals"},
            new String[] {"applications", "Someone applies to be staff",              "shottycore.applications"},
            new String[] {"store",        "Someone buys from the store, or an order needs a look", "shottycore.store"},
            new String[] {"flags",        "A message is flagged as serious",           "shottycore.monitor"});

    private static final String WRONG =
            "That name and password don't match.";
    private static final String WRONG_CODE =
            "That code is not right. Use the newest one from your authenticator app, or a recovery code.";

    private final QuavonexCore core;
    private final Http http;
    private final Sessions sessions;
    private final Accounts accounts;
    private final Mailer mailer;
    // Builds the "who is signed in" answer for a request.
    private final Function<Http.Request, Object> me;

    AccountApi(QuavonexCore core, Http http, Sessions sessions, Accounts accounts, Mailer mailer,
            Function<Http.Request, Object> me) {
        this.core = core;
        this.http = http;
        this.sessions = sessions;
        this.accounts = accounts;
        this.mailer = mailer;
        this.me = me;
    }

    /** Paths a session may use while its sign-in is still being set up. */
    static boolean partOfSetup(String path) {
        // These paths are the whole allowance for a setup session: status, sign-out, and the setup
        // steps themselves.
        return path.equals("/api/me") || path.equals("/api/logout") || path.startsWith("/api/account/setup/");
    }

    void register() {
        http.open("POST", "/api/login", this::password);
        http.open("POST", "/api/login/game", this::game);
        http.open("POST", "/api/login/peek", this::peek);
        http.open("POST", "/api/login/code", this::code);
        http.open("POST", "/api/login/forgot", this::forgot);
        http.open("POST", "/api/login/reset", this::reset);

        http.route("POST", "/api/account/setup/password", null, this::setupPassword);
        http.route("POST", "/api/account/setup/totp", null, this::setupTotp);
        http.route("POST", "/api/account/setup/confirm", null, this::setupConfirm);

        http.route("GET", "/api/account", null, this::account);
        http.route("POST", "/api/account/password", null, this::changePassword);
        http.route("POST", "/api/account/totp/start", null, this::totpStart);
        http.route("POST", "/api/account/totp/confirm", null, this::totpConfirm);
        http.route("POST", "/api/account/recovery", null, this::recovery);
        http.route("POST", "/api/account/email", null, this::email);
        http.route("POST", "/api/account/email/verify", null, this::emailVerify);
        http.route("DELETE", "/api/account/email", null, this::emailRemove);
        http.route("POST", "/api/account/notify", null, this::notifyChoice);
        http.route("POST", "/api/account/sessions/end-others", null, this::endOthers);
        http.route("DELETE", "/api/account/sessions/{id}", null, this::endOne);
        http.route("GET", "/api/email/settings", "shottycore.admin", this::mailSettings);
        http.route("POST", "/api/email/settings", "shottycore.admin", this::saveMailSettings);
        http.route("POST", "/api/email/test", "shottycore.admin", this::mailTest);

        http.route("POST", "/api/accounts/{uuid}/reset", MANAGE, this::resetSomeone);
    }

    /** Limits sign-in attempts per IP. */
    private void limit(Http.Request r) {
        // Config can raise the tries per 5 minutes but never go below 5. A configured 2 still
        // allows 5.
        if (!http.allow("login:" + r.ip, Math.max(5, core.config().integer("web-panel.sign-in-tries", 40)),
                java.util.concurrent.TimeUnit.MINUTES.toMillis(5))) {
            throw new Http.ApiError(429, "Too many attempts. Wait a few minutes.");
        }
    }

    /** Stop the step: the name is locked and the hash is never run. */
    private static void notLocked(Accounts.Account a) {
        long left = Accounts.lockedFor(a);
        if (left > 0) {
            // This rounds up to whole minutes. 61,000 ms left shows "2 minutes" and 1 ms shows "1
            // minute", so the wait is never understated.
            throw new Http.ApiError(429, "Too many wrong tries. This name is locked for another "
                    + Math.max(1, (left + 59_999) / 60_000) + " minutes.");
        }
    }

    /** One more wrong on this name. If that locked it, say so in game and by email. */
    private void wrong(Accounts.Account a, Http.Request r) throws SQLException {
        // failed is true only when this wrong attempt locked the name. Attempts before that are
        // counted but not announced.
        if (!accounts.failed(a)) {
            return;
        }
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.locked", a.name(), r.ip);
        core.proxy().getPlayer(a.uuid()).ifPresent(pl -> pl.sendMessage(core.lang().get("panel.locked")));
        // Only a confirmed address gets told. Others learn of the lock in game or not at all.
        if (a.emailVerified()) {
            mailer.send(a.email(), new Mailer.Letter(
                    "Your " + core.staffName() + " sign-in is locked for 15 minutes",
                    "Five wrong tries on your sign-in",
                    java.util.List.of("Someone typed a wrong password or code for " + a.name()
                            + " five times, so the name is locked for 15 minutes. The last try came from "
                            + r.ip + ".",
                            "If that was you, wait and try again. If it was not, nothing was opened; your "
                            + "password and authenticator are unchanged."),
                    null, null), true);
        }
    }

    /** Whether the configured public address is HTTPS. */
    private boolean secure() {
        return core.config().string("web-panel.public-url", "https://").startsWith("https://");
    }

    /** A long sign-in gets a cookie that survives the browser closing; a short one does not. */
    private void cookie(Http.Request r, String token, Sessions.Session s) {
        long seconds = sessions.cookieSeconds(s);
        r.exchange.getResponseHeaders().add("Set-Cookie",
                COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Strict"
                        + (seconds > 0 ? "; Max-Age=" + seconds : "")
                        + (secure() ? "; Secure" : ""));
    }

    private static String agent(Http.Request r) {
        return r.header("User-Agent");
    }

    /** Step two is done or not needed: the person is in, by whichever way they arrived. */
    private Object signIn(Http.Request r, Accounts.Account a, boolean shortLived, String how, boolean recoveryUsed)
            throws SQLException {
        // The rank is checked again here. It may have lost panel access between the first step and
        // this one.
        if (!sessions.has(a.uuid(), "shottycore.panel")) {
            throw new Http.ApiError(403, "Your rank doesn't have web panel access");
        }
        var made = sessions.create(a.uuid(), a.name(), r.ip, agent(r), "full", shortLived);
        cookie(r, made.getKey(), made.getValue());
        accounts.signedIn(a.uuid());
        announce(a, r, how);
        r.session = made.getValue();
        return withRecovery(r, a, recoveryUsed);
    }

    /** The status response, plus a note when the step was a recovery code: that code is spent. */
    private Object withRecovery(Http.Request r, Accounts.Account a, boolean recoveryUsed) throws SQLException {
        Object who = me.apply(r);
        // Only a map-shaped status gets the recovery note added.
        if (recoveryUsed && who instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> out = (Map<String, Object>) map;
            out.put("recovery_used", true);
            out.put("recovery_left", accounts.recoveryCodesLeft(a.uuid()));
        }
        return who;
    }

    /** Record the sign-in and tell the person in game, and by email if their address is confirmed. */
    private void announce(Accounts.Account a, Http.Request r, String how) {
        String browser = Sessions.browser(agent(r));
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.login", null,
                r.ip + " \u00b7 " + browser + " \u00b7 " + how);
        core.proxy().getPlayer(a.uuid()).ifPresent(pl -> pl.sendMessage(core.lang()
                .get("panel.signed-in", StaffCommand.p("browser", browser))));
        if (a.emailVerified()) {
            mailer.send(a.email(), new Mailer.Letter(
                    "New sign-in to " + core.staffName(), "You signed in to the staff panel",
                    java.util.List.of(a.name() + " signed in with " + browser + " from " + r.ip + ".",
                            "If that was not you: run /panel logout in game to sign every browser out, then "
                            + "change your password on the Account page."),
                    null, null), true);
        }
    }
    private Object password(Http.Request r) throws Exception {
        limit(r);
        String name = r.required("name", 16);
        String password = r.required("password", 200);
        var found = accounts.byName(name);
        if (found.isEmpty() || !found.get().hasPassword()) {
            // Run the hash anyway, so this is not faster than a wrong password.
            Accounts.verify(null, password);
            throw new Http.ApiError(401, WRONG);
        }
        Accounts.Account a = found.get();
        // The lock is checked before the hash. A locked name costs no hashing and gets no answer
        // about its password.
        notLocked(a);
        if (!Accounts.verify(a.passwordHash(), password)) {
            wrong(a, r);
            throw new Http.ApiError(401, WRONG);
        }
        // This is checked only after the password proved right. Someone who doesn't know the
        // password never learns whether the account has an authenticator.
        if (!a.hasTotp()) {
            // A sign-in without an authenticator is not finished.
            throw new Http.ApiError(403, "Your sign-in is not finished: it has no authenticator yet. "
                    + "Run /panel login in game and open the link.");
        }
        if (!sessions.has(a.uuid(), "shottycore.panel")) {
            throw new Http.ApiError(403, "Your rank doesn't have web panel access");
        }
        // A right password alone gives no session, only a ticket for step two.
        String ticket = accounts.newTicket(a.uuid(), a.name(), "password", r.flag("shared"));
        return Map.of("step", "code", "ticket", ticket, "name", a.name());
    }
    private Object peek(Http.Request r) throws Exception {
        limit(r);
        // Any kind other than "reset" is treated as "game", so only those two token kinds can be
        // looked up.
        String kind = r.text("kind").equals("reset") ? "reset" : "game";
        // peek does not spend the token. The link still works for the real sign-in after this.
        Accounts.Token t = accounts.peek(r.required("token", 100), kind)
                .orElseThrow(() -> new Http.ApiError(401, "That link has been used or is too old."));
        // Whether the sign-in is set up already, so the page knows what to ask for.
        return Map.of("name", t.name(), "kind", kind,
                "set_up", accounts.complete(t.uuid()));
    }
    /**
     * Sign-in started from the game: either a one-shot link, or a name and the code beside it
     * in chat. An account with no finished sign-in gets a setup session; any other goes on to
     * step two like a password does.
     */
    private Object game(Http.Request r) throws Exception {
        limit(r);
        String token = r.text("token");
        UUID uuid;
        String name;
        if (!token.isEmpty()) {
            Accounts.Token t = accounts.use(token, "game").orElseThrow(() -> new Http.ApiError(401,
                    "That link has been used or is too old. Run /panel login in game for a new one."));
            uuid = t.uuid();
            name = t.name();
        } else {
            // ONE vague message for every wrong combination, so a name can not be discovered by guess.
            var id = sessions.useCode(r.required("name", 16), r.required("code", 12).replace(" ", ""))
                    .orElseThrow(() -> new Http.ApiError(401, "That name and code don't match, or the code is too old. "
                            + "Run /panel login in game for a new one."));
            uuid = id.uuid();
            name = id.name();
        }

        // Panel access is checked before accounts.ensure, so someone without it never reaches
        // ensure.
        if (!sessions.has(uuid, "shottycore.panel")) {
            throw new Http.ApiError(403, "Your rank doesn't have web panel access");
        }
        // No finished sign-in yet: start setting it up.
        var a = accounts.ensure(uuid, name);
        // A session made here has the "setup" kind. It may only use the paths partOfSetup allows,
        // until setupConfirm upgrades it.
        if (!a.complete()) {
            var made = sessions.create(uuid, name, r.ip, agent(r), "setup", false);
            cookie(r, made.getKey(), made.getValue());
            return Map.of("step", "setup", "name", name);
        }

        notLocked(a);

        // Step two still follows: a code from the authenticator app, or a recovery code.
        String ticket = accounts.newTicket(uuid, name, "game", r.flag("shared"));
        return Map.of("step", "code", "ticket", ticket, "name", name, "via", "game");
    }
    /**
     * Step two: the six digits of an app, or a one-time recovery code. Wrong ones are counted on
     * the ticket, and five of them end it.
     */
    private Object code(Http.Request r) throws Exception {
        limit(r);
        String id = r.required("ticket", 64);
        Accounts.Ticket t = accounts.ticket(id)
                .orElseThrow(() -> new Http.ApiError(401, "That took too long. Start again."));
        var a = accounts.byUuid(t.uuid()).orElseThrow(() -> new Http.ApiError(401, "Start again."));

        notLocked(a); // before the digits, so a locked name gets no more guesses

        String newPassword = r.text("password");
        // The new password is checked before the code. A rejected password costs no try on the
        // ticket and adds nothing toward the name's lock.
        if (!newPassword.isEmpty()) {
            // Only a ticket from the game may carry a new password; one from the password box may not.
            if (!"game".equals(t.via())) {
                throw new Http.ApiError(400,
                        "A new password can only be set with a link from the game or from an email.");
            }
            String problem = Accounts.problem(a.name(), newPassword);
            if (problem != null) {
                throw new Http.ApiError(400, problem);
            }
        }

        Accounts.Code result = accounts.check(a, r.required("code", 16));
        if (result == Accounts.Code.WRONG) {
            // The ticket counts its own wrong codes. At the fifth it is dropped, and the person
            // has to start again from the password or the game.
            if (t.wrong().incrementAndGet() >= 5) {
                accounts.dropTicket(id);
            }
            wrong(a, r); // one more on this name too; five ends the step, five wrong ends the name
            throw new Http.ApiError(401, WRONG_CODE);
        }
        // A right code spends the ticket, so one ticket gives at most one session.
        accounts.dropTicket(id);

        // Both checks passed, so the new password goes in only now, and every other
        // browser is signed out.
        if (!newPassword.isEmpty()) {
            accounts.setPassword(a.uuid(), newPassword);
            // The old password dies only after both the ticket and the code have passed. Every
            // session is ended before signIn creates the new one, so the fresh session is not
            // swept away with the rest.
            sessions.endAllNow(a.uuid());
            core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.password",
                    null, "with a link from the game");
        }
        boolean used = result == Accounts.Code.RECOVERY;
        // The sign-in is recorded as from the game or as a password, using the way the ticket was
        // started.
        return signIn(r, a, t.shortLived(), "game".equals(t.via()) ? "link from the game" : "password", used);
    }

    /**
     * The answer is the same whether or not the name exists or has an address. The letter sent
     * has a short life, needs a code from the authenticator to use, and sending is rate-limited
     * both by IP and by name.
     */
    private Object forgot(Http.Request r) throws Exception {
        // A second limit that is not about the name: walking a LIST of names and asking for a mail to each
        // would reach every inbox and never hit a per-name limit.
        if (!http.allow("forgot:" + r.ip, 6, java.util.concurrent.TimeUnit.MINUTES.toMillis(15))) {
            throw new Http.ApiError(429, "Too many attempts. Wait a few minutes.");
        }

        String name = r.required("name", 16);
        var found = accounts.byName(name);

        // Every condition has to hold before a mail goes out. The per-name limit comes last in the
        // chain, so it is only counted for names that would really get a mail. The name is
        // lowercased, so different spellings of one name share one bucket.
        if (found.isPresent() && found.get().complete() && found.get().emailVerified()
                && mailer.ready()
                && http.allow("forgot-name:" + name.toLowerCase(Locale.ROOT), 3,
                        java.util.concurrent.TimeUnit.HOURS.toMillis(1))) {

            Accounts.Account a = found.get();
            String token = accounts.newToken(a.uuid(), a.name(), "reset",
                    java.util.concurrent.TimeUnit.MINUTES.toMillis(30));

            mailer.send(a.email(), new Mailer.Letter(
                    "Set a new password for " + core.staffName(), "Set a new password",
                    List.of("Someone asked to set a new password for the staff panel sign-in of "
                                    + a.name() + ". If that was you, the button works once, for the next 30"
                                    + " minutes. You will be asked for a code from your authenticator app as well.",
                            "If it was not you, do nothing. Your password stays as it is."),
                    "Set a new password",
                    publicUrl() + "/#/reset/" + token), true);

            core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL,
                    "panel.password.asked", null, r.ip);
        }
        // This answer is the same whether the name exists, has a confirmed address, or was
        // rate-limited. "mail" only says whether the panel can send mail at all.
        return Map.of("ok", true, "mail", mailer.ready());
    }

    /**
     * The new password from an emailed link goes in only with the six digits, then signs in like
     * any other sign-in.
     */
    private Object reset(Http.Request r) throws Exception {
        limit(r);
        String token = r.required("token", 100);
        String password = r.required("password", 200);

        // Not used up yet: the digits can still be wrong and only the right ones end it.
        Accounts.Token t = accounts.peek(token, "reset")
                .orElseThrow(() -> new Http.ApiError(401,
                        "That link has been used or is too old. Ask for a new one."));
        var a = accounts.byUuid(t.uuid()).orElseThrow(() -> new Http.ApiError(401, "Ask for a new link."));

        notLocked(a);
        String problem = Accounts.problem(a.name(), password);
        if (problem != null) {
            throw new Http.ApiError(400, problem);
        }

        Accounts.Code result = accounts.check(a, r.required("code", 16));
        if (result == Accounts.Code.WRONG) {
            wrong(a, r);
            throw new Http.ApiError(401, WRONG_CODE);
        }
        // Still the one that was promised, and from here it is used once and for all.
        if (accounts.use(token, "reset").isEmpty()) {
            throw new Http.ApiError(401, "That link has been used or is too old. Ask for a new one.");
        }

        // The order matters. The token is spent first, then the password is set, then all sessions
        // end, and only then does signIn make a new session that survives.
        accounts.setPassword(a.uuid(), password);
        // Whoever had the old password is signed out now.
        sessions.endAllNow(a.uuid());
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.password",
                null, "with a link by email");
        return signIn(r, a, false, "link by email", result == Accounts.Code.RECOVERY);
    }

    /** The address as it is known, for a link in an email: no trailing slash to double up. */
    private String publicUrl() {
        return core.config().string("web-panel.public-url", "https://staff.example.com").replaceAll("/+$", "");
    }

    /** The account of whoever this session belongs to. */
    private Accounts.Account mine(Http.Request r) throws SQLException {
        // Every own-account route acts on the signed-in person's uuid. No route here takes another
        // person's id except resetSomeone.
        return accounts.ensure(r.session.uuid(), r.session.name());
    }

    private Accounts.Account unfinished(Http.Request r) throws SQLException {
        Accounts.Account a = mine(r);
        // The setup routes are closed once the sign-in is complete. Later changes go through the
        // Account page, which asks for the current password.
        if (a.complete()) {
            throw new Http.ApiError(400,
                    "Your sign-in is set up already. Change it on the Account page.");
        }
        return a;
    }
    private Object setupPassword(Http.Request r) throws Exception {
        Accounts.Account a = unfinished(r);
        String password = r.required("password", 200);
        String problem = Accounts.problem(a.name(), password);
        if (problem != null) {
            throw new Http.ApiError(400, problem);
        }
        accounts.setPassword(a.uuid(), password);
        return null; // nothing to read
    }
    private Object setupTotp(Http.Request r) throws Exception {
        Accounts.Account a = unfinished(r);
        // The steps go in order: password, then authenticator, then confirm.
        if (!a.hasPassword()) {
            throw new Http.ApiError(400, "Choose a password first.");
        }
        String[] made = accounts.beginTotp(a);
        return Map.of("secret", made[0], "uri", made[1], "name", a.name());
    }
    private Object setupConfirm(Http.Request r) throws Exception {
        Accounts.Account a = unfinished(r);
        // This uses the same "totp-confirm:" bucket as totpConfirm, so setup and replacement share
        // 12 tries per 10 minutes.
        if (!http.allow("totp-confirm:" + a.uuid(), 12, java.util.concurrent.TimeUnit.MINUTES.toMillis(10))) {
            throw new Http.ApiError(429, "Too many tries. Wait a few minutes.");
        }
        List<String> recovery = accounts.confirmTotp(a.uuid(), r.required("code", 12));
        // A null list means the code was wrong and nothing was confirmed.
        if (recovery == null) {
            throw new Http.ApiError(400, "That code is not right. Type the six digits the app shows now; "
                    + "if it keeps failing, start this step again.");
        }

        // The setup session becomes a full one, and its cookie is sent again to match.
        if (!r.session.full()) {
            r.session = sessions.upgrade(r.session, r.flag("shared"));
            String token = r.cookie(COOKIE);
            if (token != null) {
                cookie(r, token, r.session);
            }
        }
        accounts.signedIn(a.uuid());
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.setup", null, r.ip);
        announce(a, r, "sign-in set up");

        // The recovery codes go back together with the new status.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("recovery", recovery);
        out.put("me", me.apply(r));
        return out;
    }

    // ---------------------------------------------------------------- own account

    /** Whether this person's session has a permission. */
    private boolean can(Http.Request r, String permission) {
        return sessions.has(r.session, permission);
    }

    /** The events worth offering to THIS person: the ones their rank could actually act on. */
    private List<Map<String, Object>> offered(Http.Request r) {
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        for (String[] e : EVENTS) {
            // The events on offer depend on the rank, so two people may see different lists.
            if (!can(r, e[2])) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", e[0]);
            m.put("label", e[1]);
            out.add(m);
        }
        return out;
    }

    /** Everything on the Account page in one answer, so the page is one fetch and not eight. */
    private Object account(Http.Request r) throws Exception {
        Accounts.Account a = mine(r);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", a.name());
        out.put("password_set_at", a.passwordSetAt());
        out.put("authenticator_since", a.totpConfirmedAt());
        out.put("recovery_left", accounts.recoveryCodesLeft(a.uuid()));
        out.put("email", a.email());
        out.put("email_verified", a.emailVerified());
        out.put("email_pending", a.emailPending());
        out.put("mail_ready", mailer.ready());
        // Email notifications: whether the rank allows them, what is chosen, and what is on offer.
        Map<String, Object> notify = new LinkedHashMap<>();
        // This is the permission notifyChoice requires before saving any choice.
        notify.put("allowed", can(r, "shottycore.notify.email"));
        notify.put("chosen", a.notifies());
        notify.put("options", offered(r));
        out.put("notify", notify);
        out.put("sessions", sessions.list(r.session));
        out.put("stay_days", core.config().integer("web-panel.session-days", 30));
        out.put("max_days", core.config().integer("web-panel.session-max-days", 90));
        out.put("shared_hours", core.config().integer("web-panel.session-hours", 12));
        return out;
    }

    /**
     * Changing the sign-in asks for the current password again; a wrong one counts toward the
     * lock like any other.
     */
    private Accounts.Account confirmed(Http.Request r) throws SQLException {
        Accounts.Account a = mine(r);
        // The lock is checked before the hash here too, so a locked name can't keep trying
        // passwords through the Account page.
        notLocked(a);
        if (!Accounts.verify(a.passwordHash(), r.required("current", 200))) {
            wrong(a, r);
            throw new Http.ApiError(403, "That is not your current password.");
        }
        return a;
    }

    /** Mail the person about a change to their sign-in, if they have a confirmed address. */
    private void told(Accounts.Account a, String subject, String heading, String what) {
        if (!a.emailVerified()) {
            // Nothing is sent to an unconfirmed address, so a pending address can't be used to
            // learn of changes.
            return; // nowhere to reach them; the audit log is the record
        }
        mailer.send(a.email(), new Mailer.Letter(subject, heading,
                java.util.List.of(what, "If that was not you: run /panel logout in game, then ask an "
                        + "admin to reset your sign-in."), null, null), true);
    }

    private Object changePassword(Http.Request r) throws Exception {
        Accounts.Account a = confirmed(r);
        String password = r.required("password", 200);
        String problem = Accounts.problem(a.name(), password);
        if (problem != null) {
            throw new Http.ApiError(400, problem);
        }
        // The new password is compared to the current one only after it passed the rule check.
        if (Accounts.verify(a.passwordHash(), password)) {
            throw new Http.ApiError(400, "That is the password you have now.");
        }
        accounts.setPassword(a.uuid(), password);
        // Only other sessions end. The browser making the change stays signed in, and the count
        // goes back in the answer.
        int others = sessions.endOthers(r.session);
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.password",
                null, "on the Account page");
        told(a, "Your " + core.staffName() + " password was changed", "Your password was changed",
                "The password of " + a.name() + " was changed on the Account page, from " + r.ip + ".");
        return Map.of("ok", true, "signed_out", others);
    }

    private Object totpStart(Http.Request r) throws Exception {
        Accounts.Account a = confirmed(r);
        String[] made = accounts.beginTotp(a);
        return Map.of("secret", made[0], "uri", made[1], "name", a.name());
    }

    private Object totpConfirm(Http.Request r) throws Exception {
        Accounts.Account a = mine(r);
        if (!http.allow("totp-confirm:" + a.uuid(), 12, java.util.concurrent.TimeUnit.MINUTES.toMillis(10))) {
            throw new Http.ApiError(429, "Too many tries. Wait a few minutes.");
        }
        List<String> recovery = accounts.confirmTotp(a.uuid(), r.required("code", 12));
        if (recovery == null) {
            throw new Http.ApiError(400, "That code is not right. Type the six digits the new app shows now; "
                    + "if it keeps failing, start again.");
        }
        // Nothing is changed until the new one has proved itself; confirming here is what did it.
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.authenticator", null, "replaced");
        told(a, "Your " + core.staffName() + " authenticator was replaced", "Your authenticator was replaced",
                "The authenticator of " + a.name() + " was replaced on the Account page, from " + r.ip
                + ". The old one and the old recovery codes no longer work.");
        // The new recovery codes are returned only once, in this answer.
        return Map.of("recovery", recovery);
    }

    private Object recovery(Http.Request r) throws Exception {
        Accounts.Account a = confirmed(r);
        // New codes are made only after the current password was given again.
        List<String> codes = accounts.newRecoveryCodes(a.uuid());
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.recovery", null, "new codes");
        return Map.of("recovery", codes);
    }

    private Object email(Http.Request r) throws Exception {
        Accounts.Account a = mine(r);
        // Mail setup and the address are checked before the rate limit, so a rejected request does
        // not spend one of the five mails an hour.
        if (!mailer.ready()) {
            throw new Http.ApiError(400,
                    "Email is not set up on this panel yet. An admin does that under Admin, Email.");
        }
        String address = Mailer.lower(r.required("email", 190));
        if (!Smtp.address(address)) {
            throw new Http.ApiError(400, "That does not look like an email address.");
        }
        // Every code is a mail sent by the panel, so asking for them is limited.
        if (!http.allow("email-code:" + a.uuid(), 5, java.util.concurrent.TimeUnit.HOURS.toMillis(1))) {
            throw new Http.ApiError(429, "Too many codes asked for. Try again in an hour.");
        }
        String code = accounts.startEmail(a.uuid(), address);
        mailer.send(address, new Mailer.Letter(
                code + " is your " + core.staffName() + " code", "Confirm this address",
                java.util.List.of("The code to confirm this address for " + a.name()
                        + " on the staff panel is:",
                        code.substring(0, 3) + " " + code.substring(3),
                        "It works for 30 minutes. If you did not ask for it, ignore this email."),
                null, null), true);
        return Map.of("ok", true, "pending", address);
    }

    private Object emailVerify(Http.Request r) throws Exception {
        Accounts.Account a = mine(r);
        // This limit is separate from the mail limit. A person can ask for few codes and still
        // only guess 10 times per 30 minutes.
        if (!http.allow("email-verify:" + a.uuid(), 10, java.util.concurrent.TimeUnit.MINUTES.toMillis(30))) {
            throw new Http.ApiError(429, "Too many tries. Ask for a new code later.");
        }
        if (!accounts.confirmEmail(a.uuid(), r.required("code", 12))) {
            throw new Http.ApiError(400, "That code is not right, or it is more than 30 minutes old.");
        }
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.email", null, "confirmed");
        return null;
    }

    private Object emailRemove(Http.Request r) throws Exception {
        Accounts.Account a = mine(r);
        accounts.removeEmail(a.uuid());
        core.audit().record(a.uuid().toString(), a.name(), AuditLog.Source.PANEL, "panel.email", null, "removed");
        return null;
    }

    private Object notifyChoice(Http.Request r) throws Exception {
        Accounts.Account a = mine(r);
        // Notifications by email need their own permission.
        if (!can(r, "shottycore.notify.email")) {
            throw new Http.ApiError(403, "Your rank cannot get notifications by email.");
        }
        if (!a.emailVerified()) {
            throw new Http.ApiError(400, "Add and confirm an email address first.");
        }
        // Only known events this rank can act on are kept; anything else sent is dropped.
        java.util.Set<String> chosen = new java.util.LinkedHashSet<>();
        // A missing or non-array "events" keeps nothing, so every choice is cleared.
        JsonElement events = r.body().get("events");
        if (events != null && events.isJsonArray()) {
            for (JsonElement e : events.getAsJsonArray()) {
                // An element that is not a primitive becomes an empty key, which matches no event.
                String key = e.isJsonPrimitive() ? e.getAsString() : "";
                for (String[] known : EVENTS) {
                    // An event is kept only if it is known and this rank could act on it. Sending
                    // a key again adds nothing, because the set keeps the first one.
                    if (known[0].equals(key) && can(r, known[2])) {
                        chosen.add(key);
                    }
                }
            }
        }
        accounts.setNotify(a.uuid(), chosen);
        return Map.of("chosen", chosen);
    }

    // ---------------------------------------------------------------- sessions

    private Object endOthers(Http.Request r) throws Exception {
        return Map.of("signed_out", sessions.endOthers(r.session));
    }

    private Object endOne(Http.Request r) throws Exception {
        String id = r.param("id");
        // Removing this browser goes through Sign out, not here.
        if (id.equals(r.session.id())) {
            throw new Http.ApiError(400, "That is this browser. Use Sign out for it.");
        }
        // Ending a session is scoped to the caller's own uuid, so an id from someone else's list
        // is not found and gets 404.
        if (!sessions.endOne(r.session.uuid(), id)) {
            throw new Http.ApiError(404, "That browser is signed out already.");
        }
        return null;
    }

    // --------------------------------------------------- mail (admin)

    /**
     * The password never leaves the panel: it is only ever set, cleared, or left as it is.
     * A blank box would wipe a working password by accident, so emptiness means "unchanged"
     * and clearing it takes a tick.
     */
    private Object mailSettings(Http.Request r) {
        Mailer.Settings s = mailer.settings();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("enabled", s.enabled());
        out.put("host", s.host());
        out.put("port", s.port());
        out.put("security", s.security());
        out.put("username", s.username());
        // Only whether a password is set is sent back. The password itself is never in the answer.
        out.put("has_password", !s.password().isEmpty());
        out.put("from", s.from());
        out.put("from_name", s.fromName());
        out.put("daily_limit", s.dailyLimit());
        out.put("ready", s.ready());
        out.put("status", mailer.status());
        return out;
    }

    private Object saveMailSettings(Http.Request r) throws Exception {
        boolean enabled = r.flag("enabled");
        String host = r.text("host");
        String security = r.text("security").toLowerCase(Locale.ROOT);
        String username = r.text("username");
        String from = Mailer.lower(r.text("from"));
        // Line breaks, quotes and angle brackets become spaces, so the name stays on one header
        // line and can't close a quoted name or open an address.
        String fromName = r.text("from_name").replaceAll("[\\r\\n\"<>]", " ").strip();
        // Text that isn't a number comes back as -1, which the range checks below reject. Blank
        // uses the default: port 465, limit 90.
        int port = number(r, "port", 465);
        int limit = number(r, "daily_limit", 90);

        // Every field is checked before anything is saved.
        if (!host.matches("[A-Za-z0-9.-]{1,190}")) {
            throw new Http.ApiError(400, "The server is a host name like smtp.resend.com.");
        }
        if (port < 1 || port > 65_535) {
            throw new Http.ApiError(400, "The port is a number from 1 to 65535.");
        }
        if (!java.util.List.of("tls", "starttls", "none").contains(security)) {
            throw new Http.ApiError(400, "Pick how the connection is encrypted.");
        }
        if (username.length() > 190) {
            throw new Http.ApiError(400, "The user name is too long.");
        }
        if (!from.isEmpty() && !Smtp.address(from)) {
            throw new Http.ApiError(400, "The sender is an email address, like staff@mail.example.com.");
        }
        if (enabled && from.isEmpty()) {
            throw new Http.ApiError(400, "Say which address the mail comes from.");
        }
        if (fromName.length() > 60) {
            throw new Http.ApiError(400, "The sender's name is too long.");
        }
        if (limit < 1 || limit > 100_000) {
            throw new Http.ApiError(400, "The daily limit is a number, 1 or more.");
        }

        // An empty box leaves the password alone; the clear flag removes it.
        String password = r.flag("clear_password") ? "" : r.text("password").isEmpty() ? null : r.text("password");
        if (password != null && password.length() > 500) {
            throw new Http.ApiError(400, "That password is too long.");
        }

        mailer.save(enabled, host, port, security, username, password, from,
                fromName.isEmpty() ? core.staffName() : fromName, limit);
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "email.settings", host + ":" + port, (enabled ? "on" : "off") + ", from " + (from.isEmpty() ? "-" : from)
                        + (password != null ? ", password " + (password.isEmpty() ? "removed" : "changed") : ""));
        return mailSettings(r);
    }

    /** A typed number, or the default when the box was left blank; garbage is a clear error, not a default. */
    private static int number(Http.Request r, String field, int def) {
        try {
            return r.text(field).isEmpty() ? def : Integer.parseInt(r.text(field));
        } catch (NumberFormatException e) {
            // -1 is outside every range checked in saveMailSettings, so text that isn't a number
            // is refused rather than saved.
            return -1;
        }
    }

    /**
     * Sends ONE letter to show the server and the sender work. Tried against what is SAVED, not
     * against a half-typed server.
     */
    private Object mailTest(Http.Request r) throws Exception {
        if (!http.allow("mail-test:" + r.session.uuid(), 6, java.util.concurrent.TimeUnit.MINUTES.toMillis(5))) {
            throw new Http.ApiError(429, "Too many tests. Wait a few minutes.");
        }
        Mailer.Settings s = mailer.settings();
        // Tests go against the saved settings. This refuses when there is nothing usable to send
        // from.
        if (s.host().isBlank() || !Smtp.address(s.from())) {
            throw new Http.ApiError(400, "Save a server and a sender address first.");
        }
        // With no address: their own confirmed one. Otherwise the one they wrote.
        String to = Mailer.lower(r.text("to"));
        if (to.isEmpty()) {
            // With no address typed, only the caller's own confirmed address is used, or the field
            // stays empty when there is none.
            to = accounts.byUuid(r.session.uuid()).filter(Accounts.Account::emailVerified)
                    .map(Accounts.Account::email).orElse("");
        }
        if (!Smtp.address(to)) {
            throw new Http.ApiError(400, "Say which address to send the test to.");
        }
        try {
            mailer.deliver(s, to, new Mailer.Letter("Test from " + core.staffName(), "Mail from the staff panel works",
                    java.util.List.of("This is the test " + r.session.name()
                            + " asked for on the Email page. Nothing else needs doing."),
                    "Open the panel", publicUrl()));
        } catch (java.io.IOException e) {
            // The reason is shown; only admins reach this page.
            throw new Http.ApiError(400, "It did not go out: " + (e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage()));
        }
        return Map.of("ok", true, "to", to);
    }

    /**
     * Takes away the password, authenticator and recovery codes and ends every session, so the
     * next sign-in is the first one. The audit log is left untouched.
     */
    private Object resetSomeone(Http.Request r) throws Exception {
        UUID uuid;
        try {
            // A malformed id is a 400, not a server error.
            uuid = UUID.fromString(r.param("uuid"));
        } catch (IllegalArgumentException e) {
            throw new Http.ApiError(400, "Bad id");
        }
        Accounts.Account a = accounts.byUuid(uuid)
                .orElseThrow(() -> new Http.ApiError(404, "That staff member has no sign-in to reset."));
        // The reset is audited under the person who did it, with the reset name as the target.
        clear(a, r.session.name());
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "panel.reset", a.name(), null);
        return null;
    }

    /** Resets a sign-in, signs every browser out, and tells the person in game and by email. */
    void clear(Accounts.Account a, String by) throws SQLException {
        // The sign-in is wiped before sessions end. Any request after that finds no password or
        // authenticator to fall back on.
        accounts.reset(a.uuid());
        sessions.endAllNow(a.uuid());
        core.proxy().getPlayer(a.uuid()).ifPresent(pl -> pl.sendMessage(
                core.lang().get("panel.was-reset", StaffCommand.p("staff", by))));
        // The mail goes only to an address that was confirmed before the reset.
        if (a.emailVerified()) {
            mailer.send(a.email(), new Mailer.Letter(
                    "Your " + core.staffName() + " sign-in was reset", "Your sign-in was reset",
                    java.util.List.of(by + " reset the staff panel sign-in of " + a.name() + ": its "
                            + "password, authenticator and recovery codes are gone, and every browser "
                            + "is signed out.",
                            "To set it up again, run /panel login in game and open the link."),
                    null, null), true);
        }
    }

}
