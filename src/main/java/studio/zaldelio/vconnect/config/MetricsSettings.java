/*
 * Holds whether metrics are enabled and the plugin id used.
 */
package studio.zaldelio.vconnect.config;

public record MetricsSettings(boolean enabled, int pluginId) {
}
