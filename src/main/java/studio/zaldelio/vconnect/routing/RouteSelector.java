/*
 * Chooses a backend for a connecting or kicked player from configured routing pools. Join routing
 * tries permission routes first, then silent lobbies, then the join pool, and takes the first
 * result that has a target; fallback routing goes straight to the fallback pool with the kicked
 * server excluded. Every path ends in select, which walks priority groups in order, resolves each
 * configured name to a registered server or a SimpleLimbo target, filters candidates through
 * isAllowed using the health cache and per-server options, and picks one by the pool mode. Each
 * skipped candidate leaves a reason string in the result's details.
 */
package studio.zaldelio.vconnect.routing;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;

import studio.zaldelio.vconnect.config.PriorityGroup;
import studio.zaldelio.vconnect.config.RoutingPool;
import studio.zaldelio.vconnect.config.ServerOptions;
import studio.zaldelio.vconnect.config.VConnectConfig;
import studio.zaldelio.vconnect.integration.SimpleLimboIntegration;

public final class RouteSelector {
    private final ProxyServer proxy;
    private final Logger logger;
    private final HealthCache healthCache;
    private final SimpleLimboIntegration simpleLimbo;

    public RouteSelector(ProxyServer proxy, Logger logger, HealthCache healthCache, SimpleLimboIntegration simpleLimbo) {
        this.proxy = proxy;
        this.logger = logger;
        this.healthCache = healthCache;
        this.simpleLimbo = simpleLimbo;
    }

    /**
     * Stage order decides precedence: a matching permission route wins even when a silent lobby
     * would also match. When every stage comes up empty, only the join-routing result is returned,
     * so the details from the earlier stages are dropped.
     */
    public RouteResult selectForJoin(Player player, VConnectConfig config) {
        RouteResult permissionRoute = selectPermissionRoute(player, config);
        if (permissionRoute.target().isPresent()) {
            return permissionRoute;
        }
        RouteResult silentLobby = selectSilentLobby(player, config);
        if (silentLobby.target().isPresent()) {
            return silentLobby;
        }
        // Nothing needs avoiding on join, so the excluded server is null.
        return select(config.joinRouting(), player, null, RouteContext.JOIN, config, "join-routing");
    }

    public RouteResult selectForFallback(Player player, RegisteredServer kickedServer, VConnectConfig config) {
        // The kicked server is passed as the excluded server, and isAllowed honours it only in the
        // FALLBACK context when the pool enables avoidKickedServer.
        return select(config.fallbackRouting(), player, kickedServer, RouteContext.FALLBACK, config, "fallback-routing");
    }

    /**
     * Routes are tried in the map's iteration order, and the first route whose pool yields a
     * target wins. The details of routes that failed are collected only for the empty result.
     */
    private RouteResult selectPermissionRoute(Player player, VConnectConfig config) {
        List<String> details = new ArrayList<>();
        if (!config.permissionRoutes().enabled()) {
            return RouteResult.empty("permission-routes", List.of("permission routes disabled"));
        }
        for (Map.Entry<String, RoutingPool> entry : config.permissionRoutes().routes().entrySet()) {
            RoutingPool pool = entry.getValue();
            if (!pool.enabled()) {
                details.add(entry.getKey() + ": disabled");
                continue;
            }
            // Here a blank permission counts as missing, so a permission route without a
            // permission is never used. Silent lobbies below treat a blank permission as open to
            // everyone.
            if (pool.permission().isBlank() || !player.hasPermission(pool.permission())) {
                details.add(entry.getKey() + ": missing permission " + pool.permission());
                continue;
            }
            RouteResult result = select(pool, player, null, RouteContext.PERMISSION_ROUTE, config, "permission-routes." + entry.getKey());
            if (result.target().isPresent()) {
                return result;
            }
            details.addAll(result.details());
        }
        return RouteResult.empty("permission-routes", details);
    }

    private RouteResult selectSilentLobby(Player player, VConnectConfig config) {
        List<String> details = new ArrayList<>();
        if (!config.silentLobbies().enabled()) {
            return RouteResult.empty("silent-lobbies", List.of("silent lobbies disabled"));
        }
        for (Map.Entry<String, RoutingPool> entry : config.silentLobbies().pools().entrySet()) {
            RoutingPool pool = entry.getValue();
            if (!pool.enabled()) {
                details.add(entry.getKey() + ": disabled");
                continue;
            }
            // A blank permission lets any player use this pool.
            if (!pool.permission().isBlank() && !player.hasPermission(pool.permission())) {
                details.add(entry.getKey() + ": missing permission " + pool.permission());
                continue;
            }
            RouteResult result = select(pool, player, null, RouteContext.SILENT_LOBBY, config, "silent-lobbies." + entry.getKey());
            if (result.target().isPresent()) {
                return result;
            }
            details.addAll(result.details());
        }
        return RouteResult.empty("silent-lobbies", details);
    }

    private RouteResult select(
        RoutingPool pool,
        Player player,
        RegisteredServer excludedServer,
        RouteContext context,
        VConnectConfig config,
        String routeName
    ) {
        if (!pool.enabled()) {
            return RouteResult.empty(routeName, List.of(routeName + ": disabled"));
        }
        // Explicit priority groups take precedence over the flat server list; see groups.
        List<PriorityGroup> groups = groups(pool);
        if (groups.isEmpty()) {
            return RouteResult.empty(routeName, List.of(routeName + ": no servers configured"));
        }
        List<String> details = new ArrayList<>();
        // Groups are tried in order. A later group is reached only when every server in the
        // earlier groups was unresolved or rejected.
        for (PriorityGroup group : groups) {
            // Details keep accumulating across groups, so a found result still explains why
            // earlier candidates were skipped.
            List<RouteTarget> targets = new ArrayList<>();
            for (String serverName : group.servers()) {
                Optional<RouteTarget> target = resolveTarget(serverName, config);
                if (target.isEmpty()) {
                    details.add(group.name() + "/" + serverName + ": not registered and not a SimpleLimbo target");
                    continue;
                }
                if (isAllowed(pool, player, excludedServer, target.get(), context, config, details, group.name())) {
                    targets.add(target.get());
                }
            }
            if (targets.isEmpty()) {
                details.add(routeName + "." + group.name() + ": no available servers");
                continue;
            }
            // targets is non-empty here, so every mode yields a value. LIST takes the first
            // allowed server in configured order, RANDOM picks uniformly, and BALANCED takes the
            // lowest player snapshot; for example, counts 12, 3 and 7 pick the server with 3.
            Optional<RouteTarget> selected = switch (pool.mode()) {
                case LIST -> Optional.of(targets.get(0));
                case RANDOM -> Optional.of(targets.get(ThreadLocalRandom.current().nextInt(targets.size())));
                case BALANCED -> targets.stream().min(Comparator.comparingInt(RouteTarget::players));
            };
            if (selected.isPresent()) {
                return RouteResult.found(selected.get(), routeName + "." + group.name(), details);
            }
        }
        return RouteResult.empty(routeName, details);
    }

    /**
     * Checks run in a fixed order: health (regular servers only), current server, kicked server,
     * then capacity. The first rejection appends its reason to details and returns false.
     */
    private boolean isAllowed(
        RoutingPool pool,
        Player player,
        RegisteredServer excludedServer,
        RouteTarget candidate,
        RouteContext context,
        VConnectConfig config,
        List<String> details,
        String groupName
    ) {
        String serverName = candidate.name();
        // A server with no serverOptions entry gets ServerOptions(-1).
        ServerOptions options = config.serverOptions().getOrDefault(serverName, new ServerOptions(-1));
        if (!candidate.isSimpleLimbo()) {
            // Non-limbo targets are built by RouteTarget.server, which always carries the server,
            // so orElseThrow does not throw here.
            RegisteredServer registered = candidate.server().orElseThrow();
            // A server that skips health checks, or a pool that does not require online servers,
            // passes false as the health cache's second argument.
            boolean requireOnline = pool.requireServerOnline() && !options.skipHealthCheck();
            if (!healthCache.isOnline(registered, requireOnline)) {
                details.add(groupName + "/" + serverName + ": offline");
                return false;
            }
        }
        // SimpleLimbo targets carry their virtual server, so they can also match the current
        // server here.
        Optional<RegisteredServer> current = player.getCurrentServer().map(connection -> connection.getServer());
        if (pool.avoidCurrentServer() && candidate.server().isPresent() && current.isPresent() && current.get().equals(candidate.server().get())) {
            details.add(groupName + "/" + serverName + ": current server");
            return false;
        }
        if (context == RouteContext.FALLBACK
            && pool.avoidKickedServer()
            && excludedServer != null
            && candidate.server().isPresent()
            && excludedServer.equals(candidate.server().get())) {
            details.add(groupName + "/" + serverName + ": kicked server");
            return false;
        }
        int maxPlayers = options.maxPlayers();
        // A negative limit disables the cap. The comparison uses >=, so with maxPlayers 50 a
        // server holding 50 players is already full.
        if (maxPlayers >= 0 && candidate.players() >= maxPlayers) {
            details.add(groupName + "/" + serverName + ": max players reached");
            return false;
        }
        return true;
    }

    /**
     * A SimpleLimbo alias is looked up before proxy servers, so an alias shadows a registered
     * server of the same name. A direct limbo lookup happens only when no registered server
     * matches, and both limbo steps run only with the integration enabled. An unresolved name
     * yields empty.
     */
    private Optional<RouteTarget> resolveTarget(String configuredName, VConnectConfig config) {
        if (config.integrations().simpleLimboEnabled()) {
            Optional<String> alias = simpleLimbo.resolveAlias(configuredName);
            if (alias.isPresent()) {
                String limboName = alias.get();
                RegisteredServer virtualServer = simpleLimbo.virtualServer(configuredName, limboName);
                return Optional.of(RouteTarget.simpleLimbo(configuredName, limboName, simpleLimbo.playerCount(limboName), virtualServer));
            }
        }
        Optional<RegisteredServer> registered = proxy.getServer(configuredName);
        if (registered.isPresent()) {
            return registered.map(RouteTarget::server);
        }
        if (config.integrations().simpleLimboEnabled()) {
            return simpleLimbo.resolveLimbo(configuredName).map(limboName -> {
                RegisteredServer virtualServer = simpleLimbo.virtualServer(configuredName, limboName);
                return RouteTarget.simpleLimbo(configuredName, limboName, simpleLimbo.playerCount(limboName), virtualServer);
            });
        }
        return Optional.empty();
    }

    /**
     * A flat servers list becomes a single group named "default". A pool with neither configured
     * yields no groups, which select reports as having no servers configured.
     */
    private List<PriorityGroup> groups(RoutingPool pool) {
        if (!pool.priorityGroups().isEmpty()) {
            return pool.priorityGroups();
        }
        if (!pool.servers().isEmpty()) {
            return List.of(new PriorityGroup("default", pool.servers()));
        }
        return List.of();
    }
}
