/*
 * Implements the /reasons staff command over the reason library, with the subcommands list (the
 * default when no arguments are given), add, and remove or delete. Listing and completions read
 * the in-memory snapshot. Changes go through Reasons.add or remove, and only after that future
 * completes does the command write an audit entry (with the actor taken from the command source)
 * and reply using language keys. Missing or bad arguments throw StaffCommand.Usage, either through
 * need or directly.
 */
package tech.quavonex.core.reason;

import static tech.quavonex.core.command.StaffCommand.need;
import static tech.quavonex.core.command.StaffCommand.p;

import com.velocitypowered.api.command.CommandSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.player.Actor;
import tech.quavonex.core.util.Durations;

/** {@code /reasons} — view and edit the standard reason library. */
public final class ReasonsCommand {

    private final QuavonexCore core;

    public ReasonsCommand(QuavonexCore core) {
        this.core = core;
    }

    public StaffCommand build() {
        return StaffCommand.of(core, "shottycore.reasons", "reasons", this::reasons, this::suggestReasons);
    }

    private List<String> suggestReasons(CommandSource src, String[] args) {
        // Completion depends on the argument position: the first word completes a subcommand, the
        // second a kind, and after "remove" the remaining words, joined from index 2, are matched
        // against the existing reason names of that kind.
        if (args.length <= 1) return StaffCommand.startingWith(args.length == 0 ? "" : args[0], List.of("list", "add", "remove"));
        if (args.length == 2) return StaffCommand.startingWith(args[1], List.of("ban", "mute", "warn", "report"));
        if (args[0].equalsIgnoreCase("remove")) {
            return Reasons.Kind.parse(args[1])
                    .map(k -> StaffCommand.startingWith(StaffCommand.join(args, 2),
                            core.reasons().list(k).stream().map(Reasons.Reason::name).toList()))
                    .orElse(List.of());
        }
        return List.of();
    }

    private void reasons(CommandSource src, String label, String[] args) {
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> {
                // A kind word that does not parse gives an empty filter, so every kind is shown;
                // for example, "/reasons list mute" shows only mutes, while "/reasons list foo"
                // shows them all.
                Optional<Reasons.Kind> only = args.length > 1 ? Reasons.Kind.parse(args[1]) : Optional.empty();
                src.sendMessage(core.lang().get("reasons.header"));
                for (Reasons.Kind k : Reasons.Kind.values()) {
                    if (only.isPresent() && only.get() != k) continue;
                    List<Reasons.Reason> list = core.reasons().list(k);
                    src.sendMessage(core.lang().get("reasons.kind",
                            p("kind", k.name().toLowerCase(Locale.ROOT)), p("count", list.size())));
                    for (Reasons.Reason r : list) {
                        // The message key depends on whether the reason has a duration;
                        // String.valueOf turns a null duration into the text "null" for the time
                        // placeholder.
                        src.sendMessage(core.lang().get(r.duration() == null ? "reasons.line" : "reasons.line-time",
                                p("name", r.name()), p("time", String.valueOf(r.duration())),
                                p("kind", k.name().toLowerCase(Locale.ROOT))));
                    }
                }
            }
            case "add" -> {
                need(args.length >= 3);
                Reasons.Kind kind = Reasons.Kind.parse(args[1]).orElseThrow(StaffCommand.Usage::new);
                // Reports carry no duration — the whole tail is the name.
                List<String> words = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
                String time = null;
                // The last word is taken as the duration only when at least two words remain and
                // Durations.parse accepts it, so the name can never be empty. For example,
                // assuming "30d" parses, "ban Hacking 30d" gives the name "Hacking" and the time
                // "30d", while "ban 30d" keeps "30d" as the name.
                if (kind != Reasons.Kind.REPORT && words.size() > 1
                        && Durations.parse(words.getLast()).isPresent()) {
                    time = words.removeLast().toLowerCase(Locale.ROOT);
                }
                String name = String.join(" ", words);
                // Names longer than 64 characters, or containing <, >, a quote or a backslash, are
                // rejected with the same reasons.too-long message.
                if (name.length() > 64 || name.matches(".*[<>'\"\\\\].*")) {
                    src.sendMessage(core.lang().get("reasons.too-long"));
                    return;
                }
                // time is reassigned above, so this final copy is what the lambda below captures.
                final String duration = time;
                // The description is passed as null, so re-adding an existing name keeps its
                // stored description. The boolean result is not checked, so the audit entry and
                // the "added" reply follow any normal completion.
                core.reasons().add(kind, name, duration, null).thenRun(() -> {
                    core.audit().record(Actor.of(src), "reasons.add",
                            kind.name().toLowerCase(Locale.ROOT) + ": " + name, duration);
                    src.sendMessage(core.lang().get(duration == null ? "reasons.added" : "reasons.added-time",
                            p("name", name), p("kind", kind.name().toLowerCase(Locale.ROOT)),
                            p("time", String.valueOf(duration))));
                });
            }
            case "remove", "delete" -> {
                need(args.length >= 3);
                Reasons.Kind kind = Reasons.Kind.parse(args[1]).orElseThrow(StaffCommand.Usage::new);
                // The remaining arguments from index 2 onward form the name, so names containing
                // spaces work.
                String name = StaffCommand.join(args, 2);
                core.reasons().remove(kind, name).thenAccept(ok -> {
                    // The audit entry is written only when a row was actually deleted, while the
                    // reply chooses between removed and not-found from the same flag.
                    if (ok) {
                        core.audit().record(Actor.of(src), "reasons.remove",
                                kind.name().toLowerCase(Locale.ROOT) + ": " + name, null);
                    }
                    src.sendMessage(core.lang().get(ok ? "reasons.removed" : "reasons.not-found",
                            p("name", name), p("kind", kind.name().toLowerCase(Locale.ROOT))));
                });
            }
            // Any other subcommand word throws Usage.
            default -> throw new StaffCommand.Usage();
        }
    }
}
