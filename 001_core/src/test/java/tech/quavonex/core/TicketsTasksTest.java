/*
 * Drives support tickets and staff tasks through players on one shared TestNetwork, checking what
 * each side is sent, what lands in the database and which bus events fire. Ticket flows are all in
 * game: a player opens one, a staff member with the manage permission is notified, claims, replies
 * and closes it, and other players are kept out. Task flows start in the web panel and are worked
 * on with in-game commands, and panel edits, status changes and notes reach the assignee. Player
 * names carry a per-run suffix because the database persists between runs.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.PermissionNode;
import com.velocitypowered.proxy.standin.StandInPlayer;

import tech.quavonex.core.web.PanelClient;

/** Support tickets in game, and staff tasks in game and from the panel. */
class TicketsTasksTest {
    static TestNetwork net;
    /**
     * Base-36 suffix from the clock, so names differ from earlier runs against the same database.
     */
    static final String RUN = Long.toString(System.nanoTime() % 100000, 36);

    @BeforeAll
    static void start() throws Exception {
        net = TestNetwork.start(Map.of("modules.vpn-check", false));
    }

    @AfterAll
    static void stop() throws Exception {
        // net is null when start() threw.
        if (net != null) net.close();
    }

    static String name(String base) {
        return base + RUN;
    }

    @Test
    void ticketIsOpenedAnsweredClaimedAndClosed() throws Exception {
        // Copy-on-write, since the subscriber may add while the test reads.
        List<String> bus = new CopyOnWriteArrayList<>();
        // Keeps only the types of ticket events, checked at the end.
        net.core.bus().subscribe((type, data) -> { if (type.startsWith("ticket.")) bus.add(type); });
        StandInPlayer staff = net.join(name("Tks"), "shottycore.ticket.manage");
        StandInPlayer p = net.join(name("Tkp"));
        StandInPlayer other = net.join(name("Tko"));
        // No subcommand answers with usage.
        net.run(p, "ticket");
        net.await(p, "Usage: /ticket new <subject>");
        net.run(p, "ticket list");
        net.await(p, "You have no tickets.");
        net.run(p, "ticket new My house was griefed");
        // Captures the number from the confirmation, e.g. "Ticket #17 was opened" gives 17.
        Matcher m = Pattern.compile("Ticket #(\\d+) was opened").matcher(net.await(p, "was opened"));
        assertTrue(m.find());
        long id = Long.parseLong(m.group(1));
        // Staff with shottycore.ticket.manage are told of the new ticket, as is the console.
        net.await(staff, "[Ticket] #" + id + " from " + p.getUsername() + ": My house was griefed");
        net.awaitConsole("#" + id + " from " + p.getUsername());
        // The opening text is stored as one non-staff message.
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM ticket_messages WHERE ticket_id = ? AND NOT staff", id));

        net.run(p, "ticket list");
        net.await(p, "Your tickets");
        net.await(p, "#" + id + " My house was griefed");
        net.run(other, "ticket view " + id);
        // Another player is told the ticket does not exist rather than that it belongs to someone
        // else.
        net.await(other, "There is no ticket #" + id + ".");
        net.run(other, "ticket reply " + id + " me too");
        // A reply, though, is refused as not theirs.
        net.await(other, "Ticket #" + id + " is not yours.");

        net.run(staff, "tickets");
        net.await(staff, "Tickets: open");
        net.await(staff, "#" + id + " My house was griefed");
        // Ids are accepted with a leading #.
        net.run(staff, "tickets claim #" + id);
        net.await(staff, "You claimed ticket #" + id + ".");
        net.await(p, staff.getUsername() + " is now handling ticket #" + id + ".");
        net.run(staff, "ticket reply " + id + " On my way");
        net.await(staff, "Your reply was added to ticket #" + id + ".");
        net.await(p, staff.getUsername() + " answered ticket #" + id + ": On my way");
        // r works as short for reply.
        net.run(p, "ticket r " + id + " thanks");
        net.await(staff, "#" + id + " " + p.getUsername() + " replied: thanks");
        net.run(p, "ticket view " + id);
        net.await(p, "Ticket #" + id + ": My house was griefed");
        net.await(p, "On my way");
        net.run(staff, "tickets mine");
        net.await(staff, "Tickets: mine");

        net.run(staff, "ticket close " + id);
        net.await(staff, "Ticket #" + id + " was closed.");
        net.await(p, staff.getUsername() + " closed ticket #" + id + ".");
        net.run(p, "ticket reply " + id + " wait");
        // A closed ticket takes no more replies.
        net.await(p, "Ticket #" + id + " is closed.");
        assertEquals("CLOSED", Rows.of(net, "SELECT status FROM tickets WHERE id = ?", id).get(0).get(0));
        // Claim and close are each audited with target "#id"; polled, since the audit rows may
        // arrive later.
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM audit_log WHERE action IN ('ticket.claim', 'ticket.close') AND target = ?", "#" + id) == 2);
        // New, message and update events must all have reached the bus.
        Rows.waitFor(() -> bus.containsAll(List.of("ticket.new", "ticket.message", "ticket.update")));
        // All three quit, so later tests start with them offline.
        for (StandInPlayer x : List.of(staff, p, other)) x.quit().get();
    }

    @Test
    void tooManyTicketsAndJoinNudges() throws Exception {
        StandInPlayer p = net.join(name("Tkm"));
        // Three open tickets are allowed; each open waits for its own confirmation, so no two are
        // in flight together.
        for (int i = 1; i <= 3; i++) {
            net.run(p, "ticket open Problem " + i);
            // A copy of the loop counter, which the lambda cannot capture.
            int n = i;
            Rows.waitFor(() -> p.received().stream().filter(l -> l.contains("was opened")).count() == n);
        }
        net.run(p, "ticket open Problem 4");
        // The fourth is refused while three are open.
        net.await(p, "You have too many open tickets");
        // The player's newest ticket; closing it leaves the earlier two open, and the reply below
        // goes to id - 1.
        long id = Long.parseLong(Rows.of(net, "SELECT MAX(id) FROM tickets WHERE creator_uuid = ?", p.getUniqueId().toString()).get(0).get(0));
        net.run(p, "ticket close " + id);
        net.await(p, "Ticket #" + id + " was closed.");

        StandInPlayer staff = net.join(name("Tkn"), "shottycore.ticket.manage");
        // A staff member who joins is told how many tickets wait.
        net.await(staff, "tickets wait for staff.");
        // The player leaves before the reply, so the answer counts as unseen.
        p.quit().get();
        net.run(staff, "ticket reply " + (id - 1) + " Looking into it");
        net.await(staff, "Your reply was added");
        // Rejoining under the same name brings a note of the one answered ticket.
        StandInPlayer back = net.join(p.getUsername());
        net.await(back, "You have 1 tickets with new answers.");
        back.quit().get();
        staff.quit().get();
    }

    @Test
    void tasksFromThePanelAreWorkedInGame() throws Exception {
        // Only the manager holds shottycore.staff.manage; both hold panel access through the
        // fixture's grants.
        StandInPlayer manager = net.join(name("Mgr"), "shottycore.panel", "shottycore.staff.manage");
        StandInPlayer mod = net.join(name("Mod"), "shottycore.panel");
        net.run(mod, "tasks");
        net.await(mod, "You have no open tasks.");
        // The panel asks LuckPerms whether the assignee may use the panel.
        LuckPermsProvider.get().getUserManager().loadUser(mod.getUniqueId()).get().data()
                .add(PermissionNode.builder("shottycore.panel").build());
        PanelClient panel = PanelClient.signIn(net, manager);
        // The panel's live stream: bus events reach the signed-in page.
        PanelClient.Feed feed = panel.events();
        // Creating a task with an assignee gives it ASSIGNED and tells the assignee in game.
        JsonObject task = panel.post("/api/tasks", "{\"title\":\"Check the spawn\",\"details\":\"x\",\"assignee\":\""
                + mod.getUsername() + "\",\"due\":\"2099-01-02\"}").getAsJsonObject();
        long id = task.get("id").getAsLong();
        assertEquals("ASSIGNED", task.get("status").getAsString());
        net.await(mod, "New task #" + id + " for " + mod.getUsername() + ": Check the spawn (from " + manager.getUsername() + ")");
        // The same creation reaches the panel's event stream as task.new.
        feed.await("task.new");
        // The edit sends only a new title.
        JsonObject edited = panel.post("/api/tasks/" + id + "/edit", "{\"title\":\"Check the spawn area\"}").getAsJsonObject();
        assertEquals("Check the spawn area", edited.get("title").getAsString());

        net.run(mod, "tasks");
        net.await(mod, "Your tasks (1)");
        // The list shows the due value as month and day only.
        net.await(mod, "#" + id + " Check the spawn area from " + manager.getUsername() + ", due 01-02");
        net.run(mod, "tasks start");
        // start without an id answers with usage.
        net.await(mod, "Usage: /tasks [start|done <id>]");
        // Ids work with or without #.
        net.run(mod, "tasks start #" + id);
        net.await(mod, "Task #" + id + " Check the spawn area is now in progress.");
        net.run(mod, "tasks start " + id);
        // Starting a task already in progress is refused.
        net.await(mod, "It is already in progress.");
        net.run(mod, "tasks done " + id);
        // Finishing notifies the manager who created the task.
        net.await(manager, mod.getUsername() + " finished task #" + id);
        assertEquals("FINISHED", Rows.of(net, "SELECT status FROM staff_tasks WHERE id = ?", id).get(0).get(0));

        // The panel can set a finished task back to ASSIGNED, which tells the assignee.
        JsonObject reopened = panel.post("/api/tasks/" + id + "/status", "{\"status\":\"ASSIGNED\"}").getAsJsonObject();
        assertEquals("ASSIGNED", reopened.get("status").getAsString());
        net.await(mod, manager.getUsername() + " reopened task #" + id);
        panel.post("/api/tasks/" + id + "/comment", "{\"message\":\"Also the nether portal\"}");
        net.await(mod, manager.getUsername() + " added a note to task #" + id);
        // The note is stored as one comment row.
        assertEquals(1, Rows.count(net, "SELECT COUNT(*) FROM staff_task_comments WHERE task_id = ?", id));

        mod.quit().get();
        // Rejoining with panel access brings a count of open tasks.
        StandInPlayer back = net.join(mod.getUsername(), "shottycore.panel");
        net.await(back, "You have 1 open tasks.");
        // At least four audit rows for this task across create, edit and status actions, with
        // details starting "#id ".
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM audit_log WHERE action IN ('task.create', 'task.edit', 'task.status')"
                + " AND target = ? AND details LIKE ?", mod.getUsername(), "#" + id + " %") >= 4);
        // Delete answers 200, and the task row is then polled until gone.
        assertEquals(200, panel.delete("/api/tasks/" + id));
        Rows.waitFor(() -> Rows.count(net, "SELECT COUNT(*) FROM staff_tasks WHERE id = ?", id) == 0);
        // The task's comments are removed with it.
        assertEquals(0, Rows.count(net, "SELECT COUNT(*) FROM staff_task_comments WHERE task_id = ?", id));
        back.quit().get();
        manager.quit().get();
    }
}
