/*
 * The outcome of a route lookup: an optional target plus the route name and detail lines. found
 * needs a non-null target because Optional.of rejects null, and empty leaves the target absent.
 */
package studio.zaldelio.vconnect.routing;

import java.util.List;
import java.util.Optional;

public record RouteResult(Optional<RouteTarget> target, String routeName, List<String> details) {
    public static RouteResult found(RouteTarget target, String routeName, List<String> details) {
        return new RouteResult(Optional.of(target), routeName, details);
    }

    public static RouteResult empty(String routeName, List<String> details) {
        return new RouteResult(Optional.empty(), routeName, details);
    }
}
