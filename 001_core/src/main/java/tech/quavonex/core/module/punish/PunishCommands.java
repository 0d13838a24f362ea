package tech.quavonex.core.module.punish;

import com.velocitypowered.api.command.CommandSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.StringJoiner;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.anticheat.AnticheatModule;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.player.Target;
import tech.quavonex.core.reason.Reasons;
import tech.quavonex.core.util.Durations;
import tech.quavonex.core.util.Pager;
import tech.quavonex.core.util.Times;

import static tech.quavonex.core.command.StaffCommand.p;

/**
 * The moderation command set ({@code /ban}, {@code /mute}, {@code /kick}, {@code /warn}, the un-verbs, and the
 * read-only {@code /check} / {@code /history} / {@code /warns} / {@code /banlist}), all sharing one parse
 * ({@link #parse}). Targets are resolved through the player lookup; the actual work is done by the
 * {@link PunishmentsModule}, these are the thin front-ends.
 */
public final class PunishCommands {

    /** Lets a staffer bypass the preset-reason rules and use free-text reasons and typed durations. */
    public static final String CUSTOM = "shottycore.punish.custom";

    private final QuavonexCore core;
    private final PunishmentsModule module;

    PunishCommands(QuavonexCore core, PunishmentsModule module) {
        this.core = core;
        this.module = module;
    }

    void register() {
        // Ban and tempban share one permission and differ only in needsTime.
        module.add(punish("shottycore.ban", "ban", Punishment.Type.BAN, false, false), "ban");
        module.add(punish("shottycore.ban", "tempban", Punishment.Type.BAN, true, false), "tempban");
        module.add(punish("shottycore.ban.ip", "ipban", Punishment.Type.BAN, false, true), "ipban", "banip");
        module.add(punish("shottycore.mute", "mute", Punishment.Type.MUTE, false, false), "mute");
        module.add(punish("shottycore.mute", "tempmute", Punishment.Type.MUTE, true, false), "tempmute");
        module.add(punish("shottycore.kick", "kick", Punishment.Type.KICK, false, false), "kick");
        module.add(punish("shottycore.warn", "warn", Punishment.Type.WARN, false, false), "warn");

        module.add(undo("unban", Punishment.Type.BAN), "unban", "pardon");
        module.add(undo("unmute", Punishment.Type.MUTE), "unmute");
        module.add(undo("unwarn", Punishment.Type.WARN), "unwarn");

        module.add(StaffCommand.of(core, "shottycore.history", "check", this::check), "check");
        module.add(StaffCommand.of(core, "shottycore.history", "history", (s, l, a) -> history(s, a, null)), "history");
        module.add(StaffCommand.of(core, "shottycore.history", "warns", (s, l, a) -> history(s, a, Punishment.Type.WARN)),
            "warns", "warnings");
        // Banlist takes no name, so its tab completion is always empty.
        module.add(StaffCommand.of(core, "shottycore.history", "banlist", this::banlist, (s, a) -> List.of()),
            "banlist");
    }

    // ---- Shared parse ----

    /**
     * The parsed punish tail: an optional leading duration, an optional {@code -s}/{@code --silent}
     * anywhere in the line, and the remaining words as the reason. A leading token is taken as a
     * duration only when the whole line isn't itself a listed preset reason.
     */
    public record Parsed(OptionalLong duration, String reason, boolean silent, boolean typed,
                         boolean preset) {}

    /** @param from the arg index where the reason tail starts */
    public static Parsed parse(String[] args, int from, Reasons reasons, Reasons.Kind kind) {
        // Copy into an ArrayList because the list returned by Arrays.asList is fixed-size, and the
        // removeIf and remove calls below would fail on it. Math.min keeps subList in range when
        // the reason tail starts past the last arg: with one arg and from 1 the list is simply
        // empty.
        List<String> words = new ArrayList<>(Arrays.asList(args).subList(Math.min(from, args.length), args.length));
        // Every -s or --silent is dropped wherever it appears and in any letter case. Silent is
        // true if at least one was removed.
        boolean silent = words.removeIf(w -> w.equalsIgnoreCase("-s") || w.equalsIgnoreCase("--silent"));
        OptionalLong duration = OptionalLong.empty();
        // A listed preset always means what it says: "1d" or "7d" can be reasons. Only a line that
        // isn't itself a listed reason can have a typed duration peeled from its front.
        String whole = String.join(" ", words).strip();
        // Checked against the whole line before any token is peeled, so a preset named like a
        // duration stays a reason.
        boolean listed = kind != null && reasons != null && reasons.find(kind, whole).isPresent();
        if (!words.isEmpty() && !listed) {
            // Only the first remaining word is tried as a duration; later words always stay in the
            // reason.
            duration = Durations.parse(words.get(0));
            if (duration.isPresent()) words.remove(0);
        }
        // Typed means only a duration written by the staffer. A duration that comes from the
        // preset further down does not set it.
        boolean typed = duration.isPresent();
        boolean fromList = false;
        String reason = String.join(" ", words).strip();
        if (kind != null && reasons != null) {
            // The second lookup runs on what is left after peeling. For example, "7d spam" can
            // match a preset "spam" with a typed 7d.
            Optional<Reasons.Reason> preset = reasons.find(kind, reason);
            if (preset.isPresent()) {
                fromList = true;
                // The reason becomes the preset's own name, as stored in the list, not the text
                // typed.
                reason = preset.get().name();
                // A typed duration always wins over the preset's duration.
                if (duration.isEmpty() && preset.get().duration() != null)
                    duration = Durations.parse(preset.get().duration());
            }
        }
        return new Parsed(duration, reason, silent, typed, fromList);
    }

    /** The moderation kind a punishment type's reasons live under. */
    public static Reasons.Kind kindOf(Punishment.Type type) {
        // An exhaustive switch, so adding a Type constant will not compile until it is mapped
        // here.
        return switch (type) {
            case BAN -> Reasons.Kind.BAN;
            case MUTE -> Reasons.Kind.MUTE;
            case WARN -> Reasons.Kind.WARN;
            case KICK -> Reasons.Kind.KICK;
        };
    }

    /** Bans, mutes and kicks must use a listed reason; warns take free text. */
    public static boolean listOnly(Punishment.Type type) {
        return type == Punishment.Type.BAN || type == Punishment.Type.MUTE || type == Punishment.Type.KICK;
    }

    /**
     * The lang key explaining why a list-only punishment is refused, or {@code null} if it is allowed:
     * the kind has no presets, the reason isn't a preset, or a duration was typed for a preset
     * (kicks have no duration, so that last rule doesn't apply to them).
     */
    public static String listProblem(Reasons reasons, Punishment.Type type, boolean fromList, boolean typedDuration) {
        // Warns are never refused here.
        if (!listOnly(type)) return null;
        if (reasons.list(kindOf(type)).isEmpty()) return "punish.no-presets";
        if (!fromList) return "punish.preset-only";
        // The checks run in this order, so an empty preset list is reported before a reason that
        // isn't a preset.
        return (typedDuration && type != Punishment.Type.KICK) ? "punish.preset-duration" : null;
    }

    /** The menu for a list-only refusal: every preset and its duration ("permanent" where it has none). */
    public static String listed(Reasons reasons, Punishment.Type type) {
        StringJoiner out = new StringJoiner(", ");
        for (Reasons.Reason r : reasons.list(kindOf(type))) {
            OptionalLong time = r.duration() == null ? OptionalLong.empty() : Durations.parse(r.duration());
            out.add(type == Punishment.Type.KICK ? r.name()
                : r.name() + " (" + (time.isEmpty() ? "permanent" : Durations.format(time.getAsLong())) + ")");
        }
        return out.toString();
    }

    // ---- Issuing ----

    /**
     * One issuing command. {@code needsTime} demands an explicit duration (the temp- variants) — a
     * bare {@code /ban} still works (permanent for bans/mutes, a plain kick for kicks).
     */
    private StaffCommand punish(String permission, String usage, Punishment.Type type,
                                boolean needsTime, boolean ip) {
        return StaffCommand.of(core, permission, usage, (src, label, args) -> {
            StaffCommand.need(args.length >= 1);
            Parsed in = parse(args, 1, core.reasons(), kindOf(type));
            // The custom permission skips all preset-list checks.
            boolean custom = src.hasPermission(CUSTOM);
            // The refusal names the type, command, player and reason that were sent, plus the preset list.
            String problem = custom ? null : listProblem(core.reasons(), type, in.preset(), in.typed());
            if (problem != null) {
                src.sendMessage(core.lang().get(problem,
                    p("type", type.name().toLowerCase(Locale.ROOT)), p("command", label), p("player", args[0]),
                    p("reason", in.reason()), p("reasons", listed(core.reasons(), type))));
                return;
            }
            // A duration of -1 counts as no time, so temp commands refuse it just like a missing
            // one.
            if (needsTime && (in.duration().isEmpty() || in.duration().getAsLong() == Durations.PERMANENT)) throw new StaffCommand.Usage();
            // Reasons are optional unless the config turns on require-reason; it defaults to
            // false.
            if (in.reason().isEmpty() && core.config().bool("punishments.require-reason", false))
                throw new StaffCommand.Usage();

            // Kicks never carry a duration, and -1 leaves millis null, which means no expiry.
            Long millis = null;
            if (type != Punishment.Type.KICK && in.duration().isPresent()
                    && in.duration().getAsLong() != Durations.PERMANENT) millis = in.duration().getAsLong();
            // Warns are never treated as permanent here, even with no duration.
            boolean permanent = millis == null && (type == Punishment.Type.BAN || type == Punishment.Type.MUTE)
                // A preset that is permanent by itself needs no extra permission.
                && (!in.preset() || in.typed());
            // The ".ip" part is stripped, so ipban needs shottycore.ban.perm, the same as ban. The
            // global shottycore.punish.perm also grants it.
            if (permanent && !src.hasPermission(permission.replace(".ip", "") + ".perm")
                    && !src.hasPermission("shottycore.punish.perm")) {
                src.sendMessage(core.lang().get("punish.no-perm-permanent"));
                return;
            }
            // An effectively final copy, so the async lambdas below can capture it.
            final Long duration = millis;
            // The lookup is async; every reply to the sender happens in its callback.
            core.lookup().find(args[0]).thenAccept(found -> {
                if (found.isEmpty()) {
                    src.sendMessage(core.lang().get("player-not-found", p("player", args[0])));
                    return;
                }
                module.punish(Actor.of(src),
                        new PunishmentsModule.Request(type, found.get(), duration, in.reason(), in.silent(), ip))
                    .whenComplete((o, err) -> {
                        if (err != null) {
                            core.logger().error("Punish failed", err);
                            src.sendMessage(core.lang().get("error"));
                            return;
                        }
                        src.sendMessage(o.ok()
                            ? core.lang().get(o.key(), module.tags(o.punishment()))
                            : core.lang().get(o.key(), p("player", found.get().name())));
                    });
            });
        }, (src, args) -> {
            // Names first, then the preset reasons for the kind. For holders of the custom permission a
            // valid duration right after the name shifts the reason completion one word further.
            if (args.length <= 1) return core.lookup().suggest(src, args.length == 0 ? "" : args[0]);
            List<String> names = core.reasons().list(kindOf(type)).stream().map(Reasons.Reason::name).toList();
            // The duration shift applies only when args[1] parses as a duration and the sender has
            // the custom permission; otherwise the reason starts at args[1].
            int from = Durations.parse(args[1]).isPresent() && src.hasPermission(CUSTOM) ? 2 : 1;
            return StaffCommand.startingWith(StaffCommand.join(args, from), names);
        });
    }

    // ---- Un-verbs ----

    /** {@code /unban <player|#id> [reason]}, {@code /unmute}, {@code /unwarn}. A first arg starting with # is a punishment id. */
    private StaffCommand undo(String usage, Punishment.Type type) {
        return StaffCommand.of(core, "shottycore.undo", usage, (src, label, args) -> {
            StaffCommand.need(args.length >= 1);
            String reason = StaffCommand.join(args, 1);
            Actor staff = Actor.of(src);
            // A bare "#" or a non-number after it fails to parse and shows usage.
            if (args[0].startsWith("#")) {
                long id;
                try { id = Long.parseLong(args[0].substring(1)); } catch (NumberFormatException e) { throw new StaffCommand.Usage(); }
                // Revoking by id passes no type, so this call does not filter on the command's
                // type.
                module.revoke(staff, id, reason).thenAccept(o -> reply(src, o, args[0]));
                return;
            }
            core.lookup().find(args[0]).thenAccept(found -> {
                if (found.isEmpty()) {
                    src.sendMessage(core.lang().get("player-not-found", p("player", args[0])));
                    return;
                }
                module.revokeActive(staff, found.get().uuid(), type, reason).thenAccept(o -> reply(src, o, found.get().name()));
            });
        });
    }

    private void reply(CommandSource src, PunishmentsModule.Outcome o, String who) {
        src.sendMessage(o.ok() ? core.lang().get(o.key(), module.tags(o.punishment()))
            : core.lang().get(o.key(), p("player", who)));
    }

    // ---- Read-only: /check, /history, /warns, /banlist ----

    private String state(Punishment x) {
        long now = System.currentTimeMillis();
        // The order matters: kicks first, then lifted, then past expiry by clock (even if still
        // flagged active), then active. Anything left falls through to expired.
        if (x.type() == Punishment.Type.KICK) return core.lang().raw("history.state-kick");
        if (x.removedAt() != null) return core.lang().raw("history.state-lifted").replace("<staff>", String.valueOf(x.removedByName()));
        if (x.expiresAt() != null && x.expiresAt() <= now) return core.lang().raw("history.state-expired");
        if (x.active()) return core.lang().raw("history.state-active")
            .replace("<remaining>", x.permanent() ? "permanent" : Durations.format(x.expiresAt() - now) + " left");
        return core.lang().raw("history.state-expired");
    }

    private TagResolver[] lineTags(Punishment x) {
        List<TagResolver> tags = new ArrayList<>(List.of(module.tags(x)));
        // The state string is raw lang text, so it is inserted as parsed MiniMessage to render its
        // tags.
        tags.add(Placeholder.parsed("state", state(x)));
        tags.add(p("type", x.type().name() + (x.ipBased() ? " (IP)" : "")));
        tags.add(p("short", Times.shortDate(x.createdAt())));
        return tags.toArray(TagResolver[]::new);
    }

    private void check(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length >= 1);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", p("player", args[0])));
                return;
            }
            Target t = found.get();
            // One timestamp is shared by both queries so they agree on what has expired.
            long now = System.currentTimeMillis();
            core.database().async(c -> {
                List<Punishment> current = Sql.query(c,
                    "SELECT " + Punishment.COLUMNS + " FROM punishments WHERE active AND (expires_at IS NULL OR expires_at > ?)"
                        + " AND type IN ('BAN', 'MUTE') AND (target_uuid = ? OR (ip_based AND target_ip = ?)) ORDER BY created_at DESC",
                    Punishment.MAPPER, now, t.uuid(), t.lastIp() == null ? "" : t.lastIp());
                long warns = Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE target_uuid = ? AND type = 'WARN' AND active"
                    + " AND (expires_at IS NULL OR expires_at > ?)", t.uuid(), now);
                long total = Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE target_uuid = ?", t.uuid());
                // Positions must match the reads below: 0 is the list, 1 the warn count, 2 the
                // total.
                return new Object[]{current, warns, total};
            }).thenAccept(res -> {
                @SuppressWarnings("unchecked") List<Punishment> current = (List<Punishment>) res[0];
                src.sendMessage(core.lang().get("check.header", p("player", t.name())));
                Optional<Punishment> ban = current.stream().filter(x -> x.type() == Punishment.Type.BAN).findFirst();
                Optional<Punishment> mute = current.stream().filter(x -> x.type() == Punishment.Type.MUTE).findFirst();
                src.sendMessage(ban.map(b -> core.lang().get("check.banned", lineTags(b))).orElseGet(() -> core.lang().get("check.not-banned")));
                src.sendMessage(mute.map(m -> core.lang().get("check.muted", lineTags(m))).orElseGet(() -> core.lang().get("check.not-muted")));
                // The total counts every row for the player, including lifted and expired ones.
                src.sendMessage(core.lang().get("check.warns", p("warns", res[1]), p("total", res[2]),
                    p("player", t.name())));
            });
        });
    }

    /** The shared history page; {@code only} filters to one type (the /warns case, {@code null} = all). */
    private void history(CommandSource src, String[] args, Punishment.Type only) {
        StaffCommand.need(args.length >= 1);
        int page = StaffCommand.page(args, 1);
        core.lookup().find(args[0]).thenAccept(found -> {
            if (found.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", p("player", args[0])));
                return;
            }
            Target t = found.get();
            // The filter text comes only from an enum constant's name.
            String filter = only == null ? "" : " AND type = '" + only.name() + "'";
            // The count and the page query share the same filter, so the footer total matches the
            // rows shown. Pages hold 8 rows, hard-coded here and in banlist.
            core.database().async(c -> Map.entry(
                Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE target_uuid = ?" + filter, t.uuid()),
                Sql.query(c, "SELECT " + Punishment.COLUMNS
                        + " FROM punishments WHERE target_uuid = ?" + filter + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                    Punishment.MAPPER, t.uuid(), Pager.SIZE, Pager.offset(page)))).thenAccept(res -> {
                // With no rows, only the none message is sent, with no header or footer.
                if (res.getKey() == 0) {
                    src.sendMessage(core.lang().get(only == null ? "history.none" : "history.none-warns", p("player", t.name())));
                } else {
                    src.sendMessage(core.lang().get(only == null ? "history.header" : "history.header-warns",
                        p("player", t.name()), p("count", res.getKey())));
                    for (Punishment x : res.getValue()) src.sendMessage(core.lang().get("history.line", lineTags(x)));
                    src.sendMessage(Pager.footer(core.lang(), (only == null ? "/history " : "/warns ") + t.name(), page, res.getKey()));
                }
                // On the first page of the full history, append the anticheat summary line if that module is loaded.
                if (only == null && page <= 1) core.modules().get("anticheat", AnticheatModule.class)
                    .ifPresent(ac -> ac.historyLine(t.uuid(), t.name())
                        .thenAccept(line -> line.ifPresent(src::sendMessage)));
            });
        });
    }

    private void banlist(CommandSource src, String label, String[] args) {
        // Banlist takes no player, so its page number is arg 0.
        int page = StaffCommand.page(args, 0);
        long now = System.currentTimeMillis();
        // The count and the page use the same ban filter and the same now, so the totals line up.
        core.database().async(c -> Map.entry(
            Sql.count(c, "SELECT COUNT(*) FROM punishments WHERE type = 'BAN' AND active"
                + " AND (expires_at IS NULL OR expires_at > ?)", now),
            Sql.query(c, "SELECT " + Punishment.COLUMNS
                + " FROM punishments WHERE type = 'BAN' AND active AND (expires_at IS NULL OR expires_at > ?)"
                + " ORDER BY created_at DESC LIMIT ? OFFSET ?",
                Punishment.MAPPER, now, Pager.SIZE, Pager.offset(page)))).thenAccept(res -> {
            if (res.getKey() == 0) {
                src.sendMessage(core.lang().get("banlist.none"));
                return;
            }
            src.sendMessage(core.lang().get("banlist.header", p("count", res.getKey())));
            for (Punishment x : res.getValue()) src.sendMessage(core.lang().get("banlist.line", lineTags(x)));
            src.sendMessage(Pager.footer(core.lang(), "/banlist", page, res.getKey()));
        });
    }
}
