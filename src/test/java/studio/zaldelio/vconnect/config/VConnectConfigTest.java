/*
 * Loads config.yml through VConnectConfig.load in three cases: no file, a partial file, and broken
 * YAML. The first checks that the bundled default is written, and reads values from several
 * section kinds: an enum, lists, a map of records and the messages map. The second checks that
 * keys in the file win while absent keys, even inside a map given in the file, come from the
 * default. The third expects the parse failure to reach the caller as an IOException.
 */
package studio.zaldelio.vconnect.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.zaldelio.vconnect.routing.SelectionMode;

class VConnectConfigTest {
    @TempDir
    Path folder;

    @Test
    void firstLoadWritesTheBundledDefaultAndReadsEveryKindOfSection() throws IOException {
        Path file = folder.resolve("config.yml");
        // No file exists yet, so load copies the bundled default before reading it.
        VConnectConfig config = VConnectConfig.load(file);

        assertTrue(Files.readString(file).contains("join-routing:"));
        assertEquals(SelectionMode.LIST, config.joinRouting().mode());
        assertEquals(List.of("lobby"), config.joinRouting().servers());
        assertEquals("vconnect.route.staff", config.permissionRoutes().routes().get("staff").permission());
        assertEquals(List.of("vc", "vconn"), config.reloadCommand().aliases());
        assertEquals(3, config.antiLoop().maxAttempts());
        assertTrue(config.messages().get("status-line").contains("%latency%"));
    }

    @Test
    void userValuesWinAndMissingSectionsComeFromTheDefault() throws IOException {
        Path file = folder.resolve("config.yml");
        Files.writeString(file, """
                join-routing:
                  mode: BALANCED
                  priority-groups:
                    - {name: main, servers: [a, b]}
                server-options:
                  a: {max-players: 5}
                messages:
                  usage: "custom"
                """);
        VConnectConfig config = VConnectConfig.load(file);

        assertEquals(SelectionMode.BALANCED, config.joinRouting().mode());
        // priority-groups is a list of records, read through the same mapper as the top-level
        // sections.
        assertEquals(List.of("a", "b"), config.joinRouting().priorityGroups().get(0).servers());
        assertEquals(5, config.serverOptions().get("a").maxPlayers());
        assertEquals("custom", config.messages().get("usage"));
        // require-server-online is not in the file, so it comes from the default, inside a section
        // the file does give.
        assertTrue(config.joinRouting().requireServerOnline());
        assertEquals("vconnect", config.reloadCommand().name());
        // messages in the file holds only usage. no-permission still appears, so the merge fills
        // in missing keys within the map.
        assertTrue(config.messages().containsKey("no-permission"));
    }

    @Test
    void malformedFileThrowsIOException() throws IOException {
        Path file = folder.resolve("config.yml");
        // An unclosed flow sequence cannot be parsed.
        Files.writeString(file, "join-routing: [unclosed\n  mode: {");
        assertThrows(IOException.class, () -> VConnectConfig.load(file));
    }
}
