/*
 * Drives a shared test proxy through the punishment commands as a player joined with "*", then
 * checks the chat lines players get and the rows stored in punishments and audit_log. One network
 * serves the whole class. Every test makes its own players through Rows.name, so the tests share
 * the network and database without reading each other's rows. Rows.of reads rows written before
 * the awaited reply. Rows.await or Rows.waitFor is used where the write is async.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.proxy.standin.StandInPlayer;

/** Bans, mutes, kicks, warnings, lifting, login refusal, /check, /history, /warns, /banlist. */
class PunishmentsTest {
    static TestNetwork n;
    static StandInPlayer staff;

    @BeforeAll
    static void start() throws Exception {
        // The map overrides two config entries that later tests rely on. Step 2 of the warning
        // ladder runs a kick command with the name filled in, and "me" is added to the commands a
        // muted player may not run.
        n = TestNetwork.start(Map.of("punishments.warn-actions.2", "/kick <player> Reached 2 warnings",
                "punishments.muted-commands", List.of("me")));
        staff = n.join(Rows.name("Mod"), "*");
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
    }

    /**
     * Returns a random 10.x.y.z address. The last octet is 1 + nextInt(250), so it falls in
     * 1..250; nextInt giving 0 yields 10.a.b.1.
     */
    static String ip() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return "10." + r.nextInt(256) + "." + r.nextInt(256) + "." + (1 + r.nextInt(250));
    }

    static String uuid(StandInPlayer p) {
        return p.getUniqueId().toString();
    }

    @Test
    void bansRefuseLoginByNameOrIp() throws Exception {
        StandInPlayer t = n.join(Rows.name("Ban"));
        n.run(staff, "ban " + t.getUsername() + " Hacked client");
        n.await(t, "You are banned");
        n.await(staff, t.getUsername() + " was banned (permanent): Hacked client");
        n.await(staff, t.getUsername() + " was banned by " + staff.getUsername() + ": Hacked client");
        // A refused login comes out of join as an AssertionError, so this passes only if the ban
        // holds for a fresh connection under the same name.
        assertThrows(AssertionError.class, () -> n.join(t.getUsername()));
        n.await(staff, "[Ban] " + t.getUsername() + " tried to join while banned");
        // Rows.of gives every column as text. The active flag reads "1", and a NULL expires_at
        // reads as null, which is how a ban given without a duration is stored.
        List<List<String>> row = Rows.of(n, "SELECT type, active, expires_at FROM punishments WHERE target_uuid = ?", uuid(t));
        assertEquals("BAN", row.getFirst().get(0));
        assertEquals("1", row.getFirst().get(1));
        assertNull(row.getFirst().get(2));
        // The audit write is async, so the row is polled for rather than read once.
        Rows.await(n, 1, "SELECT id FROM audit_log WHERE action = 'punish.ban' AND target = ?", t.getUsername());

        // Without a duration, tempban stops at the usage line and bans nobody.
        n.run(staff, "tempban " + t.getUsername());
        n.await(staff, "Usage: /tempban <player> <duration>");
        StandInPlayer t2 = n.join(Rows.name("Tmp"));
        n.run(staff, "tempban " + t2.getUsername() + " 2h Spam");
        n.await(staff, t2.getUsername() + " was banned (");
        // A timed ban has a non-null expiry, unlike the permanent one above.
        assertNotNull(Rows.of(n, "SELECT expires_at FROM punishments WHERE target_uuid = ?", uuid(t2)).getFirst().get(0));

        String ip = ip();
        StandInPlayer t3 = n.joinFrom(Rows.name("Ipb"), ip);
        n.run(staff, "banip " + t3.getUsername() + " Alts");
        n.await(t3, "You are banned");
        String alt = Rows.name("Alt");
        // A new name from the banned address is refused too, so the ban is keyed on the address
        // and not only on the player.
        assertThrows(AssertionError.class, () -> n.joinFrom(alt, ip));
        n.await(staff, "[Ban] " + alt + " tried to join while banned");
        // A player from another random address still gets in, so the IP ban is limited to its own
        // address; quit().get() waits for the disconnect.
        n.joinFrom(Rows.name("Oth"), ip()).quit().get();
    }

    @Test
    void moderatorsWithoutCustomReasonsUsePresets() throws Exception {
        String preset = Rows.name("Grief");
        n.run(staff, "reasons add ban " + preset + " 3d");
        n.await(staff, "Added " + preset + " (3d)");
        // The junior account holds only shottycore.ban, while the staff account that added the 3d
        // preset holds "*".
        StandInPlayer mod = n.join(Rows.name("Jr"), "shottycore.ban"), t = n.join(Rows.name("Pre"));
        // Free text from this account is refused, and the reply lists the presets, including the
        // one just added.
        n.run(mod, "ban " + t.getUsername() + " broke my house");
        n.await(mod, "Use one of the standard ban reasons: ");
        n.await(mod, preset);
        // A duration given together with a preset is refused, because the preset carries its own
        // 3d.
        n.run(mod, "ban " + t.getUsername() + " 1d " + preset);
        n.await(mod, "The standard reasons set their own duration");
        n.run(mod, "ban " + t.getUsername() + " " + preset);
        n.await(mod, t.getUsername() + " was banned (3d): " + preset);
        // Removing the preset leaves the reason list without this run's entry.
        n.run(staff, "reasons remove ban " + preset);
        n.await(staff, "Removed " + preset);
    }

    @Test
    void muteBlocksChatAndListedCommandsThenExpires() throws Exception {
        StandInPlayer t = n.join(Rows.name("Mut"));
        n.run(staff, "mute");
        n.await(staff, "Usage: /mute <player>");
        // A 3 s mute is used so that its expiry can be seen within the test.
        n.run(staff, "tempmute " + t.getUsername() + " 3s Caps");
        n.await(t, "You were muted by " + staff.getUsername() + " (3s): Caps");
        n.await(staff, t.getUsername() + " was muted (");
        // The chat event is fired straight through the proxy's event bus, so the mute's listener
        // must deny it; the result is read once the future completes.
        assertFalse(n.proxy.events().fire(new PlayerChatEvent(t, "hello")).get().getResult().isAllowed());
        n.await(t, "You are muted (");
        // Clearing the received lines makes the next await match the reply to /me, not the earlier
        // reply to chat.
        t.clearReceived();
        // executeAsync completes with false, so "me", which is listed in muted-commands, does not
        // run.
        assertFalse(n.proxy.commands().executeAsync(t, "me waves").get());
        n.await(t, "You are muted (");
        // The 3 s mute gets up to 30 s to expire. The loop polls every 200 ms, and the assert then
        // requires the expiry notice exactly once.
        long end = System.currentTimeMillis() + 30_000;
        while (Rows.count(t.received(), "Your mute has expired.") == 0 && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(1, Rows.count(t.received(), "Your mute has expired."));
        assertTrue(n.proxy.events().fire(new PlayerChatEvent(t, "back")).get().getResult().isAllowed());
        // The expiry's UPDATE is async and the message does not wait for it.
        Rows.waitFor(() -> "0".equals(Rows.of(n, "SELECT active FROM punishments WHERE target_uuid = ?", uuid(t)).getFirst().getFirst()));
    }

    @Test
    void kickOnlineOnly() throws Exception {
        StandInPlayer t = n.join(Rows.name("Kck"));
        n.run(staff, "kick " + t.getUsername() + " Go cool off");
        n.await(t, "You were kicked");
        n.await(staff, t.getUsername() + " was kicked: Go cool off");
        assertFalse(t.isActive());
        // A kick is stored as a row that is already inactive, since it takes effect at once.
        assertEquals("0", Rows.of(n, "SELECT active FROM punishments WHERE target_uuid = ? AND type = 'KICK'", uuid(t)).getFirst().getFirst());
        // A second kick after the player has been disconnected is refused with the not-online
        // reply.
        n.run(staff, "kick " + t.getUsername());
        n.await(staff, t.getUsername() + " is not online.");
    }

    @Test
    void warnsAreDeliveredLaterAndTheLadderActs() throws Exception {
        String name = Rows.name("Wrn");
        // The player joins and leaves so that a players row exists, which lets the warning name an
        // offline player.
        n.join(name).quit().get();
        Rows.await(n, 1, "SELECT uuid FROM players WHERE name = ?", name); // stored as the player joins
        n.run(staff, "warn " + name + " Be nice");
        n.await(staff, name + " was warned: Be nice");
        // notified stays "0" while the player is offline. The next join delivers the warning and
        // sets it to "1".
        assertEquals("0", Rows.of(n, "SELECT notified FROM punishments WHERE target_name = ?", name).getFirst().getFirst());
        StandInPlayer t = n.join(name);
        n.await(t, "You were warned by " + staff.getUsername() + ": Be nice");
        assertEquals("1", Rows.of(n, "SELECT notified FROM punishments WHERE target_name = ?", name).getFirst().getFirst());
        // This second warning reaches step 2 of the configured ladder, so the kick runs and its
        // text reaches the player.
        n.run(staff, "warn " + name + " Still rude");
        n.await(t, "You were kicked");
        n.await(t, "Reached 2 warnings");
        Rows.await(n, 1, "SELECT id FROM audit_log WHERE action = 'punish.warn' AND target = ?", name);
    }

    @Test
    void liftByNameOrIdAndStatusScreens() throws Exception {
        String name = Rows.name("Lft");
        n.join(name).quit().get();
        Rows.await(n, 1, "SELECT uuid FROM players WHERE name = ?", name); // stored as the player joins
        n.run(staff, "warn " + name + " First");
        n.await(staff, name + " was warned: First");
        // A duration placed before the reason makes a plain ban timed.
        n.run(staff, "ban " + name + " 7d Griefing");
        n.await(staff, name + " was banned (");
        n.run(staff, "mute " + name + " Insults");
        n.await(staff, name + " was muted (");

        n.run(staff, "check " + name);
        n.await(staff, "Status of " + name);
        // A 7d ban checked moments later shows 6d 23h: 7 days less a few seconds no longer fills a
        // full 7d.
        n.await(staff, ": Griefing (active, 6d 23h");
        n.await(staff, "Muted #");
        // The name is new, so the totals cover only this test: one warning is active, and the ban,
        // mute and warning make three.
        n.await(staff, "Active warnings: 1, punishments in total: 3");
        n.run(staff, "history " + name);
        n.await(staff, "Punishments of " + name + " (3)");
        n.await(staff, "BAN by " + staff.getUsername() + ": Griefing (active,");
        n.run(staff, "warns " + name);
        n.await(staff, "Warnings of " + name + " (1)");
        n.run(staff, "banlist");
        n.await(staff, "Active bans (");
        n.await(staff, name + " by " + staff.getUsername() + ": Griefing");
        n.run(staff, "check");
        n.await(staff, "Usage: /check <player>");
        // "Nobody" plus this run's name was never used by a player, so history answers with the
        // not-found line.
        n.run(staff, "history Nobody" + name);
        n.await(staff, "No player named Nobody" + name + " was found.");

        n.run(staff, "unban " + name + " Appeal accepted");
        // Unbanning by name replies with the lifted punishment's id. A second unban finds nothing
        // active.
        n.await(staff, name + " was unbanned (#");
        n.run(staff, "unban " + name);
        n.await(staff, name + " is not banned.");
        // The mute's id is read from the table so that it can be lifted by #id instead of by name.
        // Repeating that id is refused as inactive.
        String muteId = Rows.of(n, "SELECT id FROM punishments WHERE target_name = ? AND type = 'MUTE'", name).getFirst().getFirst();
        n.run(staff, "unmute #" + muteId);
        n.await(staff, name + " was unmuted (#" + muteId + ").");
        n.run(staff, "unmute #" + muteId);
        n.await(staff, "That punishment is no longer active.");
        n.run(staff, "unwarn " + name);
        n.await(staff, "of " + name + " was removed.");
        // DISTINCT active collapses to the single value "0", which shows that all three of this
        // player's punishments were lifted.
        assertEquals(List.of(List.of("0")), Rows.of(n, "SELECT DISTINCT active FROM punishments WHERE target_name = ?", name));
        // Each lift writes an audit row whose action starts with "undo.", so three are awaited.
        assertEquals(3, Rows.await(n, 3, "SELECT id FROM audit_log WHERE action LIKE 'undo.%' AND target = ?", name).size());
        // This join works only because the ban is gone; a refused login would throw from join.
        n.join(name);
    }
}
