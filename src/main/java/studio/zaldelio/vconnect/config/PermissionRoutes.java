/*
 * Maps route names to routing pools, behind one shared enable switch.
 */
package studio.zaldelio.vconnect.config;

import java.util.Map;

public record PermissionRoutes(
        boolean enabled,
        Map<String, RoutingPool> routes
) {
}
