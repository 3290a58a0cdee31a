/*
 * Maps silent lobby names to routing pools, behind one enable switch.
 */
package studio.zaldelio.vconnect.config;

import java.util.Map;

public record SilentLobbies(
        boolean enabled,
        Map<String, RoutingPool> pools
) {
}
