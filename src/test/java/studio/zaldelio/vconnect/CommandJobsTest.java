/*
 * Runs VConnect inside a ProxyRun, with loopback backends, and checks its admin command only
 * through the lines the proxy prints. Each test builds a ProxyRun from a temporary folder, some
 * config text laid over the bundled default, and a server list. It then feeds console lines
 * through run and asserts on output(). The tests cover start-up writing the config and registering
 * the aliases, metrics turned on, the status report, reload with a good and a broken file, the
 * test subcommand, and the permission check with tab completion.
 */
package studio.zaldelio.vconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {
    /**
     * JUnit gives each test a fresh folder, so a config.yml written by one test never reaches
     * another.
     */
    @TempDir
    Path folder;

    @Test
    void startUpWritesTheConfigAndRegistersTheCommandUnderItsAliases() throws Exception {
        // A null config writes no file, so loading copies the bundled default into
        // plugins/vconnect.
        try (ProxyRun run = new ProxyRun(folder, null, "lobby")) {
            // vc with no arguments should answer with usage. VCONN, in upper case, is still
            // expected to reach the vconn alias and run reload.
            run.run("run console vc", "run console VCONN reload");
            assertTrue(Files.readString(folder.resolve("plugins/vconnect/config.yml")).contains("join-routing:"));
            assertTrue(run.output().contains("[console] [VConnect] Usage: /vconnect"), run.output());
            assertTrue(run.output().contains("[console] [VConnect] VConnect reloaded."), run.output());
            // Metrics are off in the bundled default.
            assertFalse(Files.exists(folder.resolve("plugins/bStats")));
        }
    }

    @Test
    void metricsStartWhenEnabled() throws Exception {
        // Only the metrics section is given; every other key comes from the bundled default when
        // the file is loaded.
        try (ProxyRun run = new ProxyRun(folder, "metrics: {enabled: true, plugin-id: 1}", "lobby")) {
            // bStats writes its own config beside the plug-in folders when it starts.
            assertTrue(Files.exists(folder.resolve("plugins/bStats/config.txt")));
        }
    }

    @Test
    void statusShowsEveryServerWithStatePlayersCapAndLatency() throws Exception {
        // "down!" gives down a closed port, and lobby gets a cap of 5 players.
        try (ProxyRun run = new ProxyRun(folder, "server-options: {lobby: {max-players: 5}}", "lobby", "down!")) {
            // Each status refreshes the cache in the background; the second shows Alex counted.
            run.run("join Alex", "run console vconnect status", "sleep 300", "run console vconnect status");
            String output = run.output();
            // down is expected before lobby even though lobby was listed first. An offline server
            // shows "?" for latency, and a server with no max-players shows "unlimited".
            assertTrue(output.contains("[console] [VConnect] Server status:\n[console] - down: offline, 0/unlimited players, ? ms\n"
                    + "[console] - lobby: online, 1/5 players, "), output);
        }
    }

    @Test
    void reloadAppliesTheEditedFileAndReportsABrokenOne() throws Exception {
        try (ProxyRun run = new ProxyRun(folder, null, "lobby", "games")) {
            Path config = folder.resolve("plugins/vconnect/config.yml");
            // The file is overwritten with only join-routing, so on reload every other setting
            // falls back to the bundled default.
            Files.writeString(config, "join-routing: {servers: [games]}");
            run.run("run console vconnect reload", "join Alex");
            assertTrue(run.output().contains("Alex connected to games."), run.output());

            Files.writeString(config, "join-routing: [broken");
            // The broken YAML makes reload fail, but Bob still reaches games, so the settings from
            // the last good load stay in force.
            run.run("run console vconnect reload", "join Bob");
            assertTrue(run.output().contains("[console] [VConnect] Reload failed"), run.output());
            assertTrue(run.output().contains("Bob connected to games."), run.output());
        }
    }

    @Test
    void testTellsTheRouteOrThatThereIsNone() throws Exception {
        // The staff route is turned on and sent to games; a player needs vconnect.route.staff to
        // match it.
        String config = "permission-routes: {routes: {staff: {enabled: true, servers: [games]}}}";
        try (ProxyRun run = new ProxyRun(folder, config, "lobby", "games")) {
            // "test sam" names the player in lower case while Sam joined capitalised, so the
            // lookup is expected to ignore case. Nobody never joined.
            run.run("join Alex", "join Sam vconnect.route.staff", "run console vconnect test sam", "run console vconnect test Nobody");
            assertTrue(run.output().contains("[console] [VConnect] Sam would go to games via permission-routes.staff.default."));
            assertTrue(run.output().contains("[console] [VConnect] That player is not online."));

            // nowhere is not a registered server, so the join pool has no target and the test
            // subcommand must say so.
            Files.writeString(folder.resolve("plugins/vconnect/config.yml"), "join-routing: {servers: [nowhere]}");
            run.run("run console vconnect reload", "run console vconnect test Alex");
            assertTrue(run.output().contains("[console] [VConnect] No target server for Alex."), run.output());
        }
    }

    @Test
    void commandNeedsThePermissionAnswersUsageAndCompletes() throws Exception {
        try (ProxyRun run = new ProxyRun(folder, null, "lobby")) {
            // Alex lacks vconnect.admin. Admin runs test without a player name, which should give
            // the usage line.
            run.run("join Alex", "join Admin vconnect.admin", "run Alex vconnect status", "run Admin vconnect test",
                    "tab Admin vconnect ", "tab Admin vconnect test al");
            String output = run.output();
            assertTrue(output.contains("[Alex] [VConnect] You do not have permission to use this command."), output);
            assertTrue(output.contains("[Admin] [VConnect] Usage: /vconnect"), output);
            // An empty argument completes the four subcommands in this order. "test al" completes
            // to the online player Alex, regardless of case.
            assertTrue(output.contains("[tab] reload, status, update, test\n[tab] Alex\n"), output);
            assertEquals(-1, output.indexOf("[Alex] [VConnect] Server status"), output);
        }
    }
}
