/*
 * Names an ordered group of servers within a routing pool's priority groups.
 */
package studio.zaldelio.vconnect.config;

import java.util.List;

public record PriorityGroup(
        String name,
        List<String> servers
) {
}
