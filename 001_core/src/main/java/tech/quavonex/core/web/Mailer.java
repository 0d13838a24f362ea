/*
 * Reads the SMTP settings from panel_settings into an immutable Settings record that is swapped
 * whole on each reload, and sends every email through send. send checks readiness and the daily
 * cap under the counting lock, then hands delivery to one background thread. Notices are gathered
 * per person by notifyLater and turned into one letter by flush. Nothing here schedules flush, so
 * notices go out only when it is called. start must run first: until then sender is null and send
 * drops every letter without a word.
 */
package tech.quavonex.core.web;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;

/**
 * The panel's email over SMTP: staff notifications, gathered per person and
 * sent as one, and letters to the people who applied.
 *
 * The settings live in panel_settings, with the password sealed by the vault,
 * and nothing goes out until the settings are switched on and complete.
 *
 * A daily cap (90 by default) holds back notifications once it is reached;
 * sign-in mail still goes out.
 */
final class Mailer
{
    record Settings(boolean enabled, String host, int port, String security, String username,
                    String password, String from, String fromName, int dailyLimit)
    {
        boolean ready()
        {
            // Username and password may be empty, but the from address must pass Smtp.address, so
            // an empty one keeps everything switched off.
            return enabled && !host.isBlank() && Smtp.address(from);
        }
    }

    /** Notices gathered this long, then sent as one. */
    private static final long GATHER_MILLIS = java.util.concurrent.TimeUnit.SECONDS.toMillis(60);
    /** At most one gathered email per person inside this. */
    private static final long GAP_MILLIS = java.util.concurrent.TimeUnit.MINUTES.toMillis(10);
    /** Past this, the list is the number and no more. */
    private static final int MAX_LINES = 40;

    private final QuavonexCore core;
    private final Vault vault;
    /**
     * Volatile because reload replaces the whole record while other threads read it; callers copy
     * it into a local once, so one send sees one consistent set.
     */
    private volatile Settings settings;
    /**
     * Null until start, and send checks for that, so a letter asked for before start is dropped
     * rather than failing.
     */
    private java.util.concurrent.ExecutorService sender;

    /**
     * Guards day, sentToday and droppedToday together, so roll and the cap check always see counts
     * from the same day.
     */
    private final Object counting = new Object();
    private java.time.LocalDate day = java.time.LocalDate.now();
    private int sentToday;
    private int droppedToday;

    /** When the last email went out, and the last failure, for the status page. */
    private volatile long lastOkAt;
    private volatile String lastError = "";
    private volatile long lastErrorAt;

    /** What one person is waiting to hear, since they last heard anything. */
    private static final class Pending
    {
        final List<String> lines = new ArrayList<>();
        String email;
        /**
         * lastSentAt starts at 0, so the gap never holds back a person's first gathered email.
         */
        long firstAt, lastSentAt;
        /**
         * Counts the notices past MAX_LINES whose text was not kept.
         */
        int more;
    }

    /** Keyed by person, not by address; the latest address given is the one used. */
    private final java.util.Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    Mailer(QuavonexCore core, Vault vault)
    {
        this.core = core;
        this.vault = vault;
    }

    void start()
    {
        // One thread, so emails go out one at a time in the order send queued them; a daemon
        // thread does not keep the JVM alive.
        sender = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "QuavonexCore mail");
            t.setDaemon(true);
            return t;
        });
        try
        {
            // If this fails, settings stays null and settings() returns the switched-off defaults,
            // so nothing is sent.
            reload();
        }
        catch (SQLException e)
        {
            core.logger().warn("Could not read the mail settings: {}", e.toString());
        }
    }

    void stop()
    {
        // Letters still queued are discarded with the gathered notices.
        if (sender != null) sender.shutdownNow();
        pending.clear();
    }

    Settings settings()
    {
        Settings s = settings;
        // Same defaults as reload, but with enabled false, so ready() is false until settings are
        // read.
        return s != null ? s : new Settings(false, "smtp.resend.com", 465, "tls", "resend", "",
                "", core.staffName(), 90);
    }

    boolean ready() { return settings().ready(); }

    void reload() throws SQLException
    {
        Map<String, String> v = new LinkedHashMap<>();
        try (Connection c = core.database().connection())
        {
            // Only names starting with "email." are read; a later row with the same name
            // overwrites the earlier one in v.
            Sql.query(c, "SELECT name, value FROM panel_settings WHERE name LIKE 'email.%'",
                    rs -> new String[]{rs.getString(1), rs.getString(2)})
               .forEach(r -> v.put(r[0], r[1]));
        }
        String sealed = v.get("email.password");
        // A missing or empty stored value means no password, and the vault is not asked.
        String password = (sealed != null && !sealed.isEmpty()) ? vault.open(sealed) : "";

        // Only the exact text "true" switches mail on, so "TRUE" or "yes" leaves it off; every
        // other absent key takes its default.
        settings = new Settings(
                "true".equals(v.get("email.enabled")),
                v.getOrDefault("email.host", "smtp.resend.com"),
                number(v.get("email.port"), 465),
                v.getOrDefault("email.security", "tls"),
                v.getOrDefault("email.username", "resend"),
                password == null ? "" : password,
                v.getOrDefault("email.from", ""),
                v.getOrDefault("email.from-name", core.staffName()),
                number(v.get("email.daily-limit"), 90));
    }

    /** A missing or unreadable number is the default. */
    private static int number(String text, int fallback)
    {
        try
        {
            // strip lets " 587 " parse to 587, and "x" or "" gives the fallback. A negative text
            // parses, so "-1" as the daily limit would hold back every notification.
            return text == null ? fallback : Integer.parseInt(text.strip());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /**
     * Saves the server details, sealing the password. A null password keeps
     * the stored one; an empty one clears it.
     */
    void save(boolean enabled, String host, int port, String security, String username,
              String password, String from, String fromName, int dailyLimit) throws SQLException
    {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("email.enabled", String.valueOf(enabled));
        v.put("email.host", host);
        v.put("email.port", String.valueOf(port));
        v.put("email.security", security);
        v.put("email.username", username);
        v.put("email.from", from);
        v.put("email.from-name", fromName);
        v.put("email.daily-limit", String.valueOf(dailyLimit));
        // A null password puts no key, so the stored row is left alone; an empty one stores "",
        // which reload reads as no password.
        if (password != null) v.put("email.password", password.isEmpty() ? "" : vault.seal(password));

        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection())
        {
            for (Map.Entry<String, String> e : v.entrySet())
            {
                // Each key is its own upsert, so the row is created the first time and updated
                // after that.
                Sql.update(c, "INSERT INTO panel_settings (name, value, updated_at) VALUES (?, ?, ?)"
                                + " ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = VALUES(updated_at)",
                        e.getKey(), e.getValue(), now);
            }
        }
        // Reading back rather than building Settings here keeps the stored password when a null
        // was passed.
        reload();
    }

    Map<String, Object> status()
    {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (counting)
        {
            // roll first, so a status asked for on a new day shows zeros and not yesterday's
            // counts.
            roll();
            out.put("sent_today", sentToday);
            out.put("held_back_today", droppedToday);
        }
        out.put("last_ok_at", lastOkAt);
        out.put("last_error", lastError);
        out.put("last_error_at", lastErrorAt);
        return out;
    }

    private void roll()
    {
        java.time.LocalDate today = java.time.LocalDate.now();
        // The date is compared in the JVM's default time zone, so counts reset at the first call
        // after local midnight, not at midnight itself.
        if (!today.equals(day))
        {
            day = today;
            sentToday = 0;
            droppedToday = 0;
        }
    }

    /**
     * One email. player means it goes to the person who applied, so it is from
     * the network and not from the staff panel.
     */
    record Letter(String subject, String heading, List<String> paragraphs, String button,
                  String link, boolean player)
    {
        Letter(String subject, String heading, List<String> paragraphs, String button, String link)
        {
            this(subject, heading, paragraphs, button, link, false);
        }
    }

    /**
     * Sends one in the background, if it is configured, switched on, and under
     * its cap. A failure is logged, not thrown.
     *
     * aboutSignIn always goes out, whatever the cap.
     */
    void send(String to, Letter letter, boolean aboutSignIn)
    {
        Settings s = settings();
        // These refusals return before anything is counted.
        if (!s.ready() || sender == null || !Smtp.address(to)) return;

        synchronized (counting)
        {
            roll();
            // With a limit of 90 and sentToday at 90, a notification is refused; droppedToday goes
            // from 0 to 1 and the warning is logged. Sign-in mail is still counted, so sentToday
            // can reach 91 and beyond.
            if (!aboutSignIn && sentToday >= s.dailyLimit())
            {
                // Warn once a day, not on every refusal; the daily total has the rest.
                if (droppedToday++ == 0)
                    core.logger().warn("The daily limit of {} emails is reached; notifications wait until"
                            + " tomorrow (sign-in mail still goes out)", s.dailyLimit());
                return;
            }
            // Counted when queued, not when delivered, so a letter whose delivery fails still uses
            // up the cap.
            sentToday++;
        }

        // The lambda uses s, the settings that were checked, even if reload swaps them before
        // delivery runs.
        sender.execute(() -> {
            try
            {
                deliver(s, to, letter);
            }
            catch (Exception e)   // delivery can throw more than IOException
            {
                core.logger().warn("Could not send an email ({}): {}", letter.subject(), e.getMessage());
            }
        });
    }

    void deliver(Settings s, String to, Letter letter) throws java.io.IOException
    {
        try
        {
            Smtp.send(new Smtp.Server(s.host(), s.port(), s.security(), s.username(), s.password()),
                    new Smtp.Mail(letter.player() ? playerFromName() : s.fromName(), s.from(), to, letter.subject(),
                            text(letter), html(letter)));
        }
        catch (java.io.IOException failure)
        {
            // The class name stands in when there is no message, so the status never shows an
            // empty error after a failure.
            lastError = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            lastErrorAt = System.currentTimeMillis();
            throw failure;
        }
        // Only reached when Smtp.send returned without throwing.
        lastOkAt = System.currentTimeMillis();
    }

    private String panelUrl()
    {
        // Trailing slashes are stripped, so an address ending in "/" or "//" prints the same as
        // one ending without them.
        return core.config().string("web-panel.public-url", "https://staff.example.com").replaceAll("/+$", "");
    }

    private String siteUrl()
    {
        return core.config().string("public-api.site-url", "https://www.example.com").replaceAll("/+$", "");
    }

    private String playerFromName()
    {
        String name = core.config().string("applications.email-from-name", "").strip();
        // A blank configured name falls back to the network name.
        return name.isEmpty() ? core.networkName() : name;
    }

    private String playerFoot()
    {
        return "You get this email because you applied to be staff on " + core.networkName()
                + " with this address. It is used for nothing else.";
    }

    private String text(Letter l)
    {
        StringBuilder b = new StringBuilder(l.heading()).append("\n\n");
        for (String p : l.paragraphs()) b.append(p).append("\n\n");
        // The link is printed with the button label in front when there is one, giving "Open the
        // panel: " followed by the link.
        if (l.link() != null) b.append(l.button() == null ? "" : l.button() + ": ").append(l.link()).append("\n\n");
        // Player letters end with the network name, the site and the footnote; staff letters end
        // with the staff name and the panel address.
        if (l.player()) return b.append(core.networkName()).append(", ").append(siteUrl())
                .append("\n\n").append(playerFoot()).append('\n').toString();
        return b.append(core.staffName()).append(", ").append(panelUrl()).append('\n').toString();
    }

    private String html(Letter l)
    {
        // Every text taken from the letter or config goes through esc; newlines in paragraphs
        // become <br> only after escaping, so the inserted tags stay live.
        StringBuilder b = new StringBuilder(1024);
        b.append("<!doctype html><html><body style=\"margin:0;padding:24px;background:#f4f5f7;")
                .append("font-family:-apple-system,Segoe UI,Roboto,Helvetica,Arial,sans-serif;")
                .append("color:#1b1e26\">")
                .append("<div style=\"max-width:520px;margin:0 auto;background:#ffffff;border:1px")
                .append(" solid #e3e5ea;border-radius:12px;padding:26px\">")
                .append("<div style=\"font-weight:700;color:").append(l.player() ? "#d12f44" : "#f0642d")
                .append(";font-size:14px;margin-bottom:14px\">").append(esc(l.player() ? core.networkName() : core.staffName())).append("</div>")
                .append("<h1 style=\"font-size:19px;margin:0 0 14px\">").append(esc(l.heading())).append("</h1>");
        for (String p : l.paragraphs())
        {
            b.append("<p style=\"margin:0 0 12px;line-height:1.5;font-size:14.5px\">")
                    .append(esc(p).replace("\n", "<br>")).append("</p>");
        }
        if (l.link() != null)
        {
            // The link is escaped for the attribute, and a null button label falls back to "Open
            // the panel".
            b.append("<p style=\"margin:20px 0 6px\"><a href=\"").append(esc(l.link()))
                    .append("\" style=\"display:inline-block;background:")
                    .append(l.player() ? "#d12f44" : "#f0642d")
                    .append(";color:#ffffff;text-decoration:none;font-weight:600;padding:10px 18px;")
                    .append("border-radius:8px;font-size:14.5px\">")
                    .append(esc(l.button() == null ? "Open the panel" : l.button())).append("</a></p>");
        }
        b.append("</div><p style=\"max-width:520px;margin:12px auto 0;font-size:12px;color:#7a8090;")
                .append("text-align:center\">")
                .append(esc(l.player() ? playerFoot() : "Sent by the " + core.staffName() + " panel."))
                .append("</p></body></html>");
        return b.toString();
    }

    private static String esc(String text)
    {
        // & is replaced first; otherwise the & in "&lt;" would be escaped again into "&amp;lt;".
        // Attributes here are double-quoted, which is why " is escaped.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    void notifyLater(UUID who, String email, String line)
    {
        // While mail is not ready, notices are not even gathered, so nothing piles up to flood out
        // later.
        if (!ready()) return;
        // computeIfAbsent gives each person exactly one Pending even when calls race; entries are
        // removed only by stop.
        Pending p = pending.computeIfAbsent(who, k -> new Pending());
        synchronized (p)
        {
            p.email = email;
            // Set only when the list goes from empty to not empty, so the 60-second wait counts
            // from the oldest notice.
            if (p.lines.isEmpty()) p.firstAt = System.currentTimeMillis();
            // After 40 lines only the count grows: 45 notices keep 40 lines and set more to 5.
            if (p.lines.size() < MAX_LINES) p.lines.add(line);
            else p.more++;
        }
    }

    /**
     * Sends whatever has been gathered long enough, as one email per person,
     * and no more often than the gap allows.
     */
    void flush()
    {
        long now = System.currentTimeMillis();
        for (Pending p : pending.values())
        {
            List<String> lines;
            String email;
            int more;
            synchronized (p)
            {
                // Both waits must have passed. If mail went out at 12:00 and a notice came at
                // 12:01, the next email goes at the first flush from 12:10 on.
                if (p.lines.isEmpty() || now - p.firstAt < GATHER_MILLIS) continue;
                if (now - p.lastSentAt < GAP_MILLIS) continue;
                // Copied and cleared under the lock, then sent outside it, so notifyLater is not
                // held up; notices arriving meanwhile start a new batch. lastSentAt is set even if
                // send later drops the letter.
                lines = new ArrayList<>(p.lines);
                email = p.email;
                more = p.more;
                p.lines.clear();
                p.more = 0;
                p.lastSentAt = now;
            }
            // The count includes the dropped extras: 40 lines and 5 more give the subject "45
            // things are waiting on" and the staff name.
            int count = lines.size() + more;
            List<String> paragraphs = new ArrayList<>();
            paragraphs.add(String.join("\n", lines)
                    + (more > 0 ? "\nand " + more + " more" : ""));
            paragraphs.add("You get these because you switched them on. Change which ones on "
                    + "your Account page.");
            // A single notice becomes the subject itself, taken from lines, which then holds
            // exactly that one line.
            send(email, new Letter(
                    count == 1 ? lines.get(0) : count + " things are waiting on " + core.staffName(),
                    count == 1 ? "Something is waiting for staff" : count + " things are waiting for staff",
                    paragraphs, "Open the panel", panelUrl()), false);
        }
    }

    /** The address trimmed and lowercased, for comparing. */
    static String lower(String email)
    {
        // Null stays null; Locale.ROOT keeps lowercasing the same whatever the default locale,
        // which matters for letters such as a Turkish I.
        return email == null ? null : email.strip().toLowerCase(Locale.ROOT);
    }

}
