/*
 * Starts a full network and checks from the console that every module listed in the bundled
 * config.yml reports on. It then walks players through /helpop, /report and /reports. Finally it
 * closes the network and asserts that the console logged no error and the web port no longer
 * accepts connections.
 */
package tech.quavonex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import com.velocitypowered.proxy.standin.StandInPlayer;

/** The started network as a new user tries it - every module on, /helpop, /report and /reports, a clean stop. */
class NetworkTest {

    @Test
    void startedNetworkServesPlayersAndStopsCleanly() throws Exception {
        // Not opened in try-with-resources, because the checks after close still need the network
        // object.
        TestNetwork n = TestNetwork.start();
        n.console("shottycore status");
        Map<String, Object> modules;
        try (InputStream in = NetworkTest.class.getResourceAsStream("/config.yml")) {
            modules = new Yaml().<Map<String, Map<String, Object>>>load(in).get("modules");
        }
        // Each key under modules in config.yml must show as on after the status command.
        for (String id : modules.keySet()) n.awaitConsole("Module " + id + ": on");

        StandInPlayer staff = n.join(Rows.name("Stf"), "shottycore.helpop.receive", "shottycore.report.manage");
        StandInPlayer player = n.join(Rows.name("Ply")), target = n.join(Rows.name("Tgt"));
        n.run(player, "helpop hi");
        n.await(staff, player.getUsername() + " (lobby): hi");
        n.run(player, "report " + target.getUsername() + " flying around");
        n.await(player, "your report on " + target.getUsername() + " (flying around) was sent to staff");
        n.run(staff, "reports");
        n.await(staff, target.getUsername() + " - flying around (by " + player.getUsername());

        n.close();
        List<String> after = n.consoleLines();
        // Any console line containing "error", in any letter case, fails the test.
        assertEquals(List.of(), after.stream().filter(l -> l.toLowerCase().contains("error")).toList());
        assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", n.webPort).close(), "web panel stopped");
    }
}
