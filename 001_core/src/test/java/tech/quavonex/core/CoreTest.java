/*
 * Runs the plugin through whole start, command, reload and shutdown cycles. Each test starts its
 * own network, because the tests rewrite config.yml and messages.yml in the data folder and call
 * reload. The tests also check that a failed reload keeps the old settings, and that switching a
 * module on again registers its command and listener only once.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

/** Status, version, reload (messages.yml) and module switches, through the plugin. */
class CoreTest {

    @Test
    void startsShowsStatusAndVersionAndStops() throws Exception {
        // No try-with-resources here, because the test checks the command table after close.
        TestNetwork n = TestNetwork.start();
        StandInPlayer admin = n.join(Rows.name("Adm"), "shottycore.admin");
        StandInPlayer user = n.join(Rows.name("Usr"));
        n.run(admin, "shottycore");
        n.await(admin, "[My Network] Status (version 0.23.0)");
        n.await(admin, "Database: connected");
        n.await(admin, "Server survival: no companion seen");
        n.await(admin, "Module punishments: on");
        n.run(admin, "sco version");
        n.await(admin, "Running version 0.23.0.");
        n.run(admin, "shottycore nonsense");
        n.await(admin, "Usage: /shottycore [status");
        // A player without shottycore.admin cannot run the command at all, so executeAsync returns
        // false.
        assertFalse(n.proxy.commands().executeAsync(user, "shottycore status").get(), "hidden from non-admins");
        assertTrue(Files.exists(n.dataDir.resolve("messages.yml")), "shipped messages.yml written on first start");
        n.close();
        // Closing unregisters the core's commands as well as the module commands such as ban.
        assertFalse(n.proxy.commands().hasCommand("shottycore"));
        assertFalse(n.proxy.commands().hasCommand("ban"));
    }

    @Test
    void reloadReadsFilesAndRefusesABrokenConfig() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer admin = n.join(Rows.name("Adm"), "shottycore.admin");
            Path config = n.dataDir.resolve("config.yml"), messages = n.dataDir.resolve("messages.yml");
            // Both files are edited on disk; nothing changes until the reload below reads them.
            Files.writeString(config, Files.readString(config).replace("My Network", "Reloaded Net"));
            Files.writeString(messages, Files.readString(messages)
                    .replace("Running version <white><version></white>.", "Build <version> of <core>here"));
            n.run(admin, "shottycore reload");
            n.await(admin, "[Reloaded Net] Configuration, messages, reasons and modules reloaded.");
            n.run(admin, "shottycore version");
            n.await(admin, "Build 0.23.0 of [Reloaded Net] here");
            // The reload is audited once, with its source stored.
            assertEquals(1, Rows.await(n, 1, "SELECT source FROM audit_log WHERE action = 'core.reload' AND actor_name = ?",
                    admin.getUsername()).size());

            String good = Files.readString(config);
            // YAML with an unclosed flow sequence fails to parse, so the whole reload is refused.
            Files.writeString(config, good.replace("Reloaded Net", "Broken Net") + "\nmodules: [unclosed\n");
            n.run(admin, "shottycore reload");
            n.await(admin, "Reload failed; the old settings stay in use.");
            n.run(admin, "shottycore status");
            // The prefix is still Reloaded Net rather than Broken Net, and modules stay on, which
            // shows the old settings survived.
            n.await(admin, "[Reloaded Net] Status");
            n.await(admin, "Module reports: on");
        }
    }

    @Test
    void moduleSwitchedOffAndOnAgain() throws Exception {
        try (TestNetwork n = TestNetwork.start(Map.of("modules.watchlist", false))) {
            StandInPlayer admin = n.join(Rows.name("Adm"), "*");
            String target = Rows.name("Tgt");
            // The player joins once and quits, so that /watch can find the name among the stored
            // players while it is offline.
            n.join(target).quit().get();
            Rows.await(n, 1, "SELECT uuid FROM players WHERE name = ?", target); // stored as the player joins
            // While the module is off, /watch is not registered, so the command fails.
            assertFalse(n.proxy.commands().executeAsync(admin, "watch " + target).get(), "/watch unknown while off");
            n.run(admin, "shottycore status");
            n.await(admin, "Module watchlist: off");

            Path config = n.dataDir.resolve("config.yml");
            n.run(admin, "shottycore reload");
            // After a reload with the module still off, it is switched on and reloaded twice; the
            // second reload must not register the module again.
            Files.writeString(config, Files.readString(config).replace("watchlist: false", "watchlist: true"));
            n.run(admin, "shottycore reload");
            n.run(admin, "shottycore reload");
            // Clearing first means the counts below see only lines from the watch and the join
            // that follow.
            admin.clearReceived();
            n.run(admin, "watch " + target + " twice reloaded");
            n.await(admin, target + " is on the watch list (twice reloaded).");
            n.join(target);
            n.await(admin, "[Watch] " + target + " joined lobby");
            // The pause gives any duplicate reply or alert time to arrive before counting.
            Thread.sleep(300);
            assertEquals(1, Rows.count(admin.received(), "is on the watch list"), "command registered once");
            assertEquals(1, Rows.count(admin.received(), "[Watch] " + target), "listener registered once");

            Files.writeString(config, Files.readString(config).replace("watchlist: true", "watchlist: false"));
            n.run(admin, "shottycore reload");
            // Switching the module off again unregisters its commands.
            assertFalse(n.proxy.commands().executeAsync(admin, "unwatch " + target).get(), "/unwatch gone again");
        }
    }

    @Test
    void reasonsListAddRemove() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            StandInPlayer staff = n.join(Rows.name("Rsn"), "shottycore.reasons");
            String name = Rows.name("Xray");
            n.run(staff, "reasons add ban " + name + " use 30d");
            n.await(staff, "Added " + name + " use (30d) to the ban reasons.");
            n.run(staff, "reasons add ban");
            // Add without a name shows the usage, which begins with list.
            n.await(staff, "Usage: /reasons list [kind]");
            n.run(staff, "reasons list ban");
            n.await(staff, "ban (");
            n.await(staff, " - " + name + " use (30d)");
            n.run(staff, "reasons remove ban " + name + " use");
            n.await(staff, "Removed " + name + " use from the ban reasons.");
            // Delete on a reason that is already removed finds nothing to remove.
            n.run(staff, "reasons delete ban " + name + " use");
            n.await(staff, "There is no ban reason named " + name + " use.");
            // The add and the remove are each audited with source GAME and the target "ban:
            // <name>".
            assertEquals(2, Rows.await(n, 2, "SELECT action FROM audit_log WHERE actor_name = ? AND source = 'GAME'"
                    + " AND target = ? AND action IN ('reasons.add', 'reasons.remove')", staff.getUsername(), "ban: " + name + " use").size());
        }
    }
}
