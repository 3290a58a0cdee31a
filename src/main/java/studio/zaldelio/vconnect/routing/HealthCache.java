/*
 * Tracks whether each registered server is reachable for routing by pinging it and storing the
 * result by server name. configure stores the config, stops any earlier repeating task, refreshes
 * every server at once and, if the cache is enabled, schedules refreshAll at a fixed interval.
 * Pings finish asynchronously and write into a concurrent map, so isOnline and status read the
 * latest result to arrive. Servers that skip health checks or belong to the limbo integration are
 * stored as online without a ping. Until configure runs, config is null and isOnline pings
 * directly.
 */
package studio.zaldelio.vconnect.routing;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import studio.zaldelio.vconnect.config.ServerOptions;
import studio.zaldelio.vconnect.config.VConnectConfig;
import studio.zaldelio.vconnect.integration.SimpleLimboIntegration;

public final class HealthCache {
    private final ProxyServer proxy;
    private final Object plugin;
    private final Logger logger;
    private final SimpleLimboIntegration simpleLimbo;
    /**
     * Each refresh replaces a server's whole entry, so entries are never merged.
     */
    private final Map<String, ServerHealth> cache = new ConcurrentHashMap<>();
    private ScheduledTask task;
    private VConnectConfig config;

    public HealthCache(ProxyServer proxy, Object plugin, Logger logger, SimpleLimboIntegration simpleLimbo) {
        this.proxy = proxy;
        this.plugin = plugin;
        this.logger = logger;
        this.simpleLimbo = simpleLimbo;
    }

    public void configure(VConnectConfig config) {
        this.config = config;
        // Cancelling first means a reload never leaves two repeating refresh tasks running.
        cancel();
        // This runs even when the cache is disabled, so status still shows fresh entries after a
        // reload.
        refreshAll();
        if (!config.healthCache().enabled()) {
            return;
        }
        // The interval has a floor of one second, so a configured 200 ms becomes 1000 ms for both
        // the first delay and the repeat.
        long interval = Math.max(1000L, config.healthCache().refreshIntervalMillis());
        task = proxy.getScheduler().buildTask(plugin, this::refreshAll)
                .delay(interval, TimeUnit.MILLISECONDS)
                .repeat(interval, TimeUnit.MILLISECONDS)
                .schedule();
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void refreshAll() {
        for (RegisteredServer server : proxy.getAllServers()) {
            refresh(server);
        }
    }

    public void refresh(RegisteredServer server) {
        String name = server.getServerInfo().getName();
        // Virtual targets are never pinged, so they get an online entry with zero latency and the
        // reason "virtual".
        if (isVirtualTarget(name)) {
            cache.put(name, new ServerHealth(name, true, true, server.getPlayersConnected().size(), 0L,
                    System.currentTimeMillis(), "virtual"));
            return;
        }
        long started = System.currentTimeMillis();
        // orTimeout bounds the ping, and a timeout completes exceptionally with TimeoutException,
        // so the server is recorded offline under that class name.
        server.ping().orTimeout(timeoutMillis(), TimeUnit.MILLISECONDS).whenComplete((ping, throwable) -> {
            // Clamped at zero in case the wall clock steps backwards while the ping is in flight.
            long latency = Math.max(0L, System.currentTimeMillis() - started);
            if (throwable == null) {
                cache.put(name, new ServerHealth(name, true, true, server.getPlayersConnected().size(), latency,
                        System.currentTimeMillis(), "ok"));
            } else {
                // A latency of -1 marks an unreachable server, and the reason is the simple class
                // name of the exception.
                cache.put(name, new ServerHealth(name, true, false, server.getPlayersConnected().size(), -1L,
                        System.currentTimeMillis(), throwable.getClass().getSimpleName()));
                if (config != null && config.settings().debug()) {
                    logger.info("Server {} is not reachable for routing: {}", name, throwable.getClass().getSimpleName());
                }
            }
        });
    }

    public boolean isOnline(RegisteredServer server, boolean requireOnline) {
        if (!requireOnline) {
            return true;
        }
        // Without an enabled cache, each check blocks on a live ping for up to the timeout.
        if (config == null || !config.healthCache().enabled()) {
            return pingNow(server);
        }
        String name = server.getServerInfo().getName();
        ServerHealth health = cache.get(name);
        // On a cache miss, a background refresh starts and the answer depends on strictOnUnknown:
        // strict treats the unknown server as offline, otherwise it counts as online.
        if (health == null) {
            refresh(server);
            return !config.healthCache().strictOnUnknown();
        }
        return health.online();
    }

    /**
     * Unregistered names get ServerHealth.unknown. A registered server with no entry yet gets an
     * offline placeholder with latency -1 and timestamp 0.
     */
    public ServerHealth status(String serverName) {
        Optional<RegisteredServer> registered = proxy.getServer(serverName);
        if (registered.isEmpty()) {
            return ServerHealth.unknown(serverName);
        }
        ServerHealth cached = cache.get(serverName);
        if (cached != null) {
            return cached;
        }
        RegisteredServer server = registered.get();
        return new ServerHealth(serverName, true, false, server.getPlayersConnected().size(), -1L, 0L,
                "unknown");
    }

    public Collection<ServerHealth> statuses() {
        return proxy.getAllServers().stream()
                .map(server -> status(server.getServerInfo().getName()))
                .toList();
    }

    /**
     * Blocks the calling thread, and any exception, including a timeout, counts as offline.
     */
    private boolean pingNow(RegisteredServer server) {
        try {
            server.ping().get(timeoutMillis(), TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Uses 300 ms before configure has run, and raises configured values below 50 ms to 50.
     */
    private long timeoutMillis() {
        if (config == null) {
            return 300L;
        }
        return Math.max(50L, config.healthCache().pingTimeoutMillis());
    }

    private boolean isVirtualTarget(String name) {
        if (config == null) {
            return false;
        }
        // Servers missing from serverOptions fall back to a new ServerOptions(-1).
        ServerOptions options = config.serverOptions().getOrDefault(name, new ServerOptions(-1));
        if (options.skipHealthCheck()) {
            return true;
        }
        // When the limbo integration is enabled, any name it resolves or manages also counts as
        // virtual.
        return config.integrations().simpleLimboEnabled()
                && (simpleLimbo.resolveAlias(name).isPresent() || simpleLimbo.isManagedAlias(name));
    }
}
