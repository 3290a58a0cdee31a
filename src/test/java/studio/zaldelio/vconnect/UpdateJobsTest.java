/*
 * Checks the update subcommand against a local HTTPS server, started once for the class, that
 * serves version lists from JSON files named by project ID. Each test sets update-checker's
 * project-id, runs vconnect update, and waits for the answer, which arrives asynchronously. The
 * expected text shows the running version as 1.2.0. The last test checks the in-game notice for
 * players with vconnect.update.
 */
package studio.zaldelio.vconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.modrinth.ModrinthStandIn;

/**
 * Against the Modrinth stand-in on 127.0.0.1:443, which the surefire flags make api.modrinth.com.
 */
class UpdateJobsTest {
    private static HttpsServer modrinth;

    @TempDir
    Path folder;

    @BeforeAll
    static void startModrinth(@TempDir Path versions) throws Exception {
        // The newest version is listed first, and 1.3.0 is newer than the running 1.2.0.
        Files.writeString(versions.resolve("vconnect.json"), "[{\"version_number\":\"1.3.0\"},{\"version_number\":\"1.2.0\"}]");
        // "1.2" is expected to count as equal to 1.2.0, so missing version parts compare as zero.
        Files.writeString(versions.resolve("equal.json"), "[{\"version_number\":\"1.2\"}]");
        modrinth = ModrinthStandIn.start(versions, 443);
    }

    @AfterAll
    static void stopModrinth() {
        modrinth.stop(0);
    }

    private void update(String projectId, String answer) throws Exception {
        // The ID is single-quoted so that " " stays a one-space string in YAML.
        try (ProxyRun run = new ProxyRun(folder, "update-checker: {project-id: '" + projectId + "'}", "lobby")) {
            run.run("run console vconnect update");
            run.await("[console] [VConnect] " + answer);
        }
    }

    @Test
    void updateAnswersWithANewerVersion() throws Exception {
        update("vconnect", "VConnect 1.3.0 is available (you run 1.2.0): https://modrinth.com/project/vconnect/versions");
    }

    @Test
    void updateAnswersCurrentForAnEqualVersion() throws Exception {
        update("equal", "VConnect is up to date (1.2.0, latest 1.2).");
    }

    @Test
    void updateReportsAnUnknownOrBlankProject() throws Exception {
        // No unknown.json exists, so the server answers 404. A blank ID counts as no ID
        // configured.
        update("unknown", "Update check failed: Modrinth returned HTTP 404.");
        update(" ", "Update check failed: No Modrinth project ID is configured.");
    }

    @Test
    void playerWithThePermissionIsToldOncePerConfig() throws Exception {
        try (ProxyRun run = new ProxyRun(folder, null, "lobby", "games")) {
            run.run("run console vconnect update");
            run.await("is available");
            // Alex holds vconnect.update and Bob does not. Switching servers should not repeat the
            // notice, but after the reload the next connect notifies again.
            run.run("join Alex vconnect.update", "join Bob", "connect Alex games", "run console vconnect reload",
                    "connect Alex lobby");
            String notice = "[Alex] [VConnect] VConnect 1.3.0 is available";
            // Splitting on the notice gives one more piece than it has occurrences, so 2 means
            // once at join and once after the reload.
            assertEquals(2, run.output().split(Pattern.quote(notice), -1).length - 1, run.output());
            assertEquals(-1, run.output().indexOf("[Bob] [VConnect] VConnect 1.3.0"), run.output());
        }
    }
}
