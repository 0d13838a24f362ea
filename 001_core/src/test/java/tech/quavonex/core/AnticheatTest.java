/*
 * Checks the anticheat module end to end on one shared network. flag() builds the binary message a
 * backend sends on the plugin channel, and each test then checks the stored rows, staff alerts,
 * commands, kick or pruning that follow. One staff player with alert and history permissions
 * serves all three tests, and each test joins its own target so its rows and chat lines stay
 * separate.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.chatguard.ChatGuard;
import tech.quavonex.core.module.anticheat.AnticheatModule;

/** Flags from a backend, auto-kick, /anticheat, the /history line, pruning. */
class AnticheatTest {
    static TestNetwork n;
    static StandInPlayer staff;

    @BeforeAll
    static void start() throws Exception {
        n = TestNetwork.start();
        staff = n.join(Rows.name("Acs"), "shottycore.anticheat.alerts", "shottycore.history");
        // Staff waits on survival while the targets stay on lobby, so the alerts checked below
        // reach a player on another backend.
        staff.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
    }

    /** What a companion sends on shottycore:main when its anticheat flags the player. */
    static void flag(StandInPlayer p, String check, int violations) throws Exception {
        // The field order must match what the proxy reads: the type byte, the UUID as two longs,
        // then the source, the check, the violation count as an int and the details.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(ChatGuard.ANTICHEAT);
        out.writeLong(p.getUniqueId().getMostSignificantBits());
        out.writeLong(p.getUniqueId().getLeastSignificantBits());
        out.writeUTF("Grim");
        out.writeUTF(check);
        out.writeInt(violations);
        out.writeUTF("moved too far");
        // The message is delivered as if it came from the player's backend; waiting up to 10 s
        // lets later asserts see its effects.
        n.proxy.fromBackend(p, ChatGuard.CHANNEL, bytes.toByteArray()).get(10, TimeUnit.SECONDS);
    }

    @Test
    void flagsAreStoredMergedAlertedAndShown() throws Exception {
        StandInPlayer t = n.join(Rows.name("Flg"));
        flag(t, "Reach", 2);
        n.await(staff, "[AC] " + t.getUsername() + " failed Reach (Grim, x2) on lobby");
        // A repeat of the same check merges into the first row: alerts becomes 2, violations takes
        // the newest value 7, and no second alert is sent.
        flag(t, "Reach", 7);
        // Filtering on alerts = 2 makes the wait last until the merge has landed, not just until
        // the first insert.
        List<List<String>> rows = Rows.await(n, 1, "SELECT alerts, violations, server FROM anticheat_flags"
                + " WHERE uuid = ? AND alerts = 2", t.getUniqueId().toString());
        assertEquals(List.of(List.of("2", "7", "lobby")), rows);
        assertEquals(1, Rows.count(staff.received(), "[AC] " + t.getUsername()), "a merged repeat alerts no one");

        n.run(staff, "anticheat " + t.getUsername());
        n.await(staff, "Anticheat flags of " + t.getUsername() + " (1)");
        n.await(staff, "Reach (Grim) x7, 2 alerts on lobby");
        n.run(staff, "flags");
        n.await(staff, "Usage: /flags <player>");
        n.run(staff, "history " + t.getUsername());
        // The history line counts alerts, so the one merged row shows as 2 flags.
        n.await(staff, "Anticheat: 2 flags in 30 days (Reach x2)");
    }

    @Test
    void autoKickAfterTheRulesAlerts() throws Exception {
        StandInPlayer t = n.join(Rows.name("Fly"));
        // Four alerts alternate Fly and Speed, which are both counted as movement; four alone must
        // not kick.
        for (int i = 0; i < 4; i++) flag(t, i % 2 == 0 ? "Fly" : "Speed", 1);
        // The pause gives a kick that should not happen time to land before isActive is checked.
        Thread.sleep(300);
        assertEquals(true, t.isActive());
        // The fifth movement alert reaches the rule, so the player is kicked and staff is told.
        flag(t, "Fly", 1);
        n.await(t, "Unfair advantage detected (movement)");
        n.await(staff, "[AC] " + t.getUsername() + " was kicked for movement: 5 alerts in");
        assertFalse(t.isActive());
        // The kick is stored as a punishment whose staff name is Anticheat.
        assertEquals(List.of(List.of("KICK", "Anticheat")), Rows.await(n, 1,
                "SELECT type, staff_name FROM punishments WHERE target_uuid = ?", t.getUniqueId().toString()));
    }

    @Test
    void pruneDropsOldFlags() throws Exception {
        StandInPlayer t = n.join(Rows.name("Old"));
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(91);
        // Inserts the row directly so that created_at and last_at can lie 91 days in the past.
        n.core.database().update("INSERT INTO anticheat_flags (uuid, name, source, check_name, violations, details, server,"
                + " alerts, created_at, last_at) VALUES (?, ?, 'Grim', 'Timer', 1, '', 'lobby', 1, ?, ?)",
                t.getUniqueId().toString(), t.getUsername(), old, old).get();
        // Even with the same check, this fresh flag makes a second row instead of merging into the
        // old one, as the wait for two rows shows.
        flag(t, "Timer", 1);
        Rows.await(n, 2, "SELECT id FROM anticheat_flags WHERE uuid = ?", t.getUniqueId().toString());
        // The timer runs this two minutes after start and then every 12 hours.
        Method prune = AnticheatModule.class.getDeclaredMethod("prune");
        prune.setAccessible(true);
        prune.invoke(n.core.modules().get("anticheat", AnticheatModule.class).orElseThrow());
        // Polls for up to 10 s, since the delete may finish after invoke returns.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (Rows.of(n, "SELECT id FROM anticheat_flags WHERE uuid = ?", t.getUniqueId().toString()).size() > 1
                && System.nanoTime() < end) Thread.sleep(100);
        // Only the fresh row survives, with its single alert.
        assertEquals(List.of(List.of("1")), Rows.of(n, "SELECT alerts FROM anticheat_flags WHERE uuid = ?", t.getUniqueId().toString()));
    }
}
