/*
 * Checks ConfigFile against real files in a JUnit temporary folder: a first load writes the
 * shipped default, values are read by dotted path through typed getters with caller defaults, key
 * order follows the file, and a failed load keeps the values of the last good one.
 */
package tech.quavonex.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    @Test
    void firstStartWritesTheShippedDefault(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins").resolve("shottycore");
        // Neither the folder nor the file exists yet.
        ConfigFile cfg = new ConfigFile(data, "config.yml");
        // getters answer with the caller's default before any load
        assertEquals("My Network", cfg.string("network-name", "My Network"));
        // Creates the missing folders and writes the bundled default before reading it.
        cfg.load();
        assertTrue(Files.isRegularFile(data.resolve("config.yml")));
        // This value comes from the shipped default, not from the caller's fallback.
        assertTrue(cfg.bool("modules.punishments", false));
        assertEquals(List.of("staff"), List.copyOf(cfg.keys("staff-chat.channels")));
    }

    @Test
    void readsWhatJobsRelyOnAndKeepsTheOldStateOnABrokenFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, """
                punishments:
                  warn-actions:
                    3: "tempmute <player> 1h"
                anticheat:
                  auto-kick:
                    rules:
                      zeta: {checks: [fly]}
                      alpha: {checks: [speed]}
                port: "25"
                """);
        ConfigFile cfg = new ConfigFile(dir, "config.yml");
        cfg.load();
        // numeric YAML keys match the count as text
        assertEquals("tempmute <player> 1h", cfg.string("punishments.warn-actions." + 3L, ""));
        // child keys and raw maps keep file order, which rule precedence follows
        assertEquals(List.of("zeta", "alpha"), List.copyOf(cfg.keys("anticheat.auto-kick.rules")));
        assertEquals(List.of("zeta", "alpha"),
                List.copyOf(((Map<?, ?>) cfg.get("anticheat.auto-kick.rules")).keySet()));
        // The quoted "25" is read as the number 25.
        assertEquals(25, cfg.integer("port", 0));
        // A missing list comes back empty, not null.
        assertEquals(List.of(), cfg.stringList("no.such.list"));

        // Broken YAML makes the load throw.
        Files.writeString(file, "punishments: [unclosed\n  : nope");
        assertThrows(Exception.class, cfg::load);
        // The values from the previous good load remain.
        assertEquals("tempmute <player> 1h", cfg.string("punishments.warn-actions.3", ""));
    }
}
