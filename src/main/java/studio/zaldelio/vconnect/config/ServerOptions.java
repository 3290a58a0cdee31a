/*
 * Per-server limits: a player cap and whether health checks are skipped.
 */
package studio.zaldelio.vconnect.config;

public record ServerOptions(
        int maxPlayers,
        boolean skipHealthCheck
) {

    /**
     * Keeps health checks on; the status command passes -1 here, which it shows as "unlimited".
     */
    public ServerOptions(int maxPlayers) {
        this(maxPlayers, false);
    }
}
