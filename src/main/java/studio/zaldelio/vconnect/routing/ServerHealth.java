/*
 * Health snapshot of one server; unknown() gives an unregistered, offline entry with latency -1,
 * update time 0 and reason "unknown".
 */
package studio.zaldelio.vconnect.routing;

public record ServerHealth(String name, boolean registered, boolean online, int players, long latencyMillis, long updatedAtMillis, String reason) {
    public static ServerHealth unknown(String name) {
        return new ServerHealth(name, false, false, 0, -1L, 0L, "unknown");
    }
}
