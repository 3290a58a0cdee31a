/*
 * Holds the update check's project id, loaders, permission, player notification and timeout.
 */
package studio.zaldelio.vconnect.config;

import java.util.List;

public record UpdateCheckerSettings(
        boolean enabled,
        String projectId,
        List<String> loaders,
        String permission,
        boolean notifyPlayers,
        long timeoutMillis
) {
}
