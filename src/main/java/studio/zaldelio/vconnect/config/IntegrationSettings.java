/*
 * Holds whether the SimpleLimbo integration is turned on in the configuration.
 */
package studio.zaldelio.vconnect.config;

public record IntegrationSettings(
        boolean simpleLimboEnabled
) {
}
