/*
 * Asks Modrinth's project version API for a newer release and reports it to the log, to command
 * senders, and once to each permitted player. Until configure supplies a config and messages,
 * check returns the stored result without a request, and notifyPlayer and sendResult do nothing.
 * check stores each outcome in lastResult, which notifyPlayer reads later. The fields are volatile
 * because the async completion writes them from another thread. Each configure clears
 * notifiedPlayers, so players are told again after a reload.
 */
package studio.zaldelio.vconnect.update;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import studio.zaldelio.vconnect.config.UpdateCheckerSettings;
import studio.zaldelio.vconnect.config.VConnectConfig;
import studio.zaldelio.vconnect.util.Messages;

public final class ModrinthUpdateChecker {
    /**
     * latestVersion uses only the first match, so the result is whichever version_number appears
     * first in the response body.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final String API_BASE = "https://api.modrinth.com/v2/project/%s/version";

    private final Logger logger;
    private final HttpClient client;
    private final String currentVersion;
    /**
     * Holds players already notified. add returns false for a duplicate UUID, which suppresses a
     * second message.
     */
    private final Set<UUID> notifiedPlayers;
    private volatile VConnectConfig config;
    private volatile Messages messages;
    private volatile UpdateCheckResult lastResult;

    public ModrinthUpdateChecker(Logger logger, String currentVersion) {
        this.logger = logger;
        this.currentVersion = currentVersion;
        this.client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        this.notifiedPlayers = ConcurrentHashMap.newKeySet();
        // The initial result marks the running version as current with a blank URL, so
        // notifyPlayer sends nothing before the first check completes.
        this.lastResult = UpdateCheckResult.current(currentVersion, currentVersion, "");
    }

    public void configure(VConnectConfig config, Messages messages) {
        this.config = config;
        this.messages = messages;
        this.notifiedPlayers.clear();
    }

    public CompletableFuture<UpdateCheckResult> check(boolean logResult) {
        VConnectConfig currentConfig = config;
        if (currentConfig == null || !currentConfig.updateChecker().enabled()) {
            return CompletableFuture.completedFuture(lastResult);
        }

        UpdateCheckerSettings settings = currentConfig.updateChecker();
        // A blank project ID is recorded as a failed result without a request being sent.
        if (settings.projectId().isBlank()) {
            lastResult = UpdateCheckResult.failed(currentVersion, "No Modrinth project ID is configured.");
            return CompletableFuture.completedFuture(lastResult);
        }

        HttpRequest request = HttpRequest.newBuilder(updateUri(settings))
            .timeout(Duration.ofMillis(Math.max(500L, settings.timeoutMillis())))
            .header("Accept", "application/json")
            .header("User-Agent", "VConnect/" + currentVersion + " (Velocity plugin)")
            .GET()
            .build();

        // exceptionally turns transport errors, and any exception thrown in resultFromResponse,
        // into a failed result before the last stage. That way lastResult is updated, and logged
        // if requested, for every outcome.
        return this.client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApply(response -> resultFromResponse(settings, response))
            .exceptionally(throwable -> UpdateCheckResult.failed(currentVersion, readableError(throwable)))
            .thenApply(result -> {
                this.lastResult = result;
                if (logResult) {
                    log(result);
                }
                return result;
            });
    }

    public void notifyPlayer(Player player) {
        VConnectConfig currentConfig = this.config;
        Messages currentMessages = this.messages;
        UpdateCheckResult result = this.lastResult;
        // notifiedPlayers.add comes last, so a player is marked only after every other condition
        // has passed.
        if (currentConfig == null
            || currentMessages == null
            || !currentConfig.updateChecker().enabled()
            || !currentConfig.updateChecker().notifyPlayers()
            || !result.updateAvailable()
            || !player.hasPermission(currentConfig.updateChecker().permission())
            || !this.notifiedPlayers.add(player.getUniqueId())) {
            return;
        }
        player.sendMessage(currentMessages.component(
            "update-available",
            "%current%",
            result.currentVersion(),
            "%latest%",
            result.latestVersion(),
            "%url%",
            result.url()
        ));
    }

    /**
     * Reports the result it is given, not lastResult, and sends nothing when no messages are
     * configured.
     */
    public void sendResult(CommandSource source, UpdateCheckResult result) {
        Messages currentMessages = this.messages;
        if (currentMessages == null) {
            return;
        }
        if (!result.successful()) {
            source.sendMessage(currentMessages.component("update-check-failed", "%error%", result.error()));
            return;
        }
        if (result.updateAvailable()) {
            source.sendMessage(currentMessages.component(
                "update-available",
                "%current%",
                result.currentVersion(),
                "%latest%",
                result.latestVersion(),
                "%url%",
                result.url()
            ));
            return;
        }
        source.sendMessage(currentMessages.component(
            "update-current",
            "%current%",
            result.currentVersion(),
            "%latest%",
            result.latestVersion()
        ));
    }

    public UpdateCheckResult lastResult() {
        return this.lastResult;
    }

    private URI updateUri(UpdateCheckerSettings settings) {
        // URLEncoder turns spaces into '+', which is not a space in a URL path, so it is swapped
        // for %20; "my project" becomes "my%20project".
        StringBuilder url = new StringBuilder(API_BASE.formatted(encodePath(settings.projectId())));
        if (!settings.loaders().isEmpty()) {
            // The loaders filter is passed as a URL-encoded JSON array.
            String jsonLoaders = "[\"" + String.join("\",\"", settings.loaders().stream()
                .map(this::escapeJson)
                .toList()) + "\"]";
            // For loaders velocity and paper, the JSON is ["velocity","paper"], which encodes to
            // %5B%22velocity%22%2C%22paper%22%5D.
            url.append("?loaders=").append(URLEncoder.encode(jsonLoaders, StandardCharsets.UTF_8));
        }
        return URI.create(url.toString());
    }

    private UpdateCheckResult resultFromResponse(UpdateCheckerSettings settings, HttpResponse<String> response) {
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return UpdateCheckResult.failed(currentVersion, "Modrinth returned HTTP " + response.statusCode() + ".");
        }
        String latestVersion = latestVersion(response.body());
        if (latestVersion.isBlank()) {
            return UpdateCheckResult.failed(currentVersion, "No public Modrinth version was found.");
        }
        // The project ID goes into this link unencoded, unlike the API request.
        String url = "https://modrinth.com/project/" + settings.projectId() + "/versions";
        if (isNewer(latestVersion, currentVersion)) {
            return UpdateCheckResult.updateAvailable(currentVersion, latestVersion, url);
        }
        return UpdateCheckResult.current(currentVersion, latestVersion, url);
    }

    private String latestVersion(String body) {
        Matcher matcher = VERSION_PATTERN.matcher(body);
        if (!matcher.find()) {
            return "";
        }
        return unescapeJson(matcher.group(1));
    }

    // Compares the numeric segments in order; missing segments count as zero.
    private boolean isNewer(String latest, String current) {
        // "2.10" against "2.9.1" compares [2,10] with [2,9,1] and stops at index 1 with 10 > 9, so
        // it is newer. "1.2" against "1.2.0" is equal throughout and returns false.
        int[] latestParts = numericParts(latest);
        int[] currentParts = numericParts(current);
        for (int index = 0; index < Math.max(latestParts.length, currentParts.length); index++) {
            int latestPart = index < latestParts.length ? latestParts[index] : 0;
            int currentPart = index < currentParts.length ? currentParts[index] : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    /**
     * Takes at most the first four digit runs, anywhere in the string: "1.0-beta2" gives [1,0,2],
     * and "1.2.3.4.5" gives [1,2,3,4]. A run too large for an int becomes 0.
     */
    private int[] numericParts(String version) {
        return Pattern.compile("\\d+")
            .matcher(version)
            .results()
            .limit(4)
            .mapToInt(match -> {
                try {
                    return Integer.parseInt(match.group());
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            })
            .toArray();
    }

    private String encodePath(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Reverses only the two escapes that escapeJson adds. Any other JSON escapes stay as written.
     */
    private String unescapeJson(String value) {
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private String readableError(Throwable throwable) {
        // sendAsync failures usually arrive wrapped in a CompletionException, so one level is
        // unwrapped. An IOException such as a timeout contributes its message, and anything else
        // its class name.
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        if (cause instanceof IOException && cause.getMessage() != null) {
            return cause.getMessage();
        }
        return cause.getClass().getSimpleName();
    }

    private void log(UpdateCheckResult result) {
        // Failures and available updates are logged at warn level; an up-to-date result is logged
        // at info.
        if (!result.successful()) {
            this.logger.warn("Could not check for VConnect updates: {}", result.error());
            return;
        }
        if (result.updateAvailable()) {
            this.logger.warn(
                "A new VConnect version is available: {}. You are running {}. Download: {}",
                result.latestVersion(),
                result.currentVersion(),
                result.url()
            );
            return;
        }
        this.logger.info("VConnect is up to date. Current version: {}.", result.currentVersion());
    }
}
