/*
 * Holds a single on or off switch for a feature.
 */
package studio.zaldelio.vconnect.config;

public record FeatureToggle(boolean enabled) {
}
