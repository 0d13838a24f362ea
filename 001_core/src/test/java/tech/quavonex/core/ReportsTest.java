/*
 * Covers player reports on a test proxy. A player files a report with /report, either picking a
 * preset reason listed in the reply or typing free text. Staff then list, view, claim and close
 * reports through /reports. The staff account holds the manage and reasons permissions. Each test
 * joins new reporters and targets with unique names, and reads back the reports table and
 * audit_log to confirm what was stored.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velocitypowered.proxy.standin.StandInPlayer;

/** /report, the /reports queue, view, claim, close, and the join summary for staff. */
class ReportsTest {
    static TestNetwork n;
    static StandInPlayer staff;

    @BeforeAll
    static void start() throws Exception {
        n = TestNetwork.start();
        staff = n.join(Rows.name("Rep"), "shottycore.report.manage", "shottycore.reasons");
    }

    @AfterAll
    static void stop() throws Exception {
        n.close();
    }

    @Test
    void reportWithMenuPresetOrFreeText() throws Exception {
        String preset = Rows.name("Xray");
        // The preset is added first so that the reason menu sent for a report without a reason
        // lists it.
        n.run(staff, "reasons add report " + preset);
        n.await(staff, "Added " + preset + " to the report reasons.");
        // target and other share a prefix, but Rows.name keeps their names distinct.
        StandInPlayer reporter = n.join(Rows.name("Rpt")), target = n.join(Rows.name("Bad")), other = n.join(Rows.name("Bad"));
        n.run(reporter, "report");
        n.await(reporter, "Usage: /report <player> [reason]");
        n.run(reporter, "report " + reporter.getUsername());
        n.await(reporter, "You cannot report yourself.");
        // Naming a player without a reason sends a menu, and no report is filed.
        n.run(reporter, "report " + target.getUsername());
        n.await(reporter, "Why are you reporting " + target.getUsername() + "?");
        n.await(reporter, " - " + preset);
        n.await(reporter, "Or type: /report " + target.getUsername() + " <your reason>");
        n.run(reporter, "report " + target.getUsername() + " " + preset);
        n.await(reporter, "your report on " + target.getUsername() + " (" + preset + ") was sent to staff.");
        n.await(staff, reporter.getUsername() + " reported " + target.getUsername() + " for " + preset + " on lobby");
        // A second report right after the first hits the cooldown and stores nothing.
        n.run(reporter, "report " + other.getUsername() + " spams the chat all day");
        n.await(reporter, "Please wait ");
        // Granting the nocooldown permission lets the same report through on the retry.
        reporter.permit("shottycore.report.nocooldown");
        n.run(reporter, "report " + other.getUsername() + " spams the chat all day");
        n.await(reporter, "your report on " + other.getUsername() + " (spams the chat all day) was sent");
        // A second report on a target this player already reported is refused, even with the
        // cooldown lifted.
        n.run(reporter, "report " + target.getUsername() + " again");
        n.await(reporter, "You already reported " + target.getUsername());
        // Only the two accepted reports are stored, both OPEN, in id order. COALESCE yields
        // details when it is non-null and the reason otherwise.
        assertEquals(List.of(List.of(preset, "OPEN"), List.of("spams the chat all day", "OPEN")),
                Rows.of(n, "SELECT COALESCE(details, reason), status FROM reports WHERE reporter_name = ? ORDER BY id", reporter.getUsername()));
        n.run(staff, "reasons remove report " + preset);
        n.await(staff, "Removed " + preset);
    }

    @Test
    void staffWorkTheQueue() throws Exception {
        StandInPlayer reporter = n.join(Rows.name("Rpt")), target = n.join(Rows.name("Bad"));
        n.run(reporter, "report " + target.getUsername() + " fly hacking");
        n.await(reporter, "was sent to staff");
        // The id is read from the table, so the test can name the report in the staff commands
        // that follow.
        String id = Rows.of(n, "SELECT id FROM reports WHERE reporter_name = ?", reporter.getUsername()).getFirst().getFirst();
        n.run(staff, "reports");
        n.await(staff, "Reports: open (");
        n.await(staff, "#" + id + " " + target.getUsername() + " - fly hacking (by " + reporter.getUsername());
        n.run(staff, "reports view #" + id);
        n.await(staff, "Report #" + id + " (OPEN)");
        n.await(staff, reporter.getUsername() + " reported " + target.getUsername() + " on lobby");
        // A free-text report stores the text as both the reason and the details.
        n.await(staff, "Reason: fly hacking, details: fly hacking");
        n.run(staff, "reports claim #" + id);
        n.await(staff, "You claimed report #" + id + ".");
        n.await(staff, "[Report] #" + id + " was claimed by " + staff.getUsername());
        // The id is given without "#" here, so both forms are accepted. A second claim by the same
        // member is answered as already claimed.
        n.run(staff, "reports claim " + id);
        n.await(staff, "Report #" + id + " was already claimed by " + staff.getUsername());
        n.run(staff, "reports mine");
        n.await(staff, "fly hacking claimed by " + staff.getUsername());
        // Text after the id becomes the stored outcome, and the reporter is thanked.
        n.run(staff, "reports close #" + id + " banned for a week");
        n.await(staff, "You closed report #" + id + ".");
        n.await(reporter, "Staff reviewed your report on " + target.getUsername() + ". Thank you!");
        n.run(staff, "reports close " + id);
        n.await(staff, "Report #" + id + " was already closed by " + staff.getUsername());
        // An id with no row gives the not-found line.
        n.run(staff, "reports view #999999999");
        n.await(staff, "There is no report #999999999.");
        assertEquals(List.of(List.of("CLOSED", "banned for a week", staff.getUsername())),
                Rows.of(n, "SELECT status, outcome, closed_by_name FROM reports WHERE id = ?", Long.parseLong(id)));
        // The claim and the close each write one audit row whose target contains the id, so two
        // are awaited.
        assertEquals(2, Rows.await(n, 2, "SELECT action FROM audit_log WHERE actor_name = ? AND target LIKE ?",
                staff.getUsername(), "%" + id + "%").size());
    }

    @Test
    void staffHearOfOpenReportsWhenTheyJoin() throws Exception {
        StandInPlayer reporter = n.join(Rows.name("Rpt")), target = n.join(Rows.name("Bad"));
        n.run(reporter, "report " + target.getUsername() + " griefing");
        n.await(reporter, "was sent to staff");
        // The report filed above ensures at least one is open, so staff joining with the manage
        // permission get the waiting summary.
        StandInPlayer late = n.join(Rows.name("Lat"), "shottycore.report.manage");
        n.await(late, "reports are waiting.");
    }
}
