/*
 * Holds the flags that control how kick reasons and rejections are handled.
 */
package studio.zaldelio.vconnect.config;

public record KickHandlingSettings(
        boolean preserveServerReason,
        boolean disconnectOnInitialRejection,
        boolean showReasonOnRedirect
) {
}
