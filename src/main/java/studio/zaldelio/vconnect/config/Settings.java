/*
 * Holds global switches: enabled, message prefix, debug mode and ping timeout.
 */
package studio.zaldelio.vconnect.config;

public record Settings(
        boolean enabled,
        String prefix,
        boolean debug,
        long serverPingTimeoutMillis
) {
}
