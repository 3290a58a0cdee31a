/*
 * Describes one routing candidate: either a server registered with the proxy or a SimpleLimbo
 * target backed by a virtual RegisteredServer. name is the configured name, providerTarget is the
 * backend's own name, and players is a snapshot taken at construction that RouteSelector uses for
 * balancing and capacity checks.
 */
package studio.zaldelio.vconnect.routing;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public record RouteTarget(String name, Type type, Optional<RegisteredServer> server, String providerTarget, int players) {
    public enum Type {
        SERVER,
        SIMPLE_LIMBO
    }

    /**
     * For a registered server, the name and providerTarget are both its ServerInfo name. Its
     * player count is read once here.
     */
    public static RouteTarget server(RegisteredServer server) {
        return new RouteTarget(
            server.getServerInfo().getName(),
            Type.SERVER,
            Optional.of(server),
            server.getServerInfo().getName(),
            server.getPlayersConnected().size()
        );
    }

    /**
     * Optional.of throws on null, so callers must pass a non-null virtual server.
     */
    public static RouteTarget simpleLimbo(String name, String limboName, int players, RegisteredServer virtualServer) {
        return new RouteTarget(name, Type.SIMPLE_LIMBO, Optional.of(virtualServer), limboName, players);
    }

    public boolean isSimpleLimbo() {
        return type == Type.SIMPLE_LIMBO;
    }
}
