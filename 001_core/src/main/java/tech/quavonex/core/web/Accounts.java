/*
 * Keeps panel login accounts in panel_accounts, with their recovery codes in panel_recovery_codes
 * and one-time tokens in panel_tokens, and keeps half-finished logins and unconfirmed
 * authenticator secrets in memory. Setup runs through ensure, setPassword, then beginTotp and
 * confirmTotp, which also hands out recovery codes. At login, verify checks the password, failed
 * and signedIn track lockout, newTicket holds the login until check accepts a second factor, and
 * dropTicket discards it. A per-uuid completeness cache is shared by complete, changed and reset.
 * The alert address goes through startEmail, then confirmEmail.
 */
package tech.quavonex.core.web;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;

/**
 * Login accounts: password and TOTP, recovery codes, lockout, one-time tokens, logins waiting for their
 * second step, and the alert email address. {@code panel_accounts} is keyed by uuid.
 */
final class Accounts {

    /** Minimum password length. */
    static final int MIN_PASSWORD = 12;

    /**
     * Written into every new hash; verify reads the count back from the stored string, so changing
     * this affects only hashes made afterwards.
     */
    private static final int ITERATIONS = 600_000;
    /**
     * Counted failures inside FAIL_WINDOW that lock the account: the fifth one locks.
     */
    private static final int MAX_FAILS = 5;

    /**
     * Field order matches COLUMNS and the indexes in read; times are epoch millis, and a SQL NULL
     * reads as 0 through getLong, so 0 means unset.
     */
    record Account(UUID uuid, String name, String passwordHash, long passwordSetAt, String totpSealed,
            long totpConfirmedAt, long totpLastStep, String email, long emailVerifiedAt, String emailPending,
            String notifyList, int failedCount, long failedAt, long lockedUntil, long lastLoginAt) {

        boolean hasPassword() {
            return passwordHash != null && !passwordHash.isEmpty();
        }

        /** Only a confirmed secret counts. */
        boolean hasTotp() {
            return totpSealed != null && totpConfirmedAt > 0;
        }

        /**
         * Drives the completeness cache and the subscribers filter.
         */
        boolean complete() {
            return hasPassword() && hasTotp();
        }

        boolean emailVerified() {
            return email != null && emailVerifiedAt > 0;
        }

        /** The events this account subscribed to. */
        Set<String> notifies() {
            Set<String> out = new LinkedHashSet<>();
            // Entries are split on commas, blanks are dropped and the rest stripped, so "login,
            // ,ban" gives [login, ban]; the LinkedHashSet keeps stored order and collapses
            // repeats.
            for (String s : notifyList.split(",")) {
                if (!s.isBlank()) out.add(s.strip());
            }
            return out;
        }
    }

    /**
     * hash is the SHA-256 of the raw token as stored; kind keeps different uses of tokens apart.
     */
    record Token(String hash, UUID uuid, String name, String kind) {}

    /**
     * A login between its two steps: the password is right, the second factor is still owed.
     */
    record Ticket(UUID uuid, String name, String via, boolean shortLived, long expiresAt,
            AtomicInteger wrong) {}

    /** Which second factor was accepted, or {@code WRONG} when none was. */
    enum Code { AUTHENTICATOR, RECOVERY, WRONG }

    /**
     * Measured from the most recent failure, so the window slides with each new one.
     */
    private static final long FAIL_WINDOW = TimeUnit.MINUTES.toMillis(15);
    private static final long LOCK_MILLIS = TimeUnit.MINUTES.toMillis(15);
    /**
     * How long a password-checked login may wait for its second factor.
     */
    private static final long TICKET_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /**
     * The order must stay in step with read's column indexes 1 to 15.
     */
    private static final String COLUMNS =
            "uuid, name, password_hash, password_set_at, totp_secret, totp_confirmed_at, totp_last_step, "
            + "email, email_verified_at, email_pending, notify, failed_count, failed_at, locked_until, last_login_at";

    private final QuavonexCore core;
    private final Vault vault;
    /**
     * Shared source for secrets, recovery codes, tokens, ticket ids and email codes; hash makes
     * its own instance because it is static.
     */
    private final SecureRandom random = new SecureRandom();

    /** Whether someone has finished making themselves an account. */
    private final Map<UUID, Boolean> complete = new ConcurrentHashMap<>();

    /**
     * Keyed by the random ticket id from newTicket; being memory only, pending logins do not
     * survive a restart.
     */
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    /** Secrets being confirmed right now, in memory and only ever for 20 minutes. */
    private final Map<UUID, String[]> newTotp = new ConcurrentHashMap<>();

    Accounts(QuavonexCore core, Vault vault) {
        this.core = core;
        this.vault = vault;
    }

    /**
     * Builds an Account from one row selected with COLUMNS, by position.
     */
    private static Account read(ResultSet rs) throws SQLException {
        return new Account(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getLong(4),
                rs.getString(5), rs.getLong(6), rs.getLong(7), rs.getString(8), rs.getLong(9), rs.getString(10),
                rs.getString(11), rs.getInt(12), rs.getLong(13), rs.getLong(14), rs.getLong(15));
    }

    Optional<Account> byUuid(UUID uuid) throws SQLException {
        try (Connection c = core.database().connection()) {
            return Sql.one(c, "SELECT " + COLUMNS + " FROM panel_accounts WHERE uuid = ?", Accounts::read, uuid);
        }
    }

    Optional<Account> byName(String name) throws SQLException {
        try (Connection c = core.database().connection()) {
            // Names can repeat across rows, so the row updated most recently wins.
            return Sql.one(c, "SELECT " + COLUMNS + " FROM panel_accounts WHERE name = ? ORDER BY updated_at DESC LIMIT 1",
                    Accounts::read, name);
        }
    }

    Account ensure(UUID uuid, String name) throws SQLException {
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            // Upsert: an existing row keeps its credentials and only gets the current name.
            Sql.update(c, "INSERT INTO panel_accounts (uuid, name, created_at, updated_at) VALUES (?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE name = VALUES(name)", uuid, name, now, now);
        }
        // Re-read so the caller sees the stored row, including any credentials it already had.
        return byUuid(uuid).orElseThrow();
    }

    /** Whether the account has both a password and a confirmed authenticator, cached. */
    boolean complete(UUID uuid) throws SQLException {
        Boolean known = complete.get(uuid);
        // A cached false is returned too; changed drops the entry when setPassword, confirmTotp or
        // reset alter the account.
        if (known != null) return known;
        boolean isComplete = byUuid(uuid).map(Account::complete).orElse(false);
        // Past 2000 entries the whole cache is dropped at once rather than evicted one by one.
        if (complete.size() > 2000) complete.clear();
        complete.put(uuid, isComplete);
        return isComplete;
    }

    /** Drops the cached completeness after a change, so it is read again. */
    private void changed(UUID uuid) {
        complete.remove(uuid);
    }

    /** Complete accounts with a verified address that asked for {@code event}. */
    List<Account> subscribers(String event) throws SQLException {
        try (Connection c = core.database().connection()) {
            // SQL narrows to verified addresses with any subscription; the event and completeness
            // are checked in Java because notify is a comma list.
            List<Account> all = Sql.query(c, "SELECT " + COLUMNS + " FROM panel_accounts WHERE email IS NOT NULL AND email_verified_at > 0 AND notify <> ''",
                    Accounts::read);
            all.removeIf(a -> !a.notifies().contains(event) || !a.complete());
            return all;
        }
    }

    /** Who has finished and who has only started; uuids without an account are left out. */
    Map<String, String> states(List<Object> uuids) throws SQLException {
        Map<String, String> out = new HashMap<>();
        // Returns before querying, since an IN list with no marks is not valid SQL.
        if (uuids.isEmpty()) return out;
        // One mark per uuid, e.g. three uuids give "?, ?, ?".
        String marks = String.join(", ", Collections.nCopies(uuids.size(), "?"));
        try (Connection c = core.database().connection()) {
            // Values are "ready" for complete accounts and "started" otherwise, keyed by uuid
            // string.
            Sql.query(c, "SELECT " + COLUMNS + " FROM panel_accounts WHERE uuid IN (" + marks + ")",
                    Accounts::read, uuids.toArray()).forEach(a ->
                            out.put(a.uuid().toString(), a.complete() ? "ready" : "started"));
        }
        return out;
    }

    /** A reason to refuse, or {@code null} if it will do. */
    static String problem(String name, String password) {
        // Checks run in order and the first failing one is reported.
        if (password == null || password.length() < MIN_PASSWORD) {
            return "Use at least " + MIN_PASSWORD + " characters.";
        }
        if (password.length() > 200) return "That is too long: 200 characters at most.";

        String lower = password.toLowerCase(Locale.ROOT);
        // Only names of three or more characters are looked for, case-insensitively, e.g. name
        // Steve refuses "mysteveisgreat1".
        if (name != null && name.length() >= 3 && lower.contains(name.toLowerCase(Locale.ROOT))) {
            return "Do not put your Minecraft name in it.";
        }
        // Counts distinct characters: "aaaaaaaaaaab" has two and is refused.
        if (password.chars().distinct().count() < 5) return "Use more different characters.";
        // Must match the whole password: one or more listed words, then optional digits, e.g.
        // "passwordpassword12" is refused but "qwertyqwerty!" passes this check.
        if (lower.matches("(password|qwerty|letmein|minecraft|quavonex|123456|abcdef)+\\d*")) {
            return "That one is too easy to guess.";
        }
        return null;
    }

    static String hash(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Stored as pbkdf2$iterations$salt$key with Base64 parts; the fresh 16-byte salt makes
        // each hash of the same password differ.
        return "pbkdf2$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    static boolean verify(String stored, String password) {
        try {
            // Splits on the literal dollar sign; a valid hash has exactly four parts.
            String[] p = stored == null ? new String[0] : stored.split("\\$");
            if (p.length != 4 || !p[0].equals("pbkdf2")) {
                // Same work either way, so timing does not tell whether a hash is stored.
                pbkdf2(password == null ? "" : password, new byte[16], ITERATIONS);
                return false;
            }
            // Bad Base64 or a bad iteration count throw IllegalArgumentException
            // (NumberFormatException is one), which ends as false.
            byte[] want = Base64.getDecoder().decode(p[3]);
            byte[] got = pbkdf2(password == null ? "" : password, Base64.getDecoder().decode(p[2]),
                    Integer.parseInt(p[1]));
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // difference.
            return MessageDigest.isEqual(want, got);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // Derives a 256-bit, 32-byte key; missing algorithm support becomes an unchecked
            // exception.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(UUID uuid, String password) throws SQLException {
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            // Also clears failures and any lock; the strength rules in problem are not applied
            // here.
            Sql.update(c, "UPDATE panel_accounts SET password_hash = ?, password_set_at = ?, "
                    + "failed_count = 0, locked_until = 0, updated_at = ? WHERE uuid = ?", hash(password), now, now, uuid);
        }
        changed(uuid);
    }

    /** A fresh secret and its uri; nothing is saved until a code from it is confirmed. */
    String[] beginTotp(Account a) {
        String secret = Totp.newSecret(random);
        // Pending entry is the secret plus its expiry millis as text; a second call replaces an
        // earlier pending secret.
        newTotp.put(a.uuid(), new String[] { secret, String.valueOf(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20)) });
        // Returns the secret and the provisioning uri built by Totp.uri for showing to the user.
        return new String[] { secret, Totp.uri(core.staffName(), a.name(), secret) };
    }

    /** The fresh recovery codes when the code was right, {@code null} when it was not. */
    List<String> confirmTotp(UUID uuid, String code) throws SQLException {
        String[] waiting = newTotp.get(uuid);
        long now = System.currentTimeMillis();
        // A missing or expired entry is removed, so setup must start again with beginTotp.
        if (waiting == null || Long.parseLong(waiting[1]) < now) {
            newTotp.remove(uuid);
            return null;
        }
        // Last step 0 lets any matching step count; spaces are removed so "123 456" works, and a
        // negative result means no match.
        long step = Totp.matches(waiting[0], code == null ? "" : code.replace(" ", ""), now, 0);
        // A wrong code leaves the secret pending for another try.
        if (step < 0) return null;

        newTotp.remove(uuid);
        try (Connection c = core.database().connection()) {
            // The secret is stored sealed by the vault, and the matched step is recorded so check
            // refuses this same code afterwards.
            Sql.update(c, "UPDATE panel_accounts SET totp_secret = ?, totp_confirmed_at = ?, "
                    + "totp_last_step = ?, updated_at = ? WHERE uuid = ?",
                    vault.seal(waiting[0]), now, step, now, uuid);
        }
        changed(uuid);
        // Confirming always issues a new set of recovery codes, replacing older ones.
        return newRecoveryCodes(uuid);
    }

    /** Ten single-use codes, replacing any older set. */
    List<String> newRecoveryCodes(UUID uuid) throws SQLException {
        List<String> codes = new ArrayList<>();
        // 31 characters, without i, l, o, 0 and 1.
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 10; i++) {
            StringBuilder b = new StringBuilder();
            for (int n = 0; n < 10; n++) {
                // A hyphen after the fifth character gives codes of the shape abcde-fghjk, eleven
                // characters long.
                if (n == 5) b.append('-');
                b.append(letters.charAt(random.nextInt(letters.length())));
            }
            codes.add(b.toString());
        }
        try (Connection c = core.database().connection()) {
            // Older codes are deleted first; each code is stored only as SHA-256 of "uuid:code".
            Sql.update(c, "DELETE FROM panel_recovery_codes WHERE uuid = ?", uuid);
            for (String code : codes) {
                Sql.update(c, "INSERT INTO panel_recovery_codes (uuid, code_hash) VALUES (?, ?)",
                        uuid, Sessions.sha256(uuid + ":" + code));
            }
        }
        return codes;
    }

    long recoveryCodesLeft(UUID uuid) throws SQLException {
        try (Connection c = core.database().connection()) {
            // Only unspent codes count.
            return Sql.count(c, "SELECT COUNT(*) FROM panel_recovery_codes WHERE uuid = ? AND used_at IS NULL", uuid);
        }
    }

    /** Spend the second factor: six digits go to the authenticator, the other shape to the recovery codes. */
    Code check(Account a, String typed) throws SQLException {
        // Without a confirmed authenticator even a valid recovery code is refused.
        if (typed == null || !a.hasTotp()) return Code.WRONG;
        // Stripped, lowercased and with spaces removed, so " K3M9P-X7Q2Z" becomes "k3m9p-x7q2z".
        String code = typed.strip().toLowerCase(Locale.ROOT).replace(" ", "");
        long now = System.currentTimeMillis();

        if (code.matches("\\d{6}")) {
            String secret = vault.open(a.totpSealed());
            if (secret == null) return Code.WRONG; // the stored secret cannot be unsealed
            // The last used step goes in, and the update below then needs a strictly greater step.
            long step = Totp.matches(secret, code, now, a.totpLastStep());
            if (step < 0) return Code.WRONG;

            // The conditional update is what makes a code usable once.
            try (Connection c = core.database().connection()) {
                // Of two requests with the same code only one changes the row; a newer step
                // already stored also makes this fail.
                return Sql.update(c, "UPDATE panel_accounts SET totp_last_step = ? WHERE uuid = ? AND totp_last_step < ?",
                        step, a.uuid(), step) == 1 ? Code.AUTHENTICATOR : Code.WRONG;
            }
        }

        // Ten characters with an optional hyphen; six digits never get here because the branch
        // above always returns.
        if (code.matches("[a-z0-9]{5}-?[a-z0-9]{5}")) {
            // Restores the stored form, e.g. "k3m9px7q2z" becomes "k3m9p-x7q2z", so the hash
            // matches.
            String normal = code.contains("-") ? code : code.substring(0, 5) + "-" + code.substring(5);
            try (Connection c = core.database().connection()) {
                // Setting used_at only where it is still NULL spends the code once; a second
                // attempt updates nothing.
                return Sql.update(c, "UPDATE panel_recovery_codes SET used_at = ? "
                        + "WHERE uuid = ? AND code_hash = ? AND used_at IS NULL",
                        now, a.uuid(), Sessions.sha256(a.uuid() + ":" + normal)) == 1 ? Code.RECOVERY : Code.WRONG;
            }
        }
        return Code.WRONG;
    }

    /** Milliseconds left on a lock. */
    static long lockedFor(Account a) {
        // Clamped at 0 once the lock has passed.
        return Math.max(0, a.lockedUntil() - System.currentTimeMillis());
    }

    /** @return {@code true} when this failure was what locked the account */
    boolean failed(Account a) throws SQLException {
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            // The row is read again under a lock, so failures handled at the same time each count.
            c.setAutoCommit(false);
            // FOR UPDATE holds the row until commit; if the row is gone the passed account is
            // used.
            a = Sql.one(c, "SELECT " + COLUMNS + " FROM panel_accounts WHERE uuid = ? FOR UPDATE", Accounts::read,
                    a.uuid()).orElse(a);
            // A failure more than 15 minutes after the last one restarts at 1; failures at minutes
            // 0 to 4 reach 5 and lock.
            int count = now - a.failedAt() > FAIL_WINDOW ? 1 : a.failedCount() + 1;
            boolean lock = count >= MAX_FAILS;
            Sql.update(c, "UPDATE panel_accounts SET failed_count = ?, failed_at = ?, locked_until = ? WHERE uuid = ?",
                    lock ? 0 : count, now, lock ? now + LOCK_MILLIS : a.lockedUntil(), a.uuid());
            c.commit();
            return lock;
        }
    }

    void signedIn(UUID uuid) throws SQLException {
        try (Connection c = core.database().connection()) {
            // Success clears the failure count and any lock and records the login time.
            Sql.update(c, "UPDATE panel_accounts SET failed_count = 0, locked_until = 0, last_login_at = ? WHERE uuid = ?",
                    System.currentTimeMillis(), uuid);
        }
    }

    // --- Single-use tokens -----------------------------------------------------------------------

    /**
     * A fresh one-time token, storing only its hash.
     *
     * @return the raw token
     */
    String newToken(UUID uuid, String name, String kind, long lifetimeMillis) throws SQLException {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        // 32 bytes encode to 43 URL-safe characters, inside the 20 to 100 bounds peek accepts.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            // Only the newest token of a kind works per account; tokens expired over a day ago are
            // pruned for everyone.
            Sql.update(c, "DELETE FROM panel_tokens WHERE (uuid = ? AND kind = ?) OR expires_at < ?",
                    uuid, kind, now - TimeUnit.DAYS.toMillis(1));
            Sql.update(c, "INSERT INTO panel_tokens (token_hash, uuid, name, kind, created_at, expires_at) "
                    + "VALUES (?, ?, ?, ?, ?, ?)", Sessions.sha256(token), uuid, name, kind, now, now + lifetimeMillis);
        }
        return token;
    }

    /** Whether a token is usable, without spending it. */
    Optional<Token> peek(String token, String kind) throws SQLException {
        // Out-of-range lengths are refused before hashing or querying.
        if (token == null || token.length() < 20 || token.length() > 100) return Optional.empty();
        try (Connection c = core.database().connection()) {
            // Used and expired tokens never match.
            return Sql.one(c, "SELECT token_hash, uuid, name, kind FROM panel_tokens "
                    + "WHERE token_hash = ? AND kind = ? AND used_at IS NULL AND expires_at > ?",
                    rs -> new Token(rs.getString(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getString(4)),
                    Sessions.sha256(token), kind, System.currentTimeMillis());
        }
    }

    /** Spend a token: single use, won atomically, so two people with the link get one win between them. */
    Optional<Token> use(String token, String kind) throws SQLException {
        Optional<Token> t = peek(token, kind);
        if (t.isEmpty()) return t;
        try (Connection c = core.database().connection()) {
            // The conditional update picks the winner: a second caller updates zero rows and gets
            // empty.
            return Sql.update(c, "UPDATE panel_tokens SET used_at = ? WHERE token_hash = ? AND used_at IS NULL",
                    System.currentTimeMillis(), t.get().hash()) == 1 ? t : Optional.empty();
        }
    }

    // --- A login waiting for its second step -----------------------------------------------------

    String newTicket(UUID uuid, String name, String via, boolean shortLived) {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        // 24 random bytes give a 32-character id.
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        long now = System.currentTimeMillis();
        // Expired tickets are pruned on each creation.
        tickets.values().removeIf(t -> t.expiresAt() < now);
        // Each ticket starts with a fresh wrong-answer counter at zero.
        tickets.put(id, new Ticket(uuid, name, via, shortLived, now + TICKET_MILLIS, new AtomicInteger()));
        return id;
    }

    Optional<Ticket> ticket(String id) {
        Ticket t = id == null ? null : tickets.get(id);
        // A null id gives empty; an expired ticket is removed when it is looked up.
        if (t == null || t.expiresAt() < System.currentTimeMillis()) {
            if (id != null) tickets.remove(id);
            return Optional.empty();
        }
        return Optional.of(t);
    }

    void dropTicket(String id) {
        tickets.remove(id);
    }

    // --- The alert email address -----------------------------------------------------------------

    /** Stores the code to be confirmed and returns it for mailing. Only its hash is kept. */
    String startEmail(UUID uuid, String email) throws SQLException {
        // Six digits with leading zeros, e.g. 4821 becomes "004821".
        String code = String.format("%06d", random.nextInt(1_000_000));
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            // The current address stays until confirmed; the code lasts 30 minutes, and a repeat
            // call replaces the earlier code.
            Sql.update(c, "UPDATE panel_accounts SET email_pending = ?, email_code_hash = ?, "
                    + "email_code_expires = ?, updated_at = ? WHERE uuid = ?",
                    email, Sessions.sha256(uuid + ":" + code), now + TimeUnit.MINUTES.toMillis(30), now, uuid);
        }
        return code;
    }

    /** @return whether the code was right and the pending address is now the account's address */
    boolean confirmEmail(UUID uuid, String code) throws SQLException {
        long now = System.currentTimeMillis();
        try (Connection c = core.database().connection()) {
            // The hash and expiry are checked in the WHERE clause, so only a right code changes
            // the row; clearing the code makes it work once.
            return Sql.update(c, "UPDATE panel_accounts SET email = email_pending, email_verified_at = ?, "
                    + "email_pending = NULL, email_code_hash = NULL, email_code_expires = NULL, updated_at = ? "
                    + "WHERE uuid = ? AND email_pending IS NOT NULL AND email_code_hash = ? AND email_code_expires > ?",
                    now, now, uuid, Sessions.sha256(uuid + ":" + (code == null ? "" : code.replace(" ", ""))), now) == 1;
        }
    }

    /** Removing the address takes the subscriptions with it. */
    void removeEmail(UUID uuid) throws SQLException {
        try (Connection c = core.database().connection()) {
            // notify is emptied too, so no subscriptions remain without an address.
            Sql.update(c, "UPDATE panel_accounts SET email = NULL, email_verified_at = NULL, email_pending = NULL, "
                    + "email_code_hash = NULL, email_code_expires = NULL, notify = '', updated_at = ? WHERE uuid = ?",
                    System.currentTimeMillis(), uuid);
        }
    }

    void setNotify(UUID uuid, Set<String> events) throws SQLException {
        try (Connection c = core.database().connection()) {
            // Joined in the set's iteration order; an empty set stores "", which subscribers
            // leaves out.
            Sql.update(c, "UPDATE panel_accounts SET notify = ?, updated_at = ? WHERE uuid = ?",
                    String.join(",", events), System.currentTimeMillis(), uuid);
        }
    }

    /** Wipe the credentials: password, authenticator, recovery codes, tokens and pending logins.
     *  The address and the alert subscriptions are kept. */
    void reset(UUID uuid) throws SQLException {
        try (Connection c = core.database().connection()) {
            // Afterwards complete is false, because both the password and the authenticator are
            // gone.
            Sql.update(c, "UPDATE panel_accounts SET password_hash = NULL, password_set_at = NULL, totp_secret = NULL, "
                    + "totp_confirmed_at = NULL, totp_last_step = 0, failed_count = 0, locked_until = 0, "
                    + "updated_at = ? WHERE uuid = ?", System.currentTimeMillis(), uuid);
            Sql.update(c, "DELETE FROM panel_recovery_codes WHERE uuid = ?", uuid);
            Sql.update(c, "DELETE FROM panel_tokens WHERE uuid = ?", uuid);
        }
        // In-memory state for the account goes too: its pending secret and any tickets waiting for
        // a second step.
        newTotp.remove(uuid);
        tickets.values().removeIf(t -> t.uuid().equals(uuid));
        changed(uuid);
    }

    static byte[] utf8(String s) {
        // UTF-8 bytes of s; a null s throws NullPointerException.
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
