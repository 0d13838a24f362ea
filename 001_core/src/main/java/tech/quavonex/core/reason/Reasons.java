/*
 * Holds the reason library as a map from sanction kind to its reasons, in a volatile field that
 * reload replaces with a freshly built map, so readers see either the whole old snapshot or the
 * whole new one. reload reads every row in sort-then-name order and groups the rows by kind. add
 * and remove write to the database and then chain reload, so their futures complete only after the
 * snapshot has been refreshed. of builds an instance from rows that are passed in.
 */
package tech.quavonex.core.reason;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.db.Sql;

/**
 * The reason library: the standard reasons for each sanction kind with an
 * optional default duration, kept in an in-memory snapshot per kind and
 * reloaded from the database after every change.
 */
public final class Reasons {

    public enum Kind {
        BAN, MUTE, WARN, REPORT, KICK;

        /**
         * The input is upper-cased with the root locale, so "ban" and "Ban" both give BAN, while
         * an unknown word such as "tempban" gives an empty Optional instead of throwing.
         */
        public static Optional<Kind> parse(String s) {
            try {
                return Optional.of(valueOf(s.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }
    }

    public record Reason(long id, Kind kind, String name, String duration, String description, int sort) {}

    private final QuavonexCore core;
    /**
     * Starts as an empty map, so list and all return nothing until the first reload completes.
     */
    private volatile Map<Kind, List<Reason>> byKind = Map.of();

    public Reasons(QuavonexCore core) {
        this.core = core;
    }

    public CompletableFuture<Void> reload() {
        if (core.database() == null) {
            return CompletableFuture.completedFuture(null);
        }
        return core.database().query(
                "SELECT id, kind, name, duration, description, sort FROM reasons ORDER BY sort, name",
                rs -> new Reason(rs.getLong(1), Kind.valueOf(rs.getString(2)),
                        rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6))
        ).thenAccept(this::set);
    }

    private void set(List<Reason> rows) {
        // The map is filled in a new local and then assigned in one step, so a concurrent reader
        // never sees a half-built map. Each kind's list keeps the query order. A kind with no rows
        // gets no entry, and list covers that case with an empty default.
        Map<Kind, List<Reason>> map = new EnumMap<>(Kind.class);
        for (Reason r : rows) {
            map.computeIfAbsent(r.kind(), k -> new ArrayList<>()).add(r);
        }
        this.byKind = map;
    }

    /** Builds an instance without a database from the given rows. */
    public static Reasons of(List<Reason> rows) {
        Reasons out = new Reasons(null);
        out.set(rows);
        return out;
    }

    public List<Reason> list(Kind kind) {
        return byKind.getOrDefault(kind, List.of());
    }

    public List<Reason> all() {
        // The lists are concatenated in EnumMap key order (BAN, MUTE, WARN, REPORT, KICK), and
        // each one stays in sort-then-name order.
        List<Reason> out = new ArrayList<>();
        byKind.values().forEach(out::addAll);
        return out;
    }

    /** Case-insensitive lookup by name. */
    public Optional<Reason> find(Kind kind, String name) {
        // The given name is stripped of surrounding whitespace before comparing, so " Hacking "
        // matches a stored "hacking"; the first match in sort order wins.
        return list(kind).stream().filter(r -> r.name().equalsIgnoreCase(name.strip())).findFirst();
    }

    public CompletableFuture<Boolean> add(Kind kind, String name, String duration, String description) {
        // The boolean is held until reload finishes, so a caller sees the updated list as soon as
        // this future completes.
        return core.database().async(c -> {
            // The new entry's sort is the kind's current maximum plus 10, or 10 if the kind has no
            // rows yet; for example, existing sorts 10 and 20 give 30.
            int sort = (int) Sql.count(c,
                    "SELECT COALESCE(MAX(sort), 0) + 10 FROM reasons WHERE kind = ?", kind);
            // On a duplicate key the existing row keeps its sort and takes the new duration, and
            // it keeps its old description when the new one is null. The result is true when any
            // row is reported as affected.
            return Sql.update(c, """
                            INSERT INTO reasons (kind, name, duration, description, sort) VALUES (?, ?, ?, ?, ?)
                            ON DUPLICATE KEY UPDATE duration = VALUES(duration), description = COALESCE(VALUES(description), description)""",
                    kind, name, duration, description, sort) > 0;
        }).thenCompose(ok -> reload().thenApply(v -> ok));
    }

    public CompletableFuture<Boolean> remove(Kind kind, String name) {
        // The result is true only when at least one row was deleted; reload runs in either case.
        return core.database()
                .update("DELETE FROM reasons WHERE kind = ? AND name = ?", kind, name)
                .thenCompose(n -> reload().thenApply(v -> n > 0));
    }
}
