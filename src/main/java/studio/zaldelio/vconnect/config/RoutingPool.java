/*
 * Describes one routing pool: the servers, priority groups and selection mode to choose from, plus
 * flags for forcing, health and kick handling, and messaging. Pools are the values of the
 * PermissionRoutes and SilentLobbies maps.
 */
package studio.zaldelio.vconnect.config;

import java.util.List;

import studio.zaldelio.vconnect.routing.SelectionMode;

public record RoutingPool(
        boolean enabled,
        boolean force,
        boolean disconnectWhenUnavailable,
        boolean enforceAfterConnect,
        SelectionMode mode,
        List<String> servers,
        List<PriorityGroup> priorityGroups,
        boolean requireServerOnline,
        boolean avoidCurrentServer,
        boolean avoidKickedServer,
        boolean fallbackOnConnectFailure,
        boolean sendMessage,
        String permission
) {

    /**
     * Convenience constructor for a pool without its own permission; it delegates to the canonical
     * constructor and fills the permission with an empty string.
     */
    public RoutingPool(
            boolean enabled,
            boolean force,
            boolean disconnectWhenUnavailable,
            boolean enforceAfterConnect,
            SelectionMode mode,
            List<String> servers,
            List<PriorityGroup> priorityGroups,
            boolean requireServerOnline,
            boolean avoidCurrentServer,
            boolean avoidKickedServer,
            boolean fallbackOnConnectFailure,
            boolean sendMessage
    ) {
        this(enabled, force, disconnectWhenUnavailable, enforceAfterConnect, mode, servers, priorityGroups,
                requireServerOnline, avoidCurrentServer, avoidKickedServer, fallbackOnConnectFailure, sendMessage, "");
    }
}
