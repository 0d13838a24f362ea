/*
 * Lets players set a display nickname, stored in the nicknames table by UUID and sent to the
 * backends through the chat guard channel as the configured mark plus the nick. The nicks map
 * caches nicks for online players only: login and enable fill it from the database, quit and
 * disable empty it, and /nick updates it after a successful write, then pushes. /nick first checks
 * the nick's shape and blocked words, then in one database task rejects a nick that another player
 * holds, either as a name or as a nick. Whether a nick is shown is worked out again on each push
 * from the server-switches module, if that module is present. /realname does the reverse lookup
 * through nick_lower joined to the players table.
 */
package tech.quavonex.core.module.nick;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import tech.quavonex.core.QuavonexCore;
import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.command.StaffCommand;
import tech.quavonex.core.db.Sql;
import tech.quavonex.core.module.AbstractModule;
import tech.quavonex.core.module.switches.SwitchesModule;

/**
 * Nicknames: a changed display name.
 *
 * <p>A player sets their own nick with {@code /nick}, or anyone with {@code shottycore.nick.others}
 * sets another's. It is stored keyed on the UUID, so it outlives every restart.
 *
 * <p>{@code /realname} works the other way, turning a nick back into a player.
 */
public final class NickModule extends AbstractModule {

    /**
     * Only the two-argument form of /nick checks this permission; access to both commands as a
     * whole comes from the nick.permission config value.
     */
    public static final String OTHERS = "shottycore.nick.others";

    /** A Minecraft name. */
    static final Pattern VALID = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /**
     * Reads through shown(), so a player with no entry here is sent an empty string even if the
     * database holds a nick for them.
     */
    private final Map<UUID, String> nicks = new ConcurrentHashMap<>();
    /**
     * Kept as one instance so that onDisable hands the chat guard the same object that enable
     * registered.
     */
    private final Consumer<Player> onConnect = this::push;

    public NickModule(QuavonexCore core) {
        super(core);
    }

    @Override
    public String id() {
        return "nicknames";
    }

    @Override
    public boolean onByDefault() {
        return true;
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public void enable() {
        listen(this);
        String perm = core.config().string("nick.permission", "");
        command(StaffCommand.of(core, perm, "nick", this::nick), "nick", "nickname");
        // The completer always returns an empty list, so /realname never suggests anything.
        command(StaffCommand.of(core, perm, "realname", this::realName, (src, args) -> List.of()),
                "realname");

        // Sends the player's nick again whenever the chat guard reports them connecting.
        core.chatGuard().onConnect(onConnect);
        // When a server's switches change, resend the nicks of everyone on that server.
        core.modules().get("server-switches", SwitchesModule.class)
                .ifPresent(sw -> sw.onChange(server -> core.proxy().getAllPlayers().stream()
                        .filter(pl -> server.equals(serverOf(pl)))
                        .forEach(this::push)));
        // Players who are already online when the module is enabled get no PostLoginEvent, so
        // their nicks are loaded here.
        core.proxy().getAllPlayers().forEach(this::load);
    }

    @Override
    protected void onDisable() {
        core.chatGuard().removeConnectHook(onConnect);
        nicks.clear();
    }

    @Subscribe
    public void onLogin(PostLoginEvent event) {
        load(event.getPlayer());
    }

    @Subscribe
    public void onQuit(DisconnectEvent event) {
        nicks.remove(event.getPlayer().getUniqueId());
    }

    private void load(Player pl) {
        core.database()
                .one("SELECT nick FROM nicknames WHERE uuid = ?",
                        rs -> rs.getString(1), pl.getUniqueId().toString())
                .thenAccept(nick -> nick.ifPresent(n -> {
                    // The push happens only when a row exists, so a player without a nick is sent
                    // nothing at login.
                    nicks.put(pl.getUniqueId(), n);
                    push(pl);
                }));
    }

    private static String serverOf(Player pl) {
        // Null when the player is not on a backend; the switch-change filter then never matches
        // them, because server.equals(null) is false.
        return pl.getCurrentServer()
                .map(s -> s.getServerInfo().getName())
                .orElse(null);
    }

    // ---- what gets shown ---------------------------------------------------

    /** What {@code pl} is shown as right now, or an empty string when not shown like that here. */
    String shown(Player pl) {
        String nick = nicks.get(pl.getUniqueId());
        // No nick is shown on a server where the nick command is switched off.
        boolean onHere = core.modules().get("server-switches", SwitchesModule.class)
                .map(sw -> sw.on(serverOf(pl), "cmd:nick"))
                .orElse(true);
        // With mark "~" and nick "Bob" this gives "~Bob". A missing nick or a switched-off server
        // gives "", which also tells the receiver to show the real name.
        return nick != null && onHere ? core.config().string("nick.mark", "~") + nick : "";
    }

    /**
     * Sends what this player should be shown as through the chat guard channel.
     */
    private void push(Player pl) {
        String shown = shown(pl);
        UUID id = pl.getUniqueId();
        core.chatGuard().send(pl, ChatGuard.NICK, out -> {
            // The layout is the UUID as two longs, most significant first, followed by the shown
            // string as UTF, and the receiving side must read it in that order.
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
            out.writeUTF(shown);
        });
    }

    // ---- /nick -------------------------------------------------------------

    private void nick(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length == 1 || args.length == 2);
        if (args.length == 1) {
            if (!(src instanceof Player pl)) {
                src.sendMessage(core.lang().get("players-only"));
                return;
            }
            // The player's own username is passed so that typing it clears the nick instead of
            // setting it.
            change(src, pl.getUniqueId(), pl.getUsername(), args[0], false);
            return;
        }
        // The permission is checked before the name lookup, so an unpermitted sender causes no
        // lookup or database work.
        if (!src.hasPermission(OTHERS)) {
            src.sendMessage(core.lang().get("no-permission"));
            return;
        }
        core.lookup().find(args[0]).whenComplete((t, err) -> {
            if (err != null) {
                src.sendMessage(core.lang().get("error"));
            } else if (t.isEmpty()) {
                src.sendMessage(core.lang().get("player-not-found", StaffCommand.p("player", args[0])));
            } else {
                // The target's uuid and canonical name come from the lookup, not from the typed
                // argument.
                change(src, t.get().uuid(), t.get().name(), args[1], true);
            }
        });
    }

    private static boolean meansOff(String wanted, String ownName) {
        String w = wanted.toLowerCase(Locale.ROOT);
        // For a player named Steve, "steve", "OFF", "Reset" and "none" all clear the nick.
        return w.equals("off") || w.equals("reset") || w.equals("none")
                || w.equalsIgnoreCase(ownName);
    }

    /** Why a nick may not be used, or empty when it may. */
    static Optional<String> problem(String wanted, List<String> blockedWords) {
        // The nick must be 3 to 16 letters, digits or underscores, so "~Bob" and "ab" both fail.
        if (!VALID.matcher(wanted).matches()) {
            return Optional.of("nick.invalid");
        }
        String lower = wanted.toLowerCase(Locale.ROOT);
        for (String word : blockedWords) {
            // This is a case-insensitive substring test: a blocked word "ass" rejects "Classy".
            // Blank entries are skipped because every string contains the empty string.
            if (!word.isBlank() && lower.contains(word.toLowerCase(Locale.ROOT))) {
                return Optional.of("nick.blocked");
            }
        }
        return Optional.empty();
    }

    private void change(CommandSource src, UUID target, String targetName, String wanted,
                        boolean other) {
        // Captured before the async steps so the inserted row records who set the nick.
        String byUuid = StaffCommand.uuidOf(src);
        if (meansOff(wanted, targetName)) {
            // Deleting when no row exists still succeeds, so clearing an absent nick still reports
            // it as cleared.
            core.database()
                    .update("DELETE FROM nicknames WHERE uuid = ?", target.toString())
                    .whenComplete((n, err) -> {
                        if (err != null) {
                            src.sendMessage(core.lang().get("error"));
                            return;
                        }
                        applied(target, null);
                        src.sendMessage(core.lang().get(other ? "nick.cleared-other" : "nick.cleared",
                                StaffCommand.p("player", targetName)));
                        if (other) {
                            // An audit record is written only when a nick is cleared on someone
                            // else.
                            core.audit().record(src, "nick.clear", targetName, null);
                        }
                    });
            return;
        }

        Optional<String> problem = problem(wanted,
                core.config().stringList("nick.blocked-words"));
        if (problem.isPresent()) {
            src.sendMessage(core.lang().get(problem.get()));
            return;
        }

        // A nick must point at one player alone: it may not be another player's name, and two
        // players cannot share one nick.
        core.lookup().find(wanted).thenCompose(sameName -> {
            // A nick equal to another known player's name is refused, so that player's name keeps
            // pointing at them.
            if (sameName.isPresent() && !sameName.get().uuid().equals(target)) {
                return CompletableFuture.completedFuture(Boolean.FALSE);
            }
            return core.database().async(c -> {
                // nick_lower makes uniqueness case-insensitive: "Bob" and "bob" count as the same
                // nick.
                String lower = wanted.toLowerCase(Locale.ROOT);
                Optional<String> holder = Sql.one(c,
                        "SELECT uuid FROM nicknames WHERE nick_lower = ?", rs -> rs.getString(1), lower);
                // A holder equal to the target means the target is re-setting their own nick, for
                // example "bob" to "Bob", which is allowed.
                if (holder.isPresent() && !holder.get().equals(target.toString())) {
                    return false;
                }
                try {
                    // The old row is deleted before the insert, so the target ends with at most
                    // one nick row.
                    Sql.update(c, "DELETE FROM nicknames WHERE uuid = ?", target.toString());
                    Sql.update(c,
                            "INSERT INTO nicknames (uuid, nick, nick_lower, set_at, set_by) VALUES (?, ?, ?, ?, ?)",
                            target.toString(), wanted, lower, System.currentTimeMillis(), byUuid);
                } catch (SQLException taken) {
                    // Another player took the nick in the meantime.
                    if (taken instanceof SQLIntegrityConstraintViolationException) {
                        // An integrity violation on the insert is taken to mean the nick is held,
                        // and it gives the same nick.taken reply as the checks above.
                        return false;
                    }
                    // Any other SQL error is rethrown, so err is set below and the failure is
                    // logged.
                    throw taken;
                }
                return true;
            });
        }).whenComplete((ok, err) -> {
            if (err != null) {
                core.logger().warn("Could not save a nickname", err);
                src.sendMessage(core.lang().get("error"));
                return;
            }
            // False covers both a clash with another player's name and a nick held by someone
            // else.
            if (!ok) {
                src.sendMessage(core.lang().get("nick.taken"));
                return;
            }
            // The cache is updated and the nick pushed only after the database write has
            // succeeded.
            applied(target, wanted);
            // Built directly rather than through shown(), so the confirmation includes the mark
            // even on a server where nicks are switched off.
            String shownAs = core.config().string("nick.mark", "~") + wanted;
            src.sendMessage(core.lang().get(other ? "nick.set-other" : "nick.set",
                    StaffCommand.p("player", targetName),
                    StaffCommand.p("nick", shownAs)));
            if (other) {
                core.audit().record(src, "nick.set", targetName, wanted);
            }
        });
    }

    /** Updates the cached nick and, when the player is online, sends the change at once. */
    private void applied(UUID target, String nick) {
        // For an offline target only the cache entry is dropped; their next login reads the new
        // value from the database.
        core.proxy().getPlayer(target).ifPresentOrElse(pl -> {
            if (nick == null) {
                nicks.remove(target);
            } else {
                nicks.put(target, nick);
            }
            push(pl);
        }, () -> nicks.remove(target));
    }

    // ---- /realname ---------------------------------------------------------

    private void realName(CommandSource src, String label, String[] args) {
        StaffCommand.need(args.length == 1);
        String mark = core.config().string("nick.mark", "~");
        // With mark "~", both "~Bob" and "Bob" look up "Bob".
        String asked = !mark.isEmpty() && args[0].startsWith(mark) ? args[0].substring(mark.length())
                : args[0];
        // A string of this shape could never have been stored as a nick, so the reply comes
        // without a query.
        if (!VALID.matcher(asked).matches()) {
            src.sendMessage(core.lang().get("nick.nobody", StaffCommand.p("nick", args[0])));
            return;
        }
        // Because of the join, a nick whose UUID has no row in players is reported as belonging to
        // nobody.
        core.database()
                .one("SELECT n.nick, p.name FROM nicknames n JOIN players p ON p.uuid = n.uuid"
                                + " WHERE n.nick_lower = ?",
                        rs -> new String[] { rs.getString(1), rs.getString(2) },
                        asked.toLowerCase(Locale.ROOT))
                .whenComplete((row, err) -> {
                    if (err != null) {
                        src.sendMessage(core.lang().get("error"));
                    } else if (row.isEmpty()) {
                        src.sendMessage(core.lang().get("nick.nobody", StaffCommand.p("nick", asked)));
                    } else {
                        // row[0] is the stored nick in its original case and row[1] is the
                        // player's name.
                        src.sendMessage(core.lang().get("nick.real",
                                StaffCommand.p("nick", mark + row.get()[0]),
                                StaffCommand.p("player", row.get()[1])));
                    }
                });
    }
}
