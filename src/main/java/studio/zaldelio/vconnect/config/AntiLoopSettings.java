/*
 * Holds whether anti-loop is on, the attempt limit and its time window.
 */
package studio.zaldelio.vconnect.config;

public record AntiLoopSettings(
        boolean enabled,
        int maxAttempts,
        long windowSeconds
) {
}
