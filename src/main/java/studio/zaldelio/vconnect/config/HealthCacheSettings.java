/*
 * Holds health-cache switches, refresh interval, ping timeout and unknown-state strictness.
 */
package studio.zaldelio.vconnect.config;

public record HealthCacheSettings(
        boolean enabled,
        long refreshIntervalMillis,
        long pingTimeoutMillis,
        boolean strictOnUnknown
) {
}
