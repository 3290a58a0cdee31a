/*
 * Drives joins, kicks, fallbacks, the loop guard, the health cache and SimpleLimbo routing through
 * ProxyRun, and reads where players end up from the printed lines. Config strings override parts
 * of the bundled default. A server name ending in "!" is offline, and text after a name makes that
 * server refuse logins with that text. One test adds Redirector, a second plug-in whose
 * pre-connect handler competes with VConnect for the first connection. limboRun writes a limbo
 * list for the simplelimbo folder and switches the integration on or off.
 */
package studio.zaldelio.vconnect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutingJobsTest {
    @TempDir
    Path folder;

    @Test
    void joinGoesByPermissionRouteThenSilentLobbyThenPriorityGroups() throws Exception {
        // staff is enabled with no server list of its own. The silent pool holds only quiet. The
        // join pool is BALANCED over two priority groups, and full gets a cap of 0.
        String config = """
                permission-routes: {routes: {staff: {enabled: true}}}
                silent-lobbies: {enabled: true, pools: {quiet: {enabled: true, servers: [quiet]}}}
                join-routing:
                  mode: BALANCED
                  priority-groups:
                    - {name: first, servers: [full, down]}
                    - {name: second, servers: [lobby, games]}
                server-options: {full: {max-players: 0}}
                """;
        try (ProxyRun run = new ProxyRun(folder, config, "staff", "quiet", "full", "down!", "lobby", "games")) {
            // Sam holds both the route and the silent permission, yet is expected on staff, so the
            // permission route is checked before silent lobbies.
            run.run("join Sam vconnect.route.staff,vconnect.silent", "join Quinn vconnect.silent", "join Alex", "join Bob");
            String output = run.output();
            assertTrue(output.contains("Sam connected to staff."), output);
            assertTrue(output.contains("Quinn connected to quiet."), output);
            // full is at its cap and down is offline, so the second group is used, emptiest first.
            assertTrue(output.contains("Alex connected to lobby."), output);
            // After Alex, lobby holds 1 player and games 0, so BALANCED sends Bob to games.
            assertTrue(output.contains("Bob connected to games."), output);
        }
    }

    @Test
    void joinWithNoTargetIsDisconnectedOrLeftToTheProxy() throws Exception {
        try (ProxyRun run = new ProxyRun(folder, "join-routing: {servers: [down]}", "lobby", "down!")) {
            run.run("join Alex");
            // The only join target is offline, so the player is cut off with the unavailable
            // message.
            assertTrue(run.output().contains("Alex was disconnected: No server is available right now."), run.output());
        }
        // With disconnect-when-unavailable off, VConnect does not act, and the proxy's own choice
        // puts Alex on lobby.
        String config = "join-routing: {servers: [down], disconnect-when-unavailable: false}";
        try (ProxyRun run = new ProxyRun(folder, config, "lobby", "down!")) {
            run.run("join Alex");
            assertTrue(run.output().contains("Alex connected to lobby."), run.output());
        }
    }

    /** Another plug-in that sends every first connection to games, as a competing router would. */
    @Plugin(id = "redirector")
    public static final class Redirector {
        private final ProxyServer proxy;

        @Inject
        public Redirector(ProxyServer proxy) {
            this.proxy = proxy;
        }

        @Subscribe
        public void onServerPreConnect(ServerPreConnectEvent event) {
            // Only the first connection, made while the player has no current server, is
            // redirected, so the onward move VConnect makes afterwards is left alone.
            if (event.getPlayer().getCurrentServer().isEmpty()) {
                // orElseThrow fails the handler if games is not registered.
                event.setResult(ServerPreConnectEvent.ServerResult.allowed(proxy.getServer("games").orElseThrow()));
            }
        }
    }

    @Test
    void playerWhoLandsElsewhereIsSentOnToTheChosenServer() throws Exception {
        try (ProxyRun run = new ProxyRun(folder, null, new Class<?>[]{Redirector.class}, "lobby", "games")) {
            String output = run.run("join Alex").output();
            // The player first lands on games, where Redirector sent him, and only afterwards on
            // lobby, the target from the default join pool.
            assertTrue(output.indexOf("Alex connected to games.") < output.indexOf("Alex connected to lobby."), output);
        }
    }

    @Test
    void kickedPlayersFallBackKeepRejectionsStayOnFailedSwitchesAndStopLooping() throws Exception {
        String config = """
                permission-routes: {routes: {staff: {enabled: true, servers: [vip]}}}
                fallback-routing: {mode: LIST, servers: [lobby, games]}
                anti-loop: {max-attempts: 2}
                """;
        // vip accepts the connection but refuses the login with the given text.
        try (ProxyRun run = new ProxyRun(folder, config, "lobby", "games", "down!", "vip You are not whitelisted.")) {
            // Alex is kicked from games. LIST takes the fallback servers in order, and lobby comes
            // first.
            run.run("join Alex", "connect Alex games", "kick Alex Restarting");
            assertTrue(run.output().contains("[Alex] Restarting\n[Alex] [VConnect] You were moved to lobby.\n"
                    + "Alex connected to lobby."), run.output());

            // down is offline, so the switch fails and the player keeps his current server instead
            // of being kicked.
            run.run("connect Alex down");
            assertTrue(run.output().contains("[Alex] [VConnect] Could not connect to down; you stay where you are."));

            // With max-attempts 2, this run of kicks goes past the limit, and the player is
            // disconnected rather than moved again.
            run.run("kick Alex One", "kick Alex Two", "kick Alex Three");
            assertTrue(run.output().contains("Alex was disconnected: You were moved between servers too often."));

            // Sam's route leads to vip, whose own refusal text is passed on as the disconnect
            // reason.
            run.run("join Sam vconnect.route.staff");
            assertTrue(run.output().contains("Sam was disconnected: You are not whitelisted."), run.output());
        }
    }

    @Test
    void healthCacheSkipsOfflineServersUntilTheTimerSeesThemUp() throws Exception {
        String config = """
                join-routing: {servers: [games, lobby]}
                health-cache: {refresh-interval-millis: 1000}
                """;
        // games starts closed, so the first health check records it as offline.
        try (ProxyRun run = new ProxyRun(folder, config, "games!", "lobby")) {
            run.run("join Alex");
            // up opens a socket again on games' old port.
            run.up("games");
            // 1500 ms is longer than the 1000 ms refresh interval, so by Bob's join a refresh has
            // seen games up. games is listed first, so Bob goes there.
            run.run("sleep 1500", "join Bob");
            assertTrue(run.output().contains("Alex connected to lobby."), run.output());
            assertTrue(run.output().contains("Bob connected to games."), run.output());
        }
        // With the cache off, each choice pings at once.
        String uncached = "join-routing: {servers: [games, lobby]}\nhealth-cache: {enabled: false}";
        try (ProxyRun run = new ProxyRun(folder, uncached, "games!", "lobby")) {
            run.run("join Alex");
            run.up("games");
            run.run("join Bob");
            // The trailing newline pins the exact line, so the later "connected to lobby" lines
            // cannot satisfy it.
            assertTrue(run.output().contains("Alex connected to lobby.\n"), run.output());
            assertTrue(run.output().contains("Bob connected to games."), run.output());
        }
    }

    @Test
    void quitClearsTheLoopGuard() throws Exception {
        // The guard allows a single move. enforce-after-connect is off, so the join itself does
        // not count as a move.
        String config = """
                join-routing: {enforce-after-connect: false}
                fallback-routing: {servers: [games]}
                anti-loop: {max-attempts: 1}
                """;
        try (ProxyRun run = new ProxyRun(folder, config, "lobby", "games")) {
            // The quit comes between the two kicks. If the count survived the quit, the second
            // kick would go past max-attempts 1 and print "too often".
            run.run("join Alex", "kick Alex One", "quit Alex", "join Alex", "kick Alex Two");
            assertFalse(run.output().contains("too often"), run.output());
        }
    }

    /**
     * limbos.properties lists one limbo, afk, plus an alias limbo-lobby for it. The caller's
     * config is appended after a newline, so it must hold whole top-level keys.
     */
    private ProxyRun limboRun(boolean integration, String config) throws Exception {
        Files.createDirectories(folder.resolve("plugins/simplelimbo"));
        Files.writeString(folder.resolve("plugins/simplelimbo/limbos.properties"), "limbos=afk\nalias.limbo-lobby=afk\n");
        return new ProxyRun(folder, "integrations: {simple-limbo-enabled: " + integration + "}\n" + config, "lobby", "games");
    }

    @Test
    void joinIntoALimboGoesThroughAVirtualAliasServerThatReloadUnregisters() throws Exception {
        try (ProxyRun run = limboRun(true, "join-routing: {servers: [limbo-lobby]}")) {
            run.run("join Alex", "sleep 200", "run console vconnect status", "run console vconnect reload");
            String output = run.output();
            // A virtual server for the alias is registered first, and then the player is handed to
            // limbo afk instead of to a backend.
            assertTrue(output.contains("Registered server limbo-lobby.\n[Alex] You are now in limbo afk."), output);
            assertFalse(output.contains("Alex connected"), output);
            // The virtual server is reported online in the status list.
            assertTrue(output.contains("- limbo-lobby: online"), output);
            // Reload drops the virtual server it registered.
            assertTrue(output.contains("Unregistered server limbo-lobby."), output);
        }
    }

    @Test
    void kickedPlayerFallsBackIntoALimboAndShutdownUnregistersIt() throws Exception {
        // No try-with-resources here, because the output is read after close to see what shutdown
        // printed.
        ProxyRun run = limboRun(true, "fallback-routing: {servers: [afk]}");
        run.run("join Alex", "kick Alex Bye");
        run.close();
        String output = run.output();
        // The player is already in afk when kicked. Fallback moves him to afk again instead of
        // disconnecting him.
        assertTrue(output.contains("[Alex] You are now in limbo afk.\n[Alex] Bye\n[Alex] [VConnect] You were moved to afk."), output);
        assertFalse(output.contains("Alex was disconnected"), output);
        assertTrue(output.contains("Unregistered server afk."), output);
    }

    @Test
    void limbosAreNoTargetsWithTheIntegrationOff() throws Exception {
        // With the integration off, afk is neither a registered server nor a limbo, so nothing can
        // take the player.
        try (ProxyRun run = limboRun(false, "join-routing: {servers: [afk]}")) {
            run.run("join Alex");
            assertTrue(run.output().contains("Alex was disconnected: No server is available"), run.output());
        }
    }
}
