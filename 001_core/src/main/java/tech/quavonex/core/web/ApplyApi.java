/*
 * Serves the staff application flow over HTTP and in game: a public form anyone can read, a
 * one-use link made by /apply, the submission that stores an application, and panel endpoints
 * where staff list, read, decide, annotate, delete and reshape applications. The form lives in the
 * volatile field saved when the panel has stored one, and otherwise in config.yml; roles(),
 * questions() and the settings getters read whichever applies on every call. Eligibility, meaning
 * no open application and no recent decline, is checked by blocked() both when a link is made and
 * again before a submission uses the link up. Status changes can email the applicant through
 * letter() and leave a note recording what was sent.
 */
package tech.quavonex.core.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.proxy.Player;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.audit.AuditLog;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Database;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.util.Times;

/**
 * {@code /apply} and the reviewing of what it sends back: the public application form, the
 * panel pages where staff read and decide applications, and the emails sent to applicants.
 */
final class ApplyApi {

    /** The permission needed to read and decide applications. */
    static final String PERMISSION = "shottycore.applications";

    /** The permission needed to change the form. */
    static final String FORM_PERMISSION = "shottycore.applications.form";

    /** The panel_settings key the panel's copy of the form is saved under. */
    private static final String FORM_KEY = "applications.form";

    /** What a question id may look like. */
    private static final Pattern QUESTION_ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

    /** The kind of token an /apply link carries. */
    static final String TOKEN_KIND = "apply";

    /**
     * Rows per page in the list endpoint; the offset is (page - 1) * PAGE.
     */
    private static final int PAGE = 25;

    /** The longest note or message from staff. */
    private static final int NOTE_MAX = 2000;

    /** Everything one application may contain, altogether. */
    private static final int TOTAL_MAX = 12000;

    /** The longest note under a question. */
    private static final int HELP_MAX = 300;

    /**
     * Enforced only when the panel saves a form; questions() does not cap a config.yml list.
     */
    private static final int MAX_QUESTIONS = 25;

    /** The statuses an application can have. */
    private static final List<String> STATUSES = List.of("NEW", "REVIEWING", "ACCEPTED", "DECLINED");

    /**
     * Collaborators passed in once by the constructor and never reassigned.
     */
    private final QuavonexCore core;
    private final Http http;
    private final PublicApi publicApi;
    private final Accounts accounts;
    private final Mailer mailer;
    private final Sessions sessions;

    /** What the panel last saved, or {@code null} when config.yml's copy is what people see. */
    private volatile JsonObject saved;

    /** Problems already logged, so a broken form is reported once rather than on every request. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Only stores its collaborators; register() must be called for any endpoint to exist, and
     * load() to pick up a panel-saved form.
     */
    ApplyApi(QuavonexCore core, Http http, PublicApi publicApi, Accounts accounts, Mailer mailer, Sessions sessions) {
        this.core = core;
        this.http = http;
        this.publicApi = publicApi;
        this.accounts = accounts;
        this.mailer = mailer;
        this.sessions = sessions;
    }

    /**
     * Endpoints added with http.open carry no permission, so anyone can use them; those added with
     * http.route require PERMISSION, and the form routes also check needForm inside the handler.
     */
    void register() {
        // The public form goes through publicApi.serve under the key "apply"; saveForm and
        // resetForm call publicApi.forget with the same key after changing the form.
        http.open("GET", "/api/public/apply", r -> publicApi.serve(r, "apply", this::form));
        // Lets the web page test a link before showing the form; it never uses the link up.
        http.open("POST", "/api/public/apply/check", this::check);
        http.open("POST", "/api/public/apply", this::submit);

        // Form editing needs PERMISSION here and FORM_PERMISSION or admin inside each handler.
        http.route("GET", "/api/applications/form", PERMISSION, this::formSettings);
        http.route("POST", "/api/applications/form", PERMISSION, this::saveForm);
        http.route("DELETE", "/api/applications/form", PERMISSION, this::resetForm);

        http.route("GET", "/api/applications", PERMISSION, this::list);
        http.route("GET", "/api/applications/{id}", PERMISSION, this::one);
        http.route("POST", "/api/applications/{id}/status", PERMISSION, this::status);
        http.route("POST", "/api/applications/{id}/note", PERMISSION, this::note);
        http.route("DELETE", "/api/applications/{id}", PERMISSION, this::delete);
    }

    /** One question as it is asked after {@code /apply}. */
    record Question(String id, String question, String kind, boolean required, int max,
                    List<String> options, String help, JsonElement visibleIf) {
        /**
         * Only "long" keeps line breaks in answer(); every other text kind is collapsed to one
         * line.
         */
        boolean longAnswer() {
            return kind.equals("long");
        }
    }

    // --- The form -------------------------------------------------------

    /** Reads the form saved on the panel, if there is one. */
    void load() {
        // Without a database there is nothing to read, so saved stays null and config.yml's form
        // is used.
        Database d = core.database();
        if (d == null) {
            return;
        }
        // Runs off the calling thread; saved is set from the completion callback, so the panel's
        // form may appear a moment after startup.
        d.async(c -> Sql.one(c, "SELECT value FROM panel_settings WHERE name = ?", rs -> rs.getString(1), FORM_KEY))
                .whenComplete((v, err) -> {
                    // On a read error saved is left as it was instead of being cleared.
                    if (err != null) {
                        core.logger().warn("Could not read the application form: {}", err.toString());
                        return;
                    }
                    try {
                        // No row yields an empty Optional, so saved becomes null; a row that
                        // parses but is not a JSON object throws and is caught below, again
                        // leaving saved unchanged.
                        saved = v.map(s -> JsonParser.parseString(s).getAsJsonObject()).orElse(null);
                    } catch (RuntimeException e) {
                        core.logger().warn(
                                "The application form saved on the panel could not be read, so config.yml's is used: {}", e.toString());
                    }
                });
    }

    /** The roles one can apply for, the panel's copy first. */
    List<String> roles() {
        // Copied once so a concurrent save or reset cannot swap the object halfway through this
        // method.
        JsonObject s = saved;
        // A panel copy with a roles array wins even when that array is empty, which closes
        // applications whatever config.yml lists.
        if (s != null && s.has("roles") && s.get("roles").isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement e : s.getAsJsonArray("roles")) {
                if (e.isJsonPrimitive() && !e.getAsString().isBlank()) {
                    out.add(e.getAsString().strip());
                }
            }
            return out;
        }
        // Blank entries are dropped after stripping, so a config list of only blanks also means
        // applications are closed.
        return core.config().stringList("applications.roles").stream()
                .map(String::strip).filter(role -> !role.isEmpty()).toList();
    }

    /** Are applications open at all? */
    boolean open() {
        // Applications count as open exactly when at least one role is listed; there is no
        // separate switch.
        return !roles().isEmpty();
    }

    /**
     * The questions, the panel's copy first and config.yml's otherwise.
     *
     * <p>A question with a problem is warned about once on the console, then either asked in a
     * form that works or left out.</p>
     */
    List<Question> questions() {
        // Raw question objects are gathered from one source only: the panel's questions array if
        // present, else config.yml's list.
        List<JsonObject> raw = new ArrayList<>();
        JsonObject s = saved;
        // As with roles, a panel copy holding a questions array, even an empty one, hides the
        // config.yml questions.
        if (s != null && s.has("questions") && s.get("questions").isJsonArray()) {
            for (JsonElement e : s.getAsJsonArray("questions")) {
                if (e.isJsonObject()) {
                    raw.add(e.getAsJsonObject());
                }
            }
        } else if (core.config().get("applications.questions") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    // config.yml spells it `visible-if`.
                    JsonElement tree = Http.GSON.toJsonTree(m);
                    // Maps are converted by Gson; entries that are not maps are skipped by the
                    // instanceof test above.
                    if (!tree.isJsonObject()) {
                        continue; // a scalar on its own is not a question
                    }
                    JsonObject q = tree.getAsJsonObject();
                    // Renaming the key lets both sources be read below with the single name
                    // visible_if.
                    if (q.has("visible-if")) {
                        q.add("visible_if", q.remove("visible-if"));
                    }
                    raw.add(q);
                }
            }
        }

        // Problems are not thrown here as in saveForm; each bad question is warned about once and
        // either degraded or dropped, so a broken config never takes the form down.
        List<Question> out = new ArrayList<>();
        // A condition may only refer to the role or to a question above it.
        Map<String, FormRules.Target> above = new java.util.LinkedHashMap<>();
        // The applicant's role is always a valid condition target, as a choice among the current
        // roles, and it reserves the id "role".
        above.put("role", new FormRules.Target("choice", roles(), "Role"));

        // Questions are visited in order and each is added to above only after its own condition
        // is checked, so a condition can only look upward.
        for (JsonObject q : raw) {
            String id = str(q, "id");
            String text = str(q, "question");
            // Blank id or blank text silently skips the entry, with no warning.
            if (id.isEmpty() || text.isEmpty()) {
                continue; // a blank line in a list
            }
            // A repeated id, or one equal to "role", drops the later question and keeps the first.
            if (above.containsKey(id)) {
                warnOnce(text, "Its id \"" + id + "\" is used already, so it is left out.");
                continue;
            }

            // The kind is normalised by FormRules.kind before anything depends on it.
            String kind = FormRules.kind(str(q, "kind"));
            List<String> options = List.of();
            try {
                // When the options for the kind are rejected, the question falls back to a short
                // text question with no options.
                options = FormRules.options(q.get("options"), kind);
            } catch (IllegalArgumentException e) {
                warnOnce(text, e.getMessage() + " It is asked as a one-line question instead.");
                kind = "short";
            }

            // Stays 0 for non-text kinds, which have no length limit.
            int max = 0;
            if (FormRules.text(kind)) {
                // Default limit: 1500 characters for long answers, 100 for every other text kind.
                int fallback = kind.equals("long") ? 1500 : 100;
                try {
                    max = q.has("max") && q.get("max").isJsonPrimitive() ? q.get("max").getAsInt() : fallback;
                } catch (NumberFormatException e) {
                    max = fallback;
                }
                // Clamped to 1..4000, so a configured max of 0 becomes 1 and 10000 becomes 4000.
                max = Math.max(1, Math.min(4000, max));
            }

            JsonElement visible = null;
            try {
                // A condition that FormRules.clean rejects leaves visible null, so the question is
                // shown to everyone.
                visible = FormRules.clean(q.get("visible_if"), id, above);
            } catch (IllegalArgumentException e) {
                warnOnce(text, e.getMessage() + " It is asked of everyone instead.");
            }

            String help = str(q, "help");
            // Over-long help is cut to HELP_MAX characters here, whereas saveForm refuses it.
            if (help.length() > HELP_MAX) {
                help = help.substring(0, HELP_MAX);
            }

            // Required only when the value is a JSON primitive that reads as true; a missing or
            // non-primitive value means optional.
            boolean required = q.has("required") && q.get("required").isJsonPrimitive()
                    && q.get("required").getAsBoolean();
            // Added to above after being accepted, so questions below may refer to this one by id.
            out.add(new Question(id, text, kind, required, max, options, help, visible));
            above.put(id, new FormRules.Target(kind, options, text));
        }
        return out;
    }

    /**
     * Missing keys, nulls, arrays and objects all read as an empty string; primitives are
     * stripped.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString().strip() : "";
    }

    /** Logs a problem with the form, once. */
    private void warnOnce(String question, String problem) {
        // The NUL separator keeps different question/problem pairs from joining into the same key;
        // Set.add returns false for a pair already seen, so each is logged once per run.
        if (warned.add(question + "\0" + problem)) {
            core.logger().warn("Application form, \"{}\": {}", question, problem);
        }
    }

    /** {@code required}, {@code optional} or {@code off}. */
    String emailMode() {
        // The panel value wins when present, otherwise config.yml with "required" as its default.
        JsonObject s = saved;
        String m = (s != null && s.has("email") ? s.get("email").getAsString()
                : core.config().string("applications.email", "required")).strip().toLowerCase(Locale.ROOT);
        // Any unrecognised value, including a misspelling, falls back to the strictest mode,
        // required.
        return m.equals("optional") || m.equals("off") ? m : "required";
    }

    /**
     * Negative values are raised to 0, which means no waiting after a decline; default 14 days.
     */
    private int cooldownDays() {
        JsonObject s = saved;
        return Math.max(0, s != null && s.has("cooldown_days")
                ? s.get("cooldown_days").getAsInt()
                : core.config().integer("applications.cooldown-days", 14));
    }

    private long cooldownMillis() {
        // 14 days is 14 * 86,400,000 = 1,209,600,000 ms.
        return TimeUnit.DAYS.toMillis(cooldownDays());
    }

    private long linkHours() {
        JsonObject s = saved;
        // At least one hour, default 24.
        return Math.max(1, s != null && s.has("link_hours")
                ? s.get("link_hours").getAsInt()
                : core.config().integer("applications.link-hours", 24));
    }

    /** Served at {@code /api/public/apply}: what is on the form, and nothing about who is applying. */
    private Map<String, Object> form() {
        // LinkedHashMap keeps the keys in insertion order for the JSON sent out.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("open", open());
        out.put("roles", roles());
        List<Map<String, Object>> qs = new ArrayList<>();
        for (Question q : questions()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", q.id());
            entry.put("question", q.question());
            entry.put("kind", q.kind());
            entry.put("required", q.required());
            // Only text questions have a length limit.
            if (FormRules.text(q.kind())) {
                entry.put("max", q.max());
            }
            // Keys with nothing to say are omitted rather than sent empty or null.
            if (!q.options().isEmpty()) {
                entry.put("options", q.options());
            }
            if (!q.help().isEmpty()) {
                entry.put("help", q.help());
            }
            if (q.visibleIf() != null) {
                entry.put("visible_if", q.visibleIf());
            }
            qs.add(entry);
        }
        out.put("questions", qs);
        // Lets the page decide whether to show, require or hide the email field.
        out.put("email", emailMode());
        return out;
    }

    // --- Eligibility ----------------------------------------------------

    /**
     * Why a player cannot apply right now, as a message he can be told, or empty when he can.
     *
     * <p>Checked both when a link is made and when the form is sent.</p>
     */
    private Optional<String> blocked(Connection c, UUID uuid) throws SQLException {
        // Closed applications take priority over every other reason.
        if (!open()) {
            return Optional.of(core.lang().raw("apply.closed"));
        }

        // One application at a time.
        Optional<String[]> waiting = Sql.one(c, "SELECT role, status FROM staff_applications"
                        + " WHERE uuid = ? AND status IN ('NEW', 'REVIEWING') ORDER BY id DESC LIMIT 1",
                rs -> new String[]{rs.getString(1), rs.getString(2)}, uuid.toString());
        // Any NEW or REVIEWING application blocks a new one; the newest such row supplies the role
        // named in the message.
        if (waiting.isPresent()) {
            return Optional.of(core.lang().raw("apply.waiting")
                    // A role is typed by staff, so its tags are escaped.
                    .replace("<role>", escape(waiting.get()[0])));
        }

        // After a no, the cooldown has to pass first.
        Optional<Long> declined = Sql.one(c, "SELECT decided_at FROM staff_applications"
                        + " WHERE uuid = ? AND status = 'DECLINED' AND decided_at > ?"
                        + " ORDER BY decided_at DESC LIMIT 1",
                rs -> rs.getLong(1), uuid.toString(), System.currentTimeMillis() - cooldownMillis());
        // Only a decline whose decided_at is newer than now minus the cooldown blocks; with a
        // cooldown of 0 the bound is now, so no past decline matches.
        if (declined.isPresent()) {
            // The day shown is the decline time plus the cooldown, in Times.zoneId(), formatted
            // like "5 June" in English month names.
            String day = DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH).withZone(Times.zoneId())
                    .format(Instant.ofEpochMilli(declined.get() + cooldownMillis()));
            return Optional.of(core.lang().raw("apply.cooldown").replace("<date>", day));
        }

        // Empty means the player may apply.
        return Optional.empty();
    }

    /** Escapes MiniMessage tags in text that is spliced into a message. */
    private static String escape(String text) {
        // Only the opening bracket is escaped, which is enough to keep MiniMessage from reading a
        // tag.
        return text.replace("<", "\\<");
    }

    /** Answers {@code /apply}: a link to the form, or the reason there is none. */
    void offer(Player pl) {
        // Trailing slashes are stripped so the link below never gets a double slash.
        String site = core.config().string("public-api.site-url", "").strip().replaceAll("/+$", "");
        Database db = core.database();
        // Without a database or a site URL no link can be made, so the player is told applications
        // are closed.
        if (db == null || site.isEmpty()) {
            pl.sendMessage(core.lang().get("apply.closed"));
            return;
        }

        // Read on the calling thread so the message shows the same hours the token was made with.
        long hours = linkHours();
        // The eligibility check and the token creation run in one async task on one connection;
        // its result is either a token or a reason message.
        db.async(c -> {
            Optional<String> why = blocked(c, pl.getUniqueId());
            if (why.isPresent()) {
                return why.get();
            }
            return accounts.newToken(pl.getUniqueId(), pl.getUsername(), TOKEN_KIND,
                    TimeUnit.HOURS.toMillis(hours));
        }).whenComplete((res, err) -> {
            // The player may have left while the task ran; nothing is sent then.
            if (!pl.isActive()) {
                return;
            }
            // A database failure is logged and the player gets a generic failure message.
            if (err != null) {
                core.logger().warn("Could not make an application link for {}: {}", pl.getUsername(), err.toString());
                pl.sendMessage(core.lang().get("apply.failed"));
                return;
            }
            // A token looks like this; anything else is the reason there is no link.
            if (res.matches("[A-Za-z0-9_-]{30,100}")) {
                pl.sendMessage(core.lang().get("apply.link",
                        StaffCommand.p("link", site + "/apply#" + res),
                        StaffCommand.p("hours", hours)));
            } else {
                // The reason is a raw MiniMessage line from blocked(), rendered here into a
                // component.
                pl.sendMessage(core.lang().render(res));
            }
        });
    }

    // --- Applying -------------------------------------------------------

    /** Limits how often one address may try, per hour. */
    private void limit(Http.Request r, String what, int perHour) {
        // Keyed by the kind of request and the client IP, so checks and sends have separate
        // budgets per address.
        if (!http.allow("apply-" + what + ":" + r.ip, perHour, TimeUnit.HOURS.toMillis(1))) {
            throw new Http.ApiError(429, "Too many tries. Wait a while and try again.");
        }
    }

    /** The link the request carries, used up when {@code useUp} is set. */
    private Accounts.Token token(Http.Request r, boolean useUp) throws SQLException {
        String token = r.text("token");
        // peek leaves the token usable; use consumes it, so only the final step of submit passes
        // true.
        Optional<Accounts.Token> t = useUp
                ? accounts.use(token, TOKEN_KIND)
                : accounts.peek(token, TOKEN_KIND);
        // An unknown, used or expired token all give the same 404.
        return t.orElseThrow(() -> new Http.ApiError(404,
                "This link has been used or is too old. Type /apply in game for a new one."));
    }

    /** Does this link still work? Tells whose it is without using it up. */
    private Object check(Http.Request r) throws SQLException {
        // Sixty checks per address per hour.
        limit(r, "check", 60);
        // Throws the 404 from token() when the link is not valid.
        Accounts.Token found = token(r, false);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", found.name());
        return out;
    }

    /** The form, sent. */
    private Object submit(Http.Request r) throws Exception {
        // Twenty sends per address per hour, counted even when the submission is then refused.
        limit(r, "send", 20);

        // Re-checked at send time because the form may have been closed after the page loaded.
        if (!open()) {
            throw new Http.ApiError(409, "Staff applications are closed right now.");
        }

        String role = r.required("role", 40);
        // Role must match a current role exactly; unlike options, no normalisation is applied.
        if (!roles().contains(role)) {
            throw new Http.ApiError(400, "Pick one of the roles on the form.");
        }

        // Refused unless the request sets the agree flag.
        if (!r.flag("agree")) {
            throw new Http.ApiError(400, "Tick the box to say you have read the rules.");
        }

        JsonElement given = r.body().get("answers");
        // Missing or malformed answers become an empty object, so required questions then fail
        // with their own message.
        JsonObject answers = given != null && given.isJsonObject() ? given.getAsJsonObject() : new JsonObject();

        // Conditions are judged against the answers as read here.
        JsonArray kept = new JsonArray();
        // Total of the shown texts of every kept answer.
        int total = 0;
        // Seeded with the role so conditions on "role" work for the first question.
        Map<String, Object> answersSoFar = new HashMap<>();
        answersSoFar.put("role", role);
        for (Question q : questions()) {
            // A question this applicant was not shown is skipped.
            if (!FormRules.shows(q.visibleIf(), answersSoFar)) {
                continue;
            }
            // answer() may throw a 400 for a wrongly shaped or out-of-range answer before the
            // required check is reached.
            Answer result = answer(q, answers.get(q.id()));
            // An empty answer is allowed for an optional question and is still stored, as an empty
            // string.
            if (FormRules.blank(result.value()) && q.required()) {
                throw new Http.ApiError(400, "Answer \"" + q.question() + "\"");
            }
            // Recorded so that later questions whose conditions refer to this one can be judged.
            answersSoFar.put(q.id(), result.value());
            // Example: answers of 5000, 5000 and 2500 characters total 12500, which is over
            // TOTAL_MAX and is refused after the loop.
            total += result.shown().length();

            JsonObject entry = new JsonObject();
            entry.addProperty("question", q.question());
            entry.addProperty("answer", result.shown());
            kept.add(entry);
        }

        // Checked after every question, so a per-question error is reported first.
        if (total > TOTAL_MAX) {
            throw new Http.ApiError(400, "That is too long altogether.");
        }

        // In off mode any address sent by the page is ignored.
        String email = emailMode().equals("off") ? "" : r.text("email");
        // In optional mode an empty address is fine; in required mode it is refused.
        if (email.isEmpty() && emailMode().equals("required")) {
            throw new Http.ApiError(400, "Give an email address, so staff can tell you how your application goes.");
        }
        // An address that is given is always validated, even in optional mode.
        if (!email.isEmpty() && !Smtp.address(email)) {
            throw new Http.ApiError(400, "That email address does not look right.");
        }

        // Checked before the link is used up, so a refused application leaves it usable.
        Accounts.Token peek = token(r, false);
        // blocked() runs again here because the player may have applied through another link since
        // this one was made.
        Optional<String> why = db(c -> blocked(c, peek.uuid()));
        if (why.isPresent()) {
            // The reason is a MiniMessage line meant for chat, so it is flattened to plain text
            // for the web page.
            throw new Http.ApiError(409, plainText(why.get()));
        }
        // From here on the token is spent, so a failure in the insert below leaves the applicant
        // needing a new link.
        Accounts.Token who = token(r, true);

        long now = System.currentTimeMillis();
        // An empty address is stored as NULL, which status() treats as no email.
        String address = email.isEmpty() ? null : email;
        // Name and uuid come from the token, not the request, so the applicant cannot name someone
        // else; created_at and updated_at start equal.
        long id = db(c -> Sql.insert(c, "INSERT INTO staff_applications"
                        + " (uuid, name, role, email, answers, status, created_at, updated_at)"
                        + " VALUES (?, ?, ?, ?, ?, 'NEW', ?, ?)",
                who.uuid().toString(), who.name(), role, address, kept.toString(), now, now));

        // Lets other parts of the program react to the new application.
        core.bus().publish("application.new", "id", id, "player", who.name(), "role", role);

        // The confirmation is sent only when an address was given.
        if (address != null) {
            mailer.send(address, letter("NEW", who.name(), role, null, null), false);
        }

        // Returns the applicant's name so the page can thank them by name.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("name", who.name());
        return out;
    }

    /** One question's answer: the value conditions are judged on, and the text that is kept. */
    private record Answer(Object value, String shown) {}

    /** Reads a question's answer, or turns it away. */
    private static Answer answer(Question q, JsonElement element) {
        // Shared text for every shape error below.
        String bad = "The answer to \"" + q.question() + "\" is not in the right shape.";

        // Multi answers must be a JSON array of primitives; null or absent means nothing picked.
        if (q.kind().equals("multi")) {
            List<String> picked = new ArrayList<>();
            if (element != null && !element.isJsonNull()) {
                if (!element.isJsonArray()) {
                    throw new Http.ApiError(400, bad);
                }
                for (JsonElement e : element.getAsJsonArray()) {
                    if (!e.isJsonPrimitive()) {
                        throw new Http.ApiError(400, bad);
                    }
                    // Each entry must match an option; one bad entry rejects the whole answer.
                    String one = pick(q.options(), e.getAsString());
                    if (one == null) {
                        throw new Http.ApiError(400, "Pick from the answers given for \"" + q.question() + "\".");
                    }
                    // Each option counts once.
                    if (!picked.contains(one)) {
                        picked.add(one);
                    }
                }
            }
            // An empty pick is stored as null so conditions and the required check see it as
            // unanswered; shown is a comma-separated list, e.g. "Build, Moderate".
            return new Answer(picked.isEmpty() ? null : picked, String.join(", ", picked));
        }

        // Every other kind accepts only a primitive, null, or nothing.
        if (element != null && !element.isJsonNull() && !element.isJsonPrimitive()) {
            throw new Http.ApiError(400, bad);
        }
        // Windows line endings are normalised before stripping, so long answers hold only \n.
        String text = element == null || element.isJsonNull()
                ? "" : element.getAsString().replace("\r\n", "\n").strip();

        switch (q.kind()) {
            // Given text is matched to an option and stored as the option is written.
            case "choice" -> {
                if (text.isEmpty()) {
                    return new Answer(null, "");
                }
                String one = pick(q.options(), text);
                if (one == null) {
                    throw new Http.ApiError(400, "Pick one of the answers given for \"" + q.question() + "\".");
                }
                return new Answer(one, one);
            }
            // Accepts yes, true, no or false in any case; the value is lower case and the shown
            // text capitalised.
            case "yesno" -> {
                String lower = text.toLowerCase(Locale.ROOT);
                if (lower.isEmpty()) {
                    return new Answer(null, "");
                }
                if (lower.equals("yes") || lower.equals("true")) {
                    return new Answer("yes", "Yes");
                }
                if (lower.equals("no") || lower.equals("false")) {
                    return new Answer("no", "No");
                }
                throw new Http.ApiError(400, "Answer yes or no to \"" + q.question() + "\".");
            }
            default -> {
                // A long answer keeps its line breaks. Anything else is one line.
                if (!q.longAnswer()) {
                    // Runs of any whitespace, newlines included, become one space before the
                    // length check.
                    text = text.replaceAll("\\s+", " ");
                }
                // The limit applies after stripping and collapsing, so trailing spaces do not
                // count against it.
                if (text.length() > q.max()) {
                    throw new Http.ApiError(400, "The answer to \"" + q.question()
                            + "\" is longer than " + q.max() + " characters.");
                }
                // Empty text gives a null value but an empty shown string.
                return new Answer(text.isEmpty() ? null : text, text);
            }
        }
    }

    /** The one of {@code options} that {@code given} names, as the option is written, or {@code null}. */
    private static String pick(List<String> options, String given) {
        // Both sides go through FormRules.norm; the first option in list order that matches wins.
        for (String o : options) {
            if (FormRules.norm(o).equals(FormRules.norm(given))) {
                return o;
            }
        }
        return null;
    }

    /** A MiniMessage line as plain text, for an error sent to the web page. */
    private String plainText(String miniMessage) {
        // The "<core>" text is removed before rendering, then the rendered component is serialised
        // as plain text with whitespace runs collapsed to single spaces.
        return PlainTextComponentSerializer.plainText()
                .serialize(core.lang().render(miniMessage.replace("<core>", "")))
                .replaceAll("\\s+", " ").strip();
    }

    /** Runs work on a connection of its own, right away. */
    private <T> T db(Database.SqlWork<T> work) {
        // A missing database is reported to the web client as 503 rather than failing later.
        Database d = core.database();
        if (d == null) {
            throw new Http.ApiError(503, "The database is not connected");
        }
        // Runs on the calling thread, unlike Database.async, and the connection is closed when the
        // work returns or throws.
        try (Connection c = d.connection()) {
            return work.run(c);
        } catch (SQLException e) {
            // Checked SQL errors are wrapped so the lambdas above can be called from handlers;
            // ApiError thrown inside work passes through unwrapped.
            throw new RuntimeException(e);
        }
    }

    // --- Reading --------------------------------------------------------

    /** Every column of an application. */
    private static final String COLUMNS = "id, uuid, name, role, email, answers, status,"
            + " created_at, updated_at, decided_by, decided_at";

    /** GET /applications?state=open&page=N. */
    private Object list(Http.Request r) {
        // Any state other than "decided" or "all", including unknown ones, lists open
        // applications.
        String state = r.query("state", "open");
        // Pages start at 1; 0 or negative become 1.
        int page = Math.max(1, r.intQuery("page", 1));

        String where;
        // The WHERE text only ever comes from these three fixed strings, never from the request.
        switch (state) {
            case "decided" -> where = "status IN ('ACCEPTED', 'DECLINED')";
            case "all" -> where = "1 = 1";
            default -> where = "status IN ('NEW', 'REVIEWING')"; // "open"
        }

        return db(c -> {
            // Total rows matching the filter, used for the page count.
            long total = Sql.count(c, "SELECT COUNT(*) FROM staff_applications WHERE " + where);
            // Open ones oldest first; the others most recently changed first.
            List<Map<String, Object>> rows = Sql.query(c, "SELECT id, uuid, name, role, status,"
                            + " created_at, updated_at, decided_by, decided_at FROM staff_applications"
                            + " WHERE " + where + " ORDER BY "
                            + (state.equals("open") ? "created_at" : "updated_at DESC") + ", id LIMIT ? OFFSET ?",
                    Api::row, PAGE, (page - 1) * PAGE);

            // One count query per row, so a full page makes PAGE extra queries.
            for (Map<String, Object> row : rows) {
                row.put("notes", Sql.count(c, "SELECT COUNT(*) FROM staff_application_notes"
                        + " WHERE application_id = ?", row.get("id")));
            }

            Map<String, Object> out = new LinkedHashMap<>();
            out.put("total", total);
            out.put("page", page);
            // Ceiling division: 51 rows give (51 + 24) / 25 = 3 pages; zero rows still report one
            // page.
            out.put("pages", Math.max(1, (total + PAGE - 1) / PAGE));
            out.put("rows", rows);
            out.put("open", open());
            out.put("roles", roles());
            return out;
        });
    }

    /**
     * Shared by every per-application endpoint; an unknown id becomes a 404 before anything is
     * written.
     */
    private Map<String, Object> find(Connection c, long id) throws SQLException {
        return Sql.one(c, "SELECT " + COLUMNS + " FROM staff_applications WHERE id = ?", Api::row, id)
                .orElseThrow(() -> new Http.ApiError(404, "No such application"));
    }

    /**
     * GET /applications/{id}: the application, who applied, their record, and everything anybody
     * has written about it.
     */
    private Object one(Http.Request r) {
        // Also called at the end of status and note, which reuse the same request and its id
        // parameter.
        long id = r.longParam("id");
        return db(c -> {
            // Reads every column, including email, which the list endpoint leaves out.
            Map<String, Object> app = find(c, id);
            // Stored as JSON text; sent back as JSON.
            app.put("answers", JsonParser.parseString(String.valueOf(app.get("answers"))));

            String uuid = String.valueOf(app.get("uuid"));
            long now = System.currentTimeMillis();

            Map<String, Object> player = new LinkedHashMap<>();
            // The player may have no row in players, in which case only the keys below are sent.
            Sql.one(c, "SELECT first_seen, last_seen, playtime_ms FROM players WHERE uuid = ?",
                    Api::row, uuid).ifPresent(player::putAll);
            // Taken from the proxy at the moment of the request, not from the database.
            player.put("online", core.proxy().getPlayer(UUID.fromString(uuid)).isPresent());
            // Counts all bans, mutes and warnings ever given, active or not.
            player.put("punishments", Sql.count(c, "SELECT COUNT(*) FROM punishments"
                    + " WHERE target_uuid = ? AND type IN ('BAN', 'MUTE', 'WARN')", uuid));
            // True only when an active ban has no expiry or expires later than now.
            player.put("banned", Sql.count(c, "SELECT COUNT(*) FROM punishments"
                    + " WHERE target_uuid = ? AND type = 'BAN' AND active"
                    + " AND (expires_at IS NULL OR expires_at > ?)", uuid, now) > 0);
            // Their other applications, not counting this one.
            player.put("earlier", Sql.count(c, "SELECT COUNT(*) FROM staff_applications"
                    + " WHERE uuid = ? AND id <> ?", uuid, id));

            // Notes come oldest first, ties broken by id.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("application", app);
            out.put("player", player);
            out.put("notes", Sql.query(c, "SELECT id, author_uuid, author_name, message, created_at"
                            + " FROM staff_application_notes WHERE application_id = ? ORDER BY created_at, id",
                    Api::row, id));
            // Tells the panel whether status emails can go out.
            out.put("mail_ready", mailer.ready());
            return out;
        });
    }

    // --- Deciding -------------------------------------------------------

    /** POST /applications/{id}/status {@code {status, message, email}}. */
    private Object status(Http.Request r) {
        long id = r.longParam("id");
        // Upper-cased first, so "accepted" is valid.
        String status = r.required("status", 12).toUpperCase(Locale.ROOT);
        if (!STATUSES.contains(status)) {
            throw new Http.ApiError(400, "Unknown status");
        }

        // Line endings are normalised before the length check, so a CRLF counts as one character.
        String message = r.text("message").replace("\r\n", "\n");
        if (message.length() > NOTE_MAX) {
            throw new Http.ApiError(400, "The message is longer than " + NOTE_MAX + " characters.");
        }

        // On unless the request says otherwise.
        boolean wantMail = !r.body().has("email") || r.flag("email");

        // Only the two final statuses record who decided and when.
        boolean decided = status.equals("ACCEPTED") || status.equals("DECLINED");
        long now = System.currentTimeMillis();

        // find runs before the update, so the returned row holds the previous status and is used
        // below to see whether anything changed.
        Map<String, Object> app = db(c -> {
            Map<String, Object> row = find(c, id);
            // Setting NEW or REVIEWING clears decided_by and decided_at, so reopening an
            // application removes its decision.
            Sql.update(c, "UPDATE staff_applications SET status = ?, updated_at = ?,"
                            + " decided_by = ?, decided_at = ? WHERE id = ?",
                    status, now, decided ? r.session.name() : null, decided ? now : null, id);
            return row;
        });

        // A NULL email column means the applicant gave none.
        String email = app.get("email") == null ? null : String.valueOf(app.get("email"));
        // Example: REVIEWING to ACCEPTED is a change; ACCEPTED to ACCEPTED is not, and sends no
        // mail though updated_at still moves.
        boolean changed = !status.equals(app.get("status"));
        String name = String.valueOf(app.get("name"));
        String role = String.valueOf(app.get("role"));

        // Mail only when the status actually changes.
        if (changed && wantMail && email != null && !status.equals("NEW") && mailer.ready()) {
            // A blank message is dropped so the letter has no empty "wrote:" paragraph.
            Mailer.Letter letter = letter(status, name, role, message.isBlank() ? null : message, r.session.name());
            mailer.send(email, letter, false);

            // A note records that the applicant was emailed, and with what.
            db(c -> Sql.insert(c, "INSERT INTO staff_application_notes"
                            + " (application_id, author_uuid, author_name, message, created_at)"
                            + " VALUES (?, ?, ?, ?, ?)",
                    id, r.session.uuid().toString(), r.session.name(),
                    "Emailed " + name + ": \"" + letter.subject() + "\""
                            + (message.isBlank() ? "" : ", with this message:\n" + message), now));
        }

        // Recorded for every status request, even when the status did not change.
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "application.status", name, status.toLowerCase(Locale.ROOT));
        // Published before the response is built.
        core.bus().publish("application.update", "id", id, "by", r.session.name());
        // Answers with the refreshed application, so the panel shows the new status and any note
        // just added.
        return one(r);
    }

    // --- The form, as it is asked ----------------------------------------

    /** Changing the form needs its own permission, or admin. */
    private void needForm(Http.Request r) {
        // Either permission is enough; the route itself has already required PERMISSION.
        if (!sessions.has(r.session, FORM_PERMISSION) && !sessions.has(r.session, "shottycore.admin")) {
            throw new Http.ApiError(403, "Changing the form needs " + FORM_PERMISSION);
        }
    }

    /** GET /applications/form. */
    private Object formSettings(Http.Request r) {
        // Reading the form settings also needs form rights, not only the read permission.
        needForm(r);
        // Copies the public form, then adds the settings only panel users see.
        Map<String, Object> out = new LinkedHashMap<>(form());
        out.put("cooldown_days", cooldownDays());
        out.put("link_hours", linkHours());
        // Whether the panel's copy or config.yml's is in use.
        out.put("source", saved != null ? "panel" : "config");
        return out;
    }

    /** POST /applications/form: checks the form and saves it as the panel's copy. */
    private Object saveForm(Http.Request r) {
        // Unlike questions(), every problem here refuses the whole save with a 400, so a saved
        // form is always already valid.
        needForm(r);
        JsonObject b = r.body();
        JsonObject f = new JsonObject();

        // Roles kept in order; seen holds them for the case-insensitive duplicate test.
        JsonArray roles = new JsonArray();
        List<String> seen = new ArrayList<>();
        if (b.has("roles") && b.get("roles").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("roles")) {
                // Inner whitespace is collapsed, so "Head  Builder" is stored as "Head Builder".
                String role = e.isJsonPrimitive() ? e.getAsString().strip().replaceAll("\\s+", " ") : "";
                if (role.isEmpty()) {
                    continue;
                }
                // The 40 limit matches the length submit() reads the role with.
                if (role.length() > 40) {
                    throw new Http.ApiError(400, "A role name is longer than 40 characters.");
                }
                // "Builder" and "builder" count as the same role.
                if (seen.stream().anyMatch(role::equalsIgnoreCase)) {
                    throw new Http.ApiError(400, "\"" + role + "\" is listed twice.");
                }
                seen.add(role);
                roles.add(role);
            }
        }
        // Checked after the loop, so blanks do not count toward the 10.
        if (roles.size() > 10) {
            throw new Http.ApiError(400, "At most 10 roles.");
        }

        // ids collects every id assigned so far, for the clash check below.
        JsonArray questions = new JsonArray();
        List<String> ids = new ArrayList<>();
        // What each condition may depend on, gathered as we go: the role and the questions above.
        Map<String, FormRules.Target> above = new java.util.LinkedHashMap<>();
        // Conditions on the role are checked against the roles being saved, not the ones currently
        // in use.
        List<String> roleNames = new ArrayList<>();
        for (JsonElement e : roles) {
            roleNames.add(e.getAsString());
        }
        above.put("role", new FormRules.Target("choice", roleNames, "Role"));
        // A body without a questions array saves a form with no questions.
        if (b.has("questions") && b.get("questions").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("questions")) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject q = e.getAsJsonObject();
                // Collapsed to one line before the blank and length checks.
                String text = str(q, "question").replaceAll("\\s+", " ");
                if (text.isEmpty()) {
                    continue; // a row somebody added and never filled in
                }
                // Same 300 limit as help notes.
                if (text.length() > 300) {
                    throw new Http.ApiError(400, "A question is longer than 300 characters.");
                }
                // Errors name the question, shortened.
                String shortText = text.length() > 60 ? text.substring(0, 57) + "..." : text;

                // Normalised the same way questions() does, so a saved kind reads back unchanged.
                String kind = FormRules.kind(str(q, "kind"));
                int max = 0;
                // A missing or blank max uses the same defaults as questions(): 1500 for long, 100
                // for other text kinds.
                if (FormRules.text(kind)) {
                    try {
                        max = q.has("max") && !str(q, "max").isBlank()
                                ? q.get("max").getAsInt()
                                : kind.equals("long") ? 1500 : 100;
                    } catch (RuntimeException ex) {
                        throw new Http.ApiError(400, "The longest answer for \"" + shortText + "\" must be a number.");
                    }
                    // Out-of-range values are refused here, where questions() would clamp them.
                    if (max < 1 || max > 4000) {
                        throw new Http.ApiError(400, "The longest answer must be between 1 and 4000 characters.");
                    }
                }

                // An id that is missing, malformed or taken is made from the question itself.
                String id = str(q, "id").toLowerCase(Locale.ROOT);
                // An id is remade when it fails the pattern, repeats an earlier one, or is "role".
                if (!QUESTION_ID.matcher(id).matches() || ids.contains(id) || id.equals("role")) {
                    // Example: "Why do you want to join?" lower-cases, turns each run of other
                    // characters into "-", then loses its edge hyphens to give
                    // "why-do-you-want-to-join".
                    String base = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
                    // Cut to 24 characters, then any trailing hyphen left by the cut is removed.
                    if (base.length() > 24) {
                        base = base.substring(0, 24).replaceAll("-+$", "");
                    }
                    // A question made only of symbols, or literally "Role", falls back to "q".
                    if (base.isEmpty() || base.equals("role")) {
                        base = "q";
                    }
                    // Clashes get a counter: a second "why-do-you-want-to-join" becomes
                    // "why-do-you-want-to-join-2", a third "-3".
                    id = base;
                    int n = 2;
                    while (ids.contains(id)) {
                        id = base + "-" + n;
                        n++;
                    }
                }
                // Recorded before the condition check, so clean() sees this question's own id.
                ids.add(id);

                List<String> options;
                JsonElement visible;
                // Either failure is reported with the shortened question text in front of
                // FormRules' message.
                try {
                    options = FormRules.options(q.get("options"), kind);
                    visible = FormRules.clean(q.get("visible_if"), id, above);
                } catch (IllegalArgumentException ex) {
                    throw new Http.ApiError(400, "\"" + shortText + "\": " + ex.getMessage());
                }

                // Help is collapsed to one line, and over-long help is refused rather than cut.
                String help = str(q, "help").replaceAll("\\s+", " ");
                if (help.length() > HELP_MAX) {
                    throw new Http.ApiError(400, "The note under \"" + shortText
                            + "\" is longer than " + HELP_MAX + " characters.");
                }

                // Stored in the shape questions() reads back: max only for text kinds, options,
                // help and visible_if only when set.
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id);
                entry.addProperty("question", text);
                entry.addProperty("kind", kind);
                entry.addProperty("required", q.has("required") && q.get("required").isJsonPrimitive()
                        && q.get("required").getAsBoolean());
                if (FormRules.text(kind)) {
                    entry.addProperty("max", max);
                }
                if (!options.isEmpty()) {
                    JsonArray os = new JsonArray();
                    options.forEach(os::add);
                    entry.add("options", os);
                }
                if (!help.isEmpty()) {
                    entry.addProperty("help", help);
                }
                if (visible != null) {
                    entry.add("visible_if", visible);
                }
                questions.add(entry);
                // Added after its own entry is built, so only questions further down may depend on
                // it.
                above.put(id, new FormRules.Target(kind, options, text));
            }
        }

        // Counted after blanks are skipped, so empty rows do not use up the limit.
        if (questions.size() > MAX_QUESTIONS) {
            throw new Http.ApiError(400, "At most " + MAX_QUESTIONS + " questions.");
        }

        // A missing email setting saves as required.
        String email = b.has("email") ? b.get("email").getAsString().strip().toLowerCase(Locale.ROOT) : "required";
        if (!List.of("required", "optional", "off").contains(email)) {
            throw new Http.ApiError(400, "Email must be required, optional or off.");
        }

        int cooldown;
        int hours;
        // A non-numeric value makes getAsInt throw, which becomes one 400 for both fields.
        try {
            cooldown = b.has("cooldown_days") ? b.get("cooldown_days").getAsInt() : 14;
            hours = b.has("link_hours") ? b.get("link_hours").getAsInt() : 24;
        } catch (RuntimeException ex) {
            throw new Http.ApiError(400, "The waiting time and the link time must be numbers.");
        }
        // Up to a year of waiting after a decline; 0 allows an immediate new application.
        if (cooldown < 0 || cooldown > 365) {
            throw new Http.ApiError(400, "The waiting time after a no must be 0 to 365 days.");
        }
        // Links last from one hour up to a week.
        if (hours < 1 || hours > 168) {
            throw new Http.ApiError(400, "An /apply link must work for 1 to 168 hours.");
        }

        f.add("roles", roles);
        f.add("questions", questions);
        f.addProperty("email", email);
        f.addProperty("cooldown_days", cooldown);
        f.addProperty("link_hours", hours);

        long now = System.currentTimeMillis();
        // An upsert keyed on the setting name, so saving again replaces the previous form row.
        db(c -> Sql.update(c, "INSERT INTO panel_settings (name, value, updated_at) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = VALUES(updated_at)",
                FORM_KEY, f.toString(), now));
        // Set only after the write succeeded; if db() throws, the running form is unchanged.
        saved = f;
        // Drop the cached public form.
        publicApi.forget("apply");

        // The audit entry records only counts, not the form itself.
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "application.form", roles.size() + " roles", questions.size() + " questions");
        core.bus().publish("application.form", "by", r.session.name());
        // Answers with the stored form as the public endpoint will now show it, plus its settings.
        return formSettings(r);
    }

    /** DELETE /applications/form: back to config.yml. */
    private Object resetForm(Http.Request r) {
        // Resetting the form needs the same rights as saving it.
        needForm(r);
        // Removing the row means load() will also find nothing after a restart.
        db(c -> Sql.update(c, "DELETE FROM panel_settings WHERE name = ?", FORM_KEY));
        // From now on every getter falls back to config.yml.
        saved = null;
        publicApi.forget("apply");
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "application.form", "config.yml", "reset");
        core.bus().publish("application.form", "by", r.session.name());
        return formSettings(r);
    }

    // --- The letters we send --------------------------------------------

    /** The email sent to an applicant for a status, with an optional message from staff. */
    private Mailer.Letter letter(String status, String name, String role, String message, String staff) {
        // Trailing slashes are stripped so the rules link below is well formed.
        String site = core.config().string("public-api.site-url", "https://www.example.com").replaceAll("/+$", "");
        String subject;
        String heading;
        List<String> paragraphs = new ArrayList<>();

        // Any status not listed, in practice NEW, takes the default case.
        switch (status) {
            case "REVIEWING" -> {
                subject = "Staff are reading your application";
                heading = "Your application is being read";
                paragraphs.add("Hi " + name + ", staff have started reading your application to be "
                        + role + ". They may get in touch with a question or two.");
                paragraphs.add("You will get another email when there is an answer.");
            }
            case "ACCEPTED" -> {
                subject = "Your staff application was accepted";
                heading = "Welcome to the team, " + name + "!";
                paragraphs.add("Your application to be " + role + " on " + core.networkName() + " was accepted.");
                paragraphs.add("Staff will be in touch to get you set up. Until then, nothing changes in game.");
            }
            case "DECLINED" -> {
                subject = "About your staff application";
                heading = "Not this time";
                paragraphs.add("Hi " + name + ", thank you for applying to be " + role + ". This time the answer is no.");
                // Computed from the time the letter is built, which for a decline sent right away
                // matches the day blocked() will name.
                String day = DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH).withZone(Times.zoneId())
                        .format(Instant.ofEpochMilli(System.currentTimeMillis() + cooldownMillis()));
                // With no cooldown the letter gives no date.
                paragraphs.add(cooldownMillis() > 0
                        ? "You are welcome to apply again from " + day + ": type /apply in game."
                        : "You are welcome to apply again: type /apply in game.");
            }
            default -> { // NEW
                subject = "We got your staff application";
                heading = "Your application is in";
                paragraphs.add("Hi " + name + ", thanks for applying to be " + role + " on " + core.networkName() + ".");
                paragraphs.add("Staff read every application. You will get an email when they start reading yours, and again when there is an answer. In game, /apply tells you whether it is still waiting.");
            }
        }
        // Staff's message is appended last, after the name of whoever wrote it.
        if (message != null) {
            paragraphs.add(staff + " wrote:\n" + message);
        }

        // Only the NEW and DECLINED letters carry the rules button and its link; the others pass
        // null for both.
        return new Mailer.Letter(subject, heading, paragraphs,
                status.equals("NEW") || status.equals("DECLINED") ? "Read the rules" : null,
                status.equals("NEW") || status.equals("DECLINED") ? site + "/rules" : null, true);
    }

    // --- Notes and deleting ---------------------------------------------

    /** POST /applications/{id}/note {message}. */
    private Object note(Http.Request r) {
        long id = r.longParam("id");
        // A note is required and limited to NOTE_MAX characters.
        String message = r.required("message", NOTE_MAX);
        db(c -> {
            // Called only so an unknown id becomes a 404 before the insert.
            find(c, id);
            Sql.insert(c, "INSERT INTO staff_application_notes"
                            + " (application_id, author_uuid, author_name, message, created_at) VALUES (?, ?, ?, ?, ?)",
                    id, r.session.uuid().toString(), r.session.name(), message, System.currentTimeMillis());
            // Bumping updated_at moves the application up in the lists ordered by most recent
            // change.
            return Sql.update(c, "UPDATE staff_applications SET updated_at = ? WHERE id = ?",
                    System.currentTimeMillis(), id);
        });
        // The same event as a status change, so anything listening refreshes.
        core.bus().publish("application.update", "id", id, "by", r.session.name());
        return one(r);
    }

    /** DELETE /applications/{id}: removes the application and its notes. */
    private Object delete(Http.Request r) {
        // Nothing is removed when the id is unknown; find throws first.
        long id = r.longParam("id");
        Map<String, Object> app = db(c -> {
            // Read before deleting so the audit entry can name the applicant and role.
            Map<String, Object> row = find(c, id);
            // Notes are removed before their application.
            Sql.update(c, "DELETE FROM staff_application_notes WHERE application_id = ?", id);
            Sql.update(c, "DELETE FROM staff_applications WHERE id = ?", id);
            return row;
        });
        // Recorded after both deletes have run.
        core.audit().record(r.session.uuid().toString(), r.session.name(), AuditLog.Source.PANEL,
                "application.delete", String.valueOf(app.get("name")), String.valueOf(app.get("role")));
        core.bus().publish("application.update", "id", id, "by", r.session.name());
        // Nothing to return, as the application no longer exists.
        return null;
    }
}
