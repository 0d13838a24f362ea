/*
 * Covers votes and game wins, both reported by a backend's companion through Web.sync with the key
 * from Web.companionKey. Staff set the vote page on the panel. A heard vote is stored under the
 * voter's uuid and appears in the public month top and the staff recent list. A win is stored with
 * its money capped and is announced in chat. It also becomes a reward_runs row that the money
 * server's companion fetches on its next sync and reports as run.
 */
package tech.quavonex.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.velocitypowered.proxy.standin.StandInPlayer;

import org.junit.jupiter.api.Test;

import tech.quavonex.core.TestNetwork;

class VotesWinsTest {

    @Test
    void staffSetTheVotePageAndVotesHeardOnABackendAreCounted() throws Exception {
        try (TestNetwork n = TestNetwork.start()) {
            PanelClient staff = PanelClient.signIn(n, n.join(Web.name("Vot"), "shottycore.panel", "shottycore.vote"));
            // The Hidden site has an empty url and is left off the public page; the gives text is
            // split on its newline into one entry per line.
            staff.post("/api/voting", "{\"sites\":[{\"name\":\"TopList\",\"url\":\"https://toplist.example/vote\"},"
                    + "{\"name\":\"Hidden\",\"url\":\"\"}],\"gives\":\"A vote key\\n100 coins\"}");
            JsonObject page = Web.get(n, "/api/public/vote");
            assertEquals("[{\"name\":\"TopList\",\"url\":\"https://toplist.example/vote\"}]", page.get("sites").toString());
            assertEquals("[\"A vote key\",\"100 coins\"]", page.get("gives").toString());

            String voter = Web.name("Vtr");
            StandInPlayer p = n.join(voter);
            p.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
            String key = Web.companionKey(n, p);
            // Waits for the voter's players row, since the vote names only the player but is
            // stored under the uuid.
            Web.await(n, p.getUniqueId().toString(), "SELECT uuid FROM players WHERE name = ?", voter);
            JsonObject answer = Web.sync(n, "survival", key, "\"votes\":[{\"name\":\"" + voter + "\",\"site\":\"TopList\",\"at\":"
                    + System.currentTimeMillis() + "}]");
            // votes_heard counts the votes accepted in this sync.
            assertEquals(1, answer.get("votes_heard").getAsInt());
            assertEquals(p.getUniqueId().toString(), Web.rows(n, "SELECT uuid FROM votes WHERE name = ? AND site = 'TopList' AND server = 'survival'",
                    voter).getFirst().getFirst());
            assertTrue(Web.get(n, "/api/public/vote").getAsJsonObject("month").get("top").toString().contains(voter));
            assertTrue(staff.get("/api/voting").getAsJsonObject().get("recent").toString().contains(voter));
        }
    }

    @Test
    void aWinReportedByABackendIsRecordedAnnouncedAndPaidOnTheMoneyServer() throws Exception {
        // The money server is given as Survival while the proxy's server is survival, and money
        // per win is capped at 300.
        try (TestNetwork n = TestNetwork.start(Map.of("rewards.money-server", "Survival", "rewards.max-money", 300))) {
            String winner = Web.name("Win");
            StandInPlayer p = n.join(winner);
            p.createConnectionRequest(n.proxy.getServer("survival").orElseThrow()).connect().get(10, TimeUnit.SECONDS);
            String key = Web.companionKey(n, p);
            // Fifty older runs wait for players who never come to the money server.
            String away = Web.name("Awy");
            // Fifty WAITING rows on the same server, created at 0, for a player who never comes;
            // the winner's newer run must still be the one handed out.
            for (int i = 0; i < 50; i++) {
                n.core.database().update("INSERT INTO reward_runs (win_id, uuid, name, server, command, status, created_at)"
                        + " VALUES (0, ?, ?, 'survival', 'eco give nobody 1', 'WAITING', 0)", UUID.randomUUID().toString(), away)
                        .get(10, TimeUnit.SECONDS);
            }
            JsonObject answer = Web.sync(n, "survival", key, "\"wins\":[{\"game\":\"BedWars\",\"label\":\"Bed Wars\",\"uuid\":\""
                    + p.getUniqueId() + "\",\"name\":\"" + winner + "\",\"money\":500}]");
            assertEquals(1, answer.get("wins_heard").getAsInt());
            // The game id is stored in lower case and the reported 500 is cut to the 300 cap.
            assertEquals("[bedwars, 300]", Web.rows(n, "SELECT game, money FROM game_wins WHERE name = ?", winner).getFirst().toString());
            n.await(p, winner + " won Bed Wars!");

            // the money server's companion is handed the payment on its next sync and says it ran
            JsonObject run = Web.sync(n, "survival", key, "").getAsJsonArray("run").get(0).getAsJsonObject();
            assertEquals("eco give " + winner + " 300", run.get("command").getAsString());
            // Reward runs are handed out with a negative id.
            assertTrue(run.get("id").getAsLong() < 0);
            Web.sync(n, "survival", key, "\"ran\":[{\"id\":" + run.get("id") + ",\"outcome\":\"ok\",\"said\":\"\"}]");
            // Reporting ok marks the run DONE, and the winner is told the amount, the server label
            // and the game.
            Web.await(n, "DONE", "SELECT status FROM reward_runs WHERE name = ?", winner);
            n.await(p, "300 on Survival for winning Bed Wars");
            // Removes the fifty rows added above.
            n.core.database().update("DELETE FROM reward_runs WHERE name = ?", away).get(10, TimeUnit.SECONDS);
        }
    }
}
