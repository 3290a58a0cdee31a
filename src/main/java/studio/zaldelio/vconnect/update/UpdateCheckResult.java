/*
 * Outcome of an update check. The factories keep the fields consistent: current and
 * updateAvailable succeed with an empty error, while failed clears both flags and leaves
 * latestVersion and url blank.
 */
package studio.zaldelio.vconnect.update;

public record UpdateCheckResult(
    boolean successful,
    boolean updateAvailable,
    String currentVersion,
    String latestVersion,
    String url,
    String error
) {
    public static UpdateCheckResult current(String currentVersion, String latestVersion, String url) {
        return new UpdateCheckResult(true, false, currentVersion, latestVersion, url, "");
    }

    public static UpdateCheckResult updateAvailable(String currentVersion, String latestVersion, String url) {
        return new UpdateCheckResult(true, true, currentVersion, latestVersion, url, "");
    }

    public static UpdateCheckResult failed(String currentVersion, String error) {
        return new UpdateCheckResult(false, false, currentVersion, "", "", error);
    }
}
