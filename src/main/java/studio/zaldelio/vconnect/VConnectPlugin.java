/*
 * Routes players on a Velocity proxy, both when they join and when a backend kicks them, to
 * servers chosen by a RouteSelector that draws on a HealthCache and an optional SimpleLimbo
 * integration. Proxy startup calls reload to load the config and messages, then starts metrics,
 * registers the reload command and runs an update check. Join routing picks the initial server and
 * may record a pending target, which onServerConnected later enforces. Kick handling either keeps
 * the backend's rejection, keeps the player where they are, disconnects them through the loop
 * guard, or redirects them. Per-player state lives in pendingJoinTargets and the
 * FallbackLoopGuard, and both are cleared on disconnect.
 */
package studio.zaldelio.vconnect;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

import studio.zaldelio.vconnect.command.VConnectCommand;
import studio.zaldelio.vconnect.config.VConnectConfig;
import studio.zaldelio.vconnect.integration.SimpleLimboIntegration;
import studio.zaldelio.vconnect.libs.bstats.charts.SimplePie;
import studio.zaldelio.vconnect.libs.bstats.velocity.Metrics;
import studio.zaldelio.vconnect.routing.FallbackLoopGuard;
import studio.zaldelio.vconnect.routing.HealthCache;
import studio.zaldelio.vconnect.routing.RouteSelector;
import studio.zaldelio.vconnect.update.ModrinthUpdateChecker;
import studio.zaldelio.vconnect.util.Messages;

/**
 * Both dependencies are optional, so the proxy loads this plugin whether or not SimpleLimbo or
 * LimboAPI is installed.
 */
@Plugin(
        id = "vconnect",
        name = "VConnect",
        version = VConnectPlugin.VERSION,
        description = "Configurable Velocity server connector and fallback router.",
        authors = {"Example Author"},
        url = "https://modrinth.com/plugin/vconnect",
        dependencies = {
                @Dependency(id = "simplelimbo", optional = true),
                @Dependency(id = "limboapi", optional = true)
        }
)
public final class VConnectPlugin {
    // A compile-time constant, because the @Plugin annotation's version attribute needs one; the
    // same value is passed to the update checker.
    public static final String VERSION = "1.2.0";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final RouteSelector routeSelector;
    private final HealthCache healthCache;
    private final FallbackLoopGuard fallbackLoopGuard;
    private final SimpleLimboIntegration simpleLimbo;
    // Server a player was routed to on join, kept until they actually land there.
    private final Map<UUID, String> pendingJoinTargets;
    private final Metrics.Factory metricsFactory;
    private final ModrinthUpdateChecker updateChecker;
    // Set once startMetrics has built a Metrics instance, so a second call cannot register the
    // charts twice.
    private boolean metricsStarted;

    // Null until the first reload; reload uses that null to skip unregistering aliases on its
    // first run. Both this field and messages are replaced on each reload.
    private VConnectConfig config;
    private Messages messages;

    @Inject
    public VConnectPlugin(
            ProxyServer proxy,
            Logger logger,
            @DataDirectory Path dataDirectory,
            Metrics.Factory metricsFactory
    ) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
        // Order matters here: SimpleLimbo is built first because HealthCache and RouteSelector
        // take it, and the HealthCache is built before the RouteSelector that uses it.
        this.simpleLimbo = new SimpleLimboIntegration(proxy, logger);
        this.healthCache = new HealthCache(proxy, this, logger, simpleLimbo);
        this.routeSelector = new RouteSelector(proxy, logger, healthCache, simpleLimbo);
        this.fallbackLoopGuard = new FallbackLoopGuard();
        // A concurrent map, because the join, connect and disconnect events that read and write it
        // may arrive on different threads.
        this.pendingJoinTargets = new ConcurrentHashMap<>();
        this.updateChecker = new ModrinthUpdateChecker(logger, VERSION);
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // reload must come first, since startMetrics and registerCommands both read the loaded
        // config.
        reload();
        startMetrics();
        registerCommands();
        updateChecker.check(true);
        logger.info("VConnect has been enabled.");
    }

    // LAST order runs this after other listeners, so the initial server set here overrides any
    // choice they made.
    @Subscribe(order = PostOrder.LAST)
    public void onInitialServer(PlayerChooseInitialServerEvent event) {
        if (!config.settings().enabled() || !config.joinRouting().enabled()) {
            return;
        }

        var player = event.getPlayer();
        var route = routeSelector.selectForJoin(player, config);
        if (route.target().isPresent()) {
            var target = route.target().get();
            // SimpleLimbo targets are never enforced after connecting, so any pending entry for
            // the player is dropped; otherwise onServerConnected could bounce them to a stale
            // target.
            if (target.isSimpleLimbo()) {
                pendingJoinTargets.remove(player.getUniqueId());
                event.setInitialServer(target.server().orElseThrow());
                logRoute(player, "join " + route.routeName() + " virtual bridge", target.name());
                return;
            }

            var server = target.server().orElseThrow();
            event.setInitialServer(server);
            // A target is only recorded when enforcement is on; with it off, onServerConnected
            // returns early and would never clear the entry.
            if (config.joinRouting().enforceAfterConnect()) {
                pendingJoinTargets.put(player.getUniqueId(), server.getServerInfo().getName());
            }
            logRoute(player, "join " + route.routeName(), server);
            return;
        }

        // If there is no target and this flag is off, the event is left unchanged, so Velocity's
        // own choice of initial server applies.
        if (config.joinRouting().disconnectWhenUnavailable()) {
            player.disconnect(messages.component("no-server-available"));
            logger.warn("Denied initial connection for {} because no VConnect target server is available.",
                    player.getUsername());
        }
    }

    // FIRST order makes this deny the connection before later listeners see the event.
    @Subscribe(order = PostOrder.FIRST)
    public void onServerPreConnect(ServerPreConnectEvent event) {
        if (!config.settings().enabled() || !config.integrations().simpleLimboEnabled()) {
            return;
        }

        var virtualServer = event.getOriginalServer().getServerInfo().getName();
        // An empty result means the requested server is not a SimpleLimbo alias, so the normal
        // connection goes ahead.
        var limboTarget = simpleLimbo.managedTarget(virtualServer);
        if (limboTarget.isEmpty()) {
            return;
        }

        // The alias server is virtual; the real connection is handed to SimpleLimbo instead.
        event.setResult(ServerPreConnectEvent.ServerResult.denied());
        // A successful hand-off counts as the player arriving somewhere, so their fallback loop
        // count is reset.
        if (simpleLimbo.send(event.getPlayer(), limboTarget.get())) {
            fallbackLoopGuard.clear(event.getPlayer().getUniqueId());
            logRoute(event.getPlayer(), "SimpleLimbo virtual bridge", virtualServer);
        } else {
            event.getPlayer().disconnect(messages.component("no-server-available"));
            logger.warn("SimpleLimbo rejected virtual bridge route for {} to {}.",
                    event.getPlayer().getUsername(), limboTarget.get());
        }
    }

    @Subscribe(order = PostOrder.LAST)
    public void onServerConnected(ServerConnectedEvent event) {
        // Enforcement needs the master switch, join routing and enforceAfterConnect all to be on.
        if (!config.settings().enabled()
                || !config.joinRouting().enabled()
                || !config.joinRouting().enforceAfterConnect()) {
            return;
        }

        var player = event.getPlayer();
        var targetName = pendingJoinTargets.get(player.getUniqueId());
        // Null means the join was not routed here, was routed to SimpleLimbo, or the player has
        // already reached the target.
        if (targetName == null) {
            return;
        }

        var connectedName = event.getServer().getServerInfo().getName();
        // The names are compared without regard to case, so a target "Lobby" matches a connection
        // to "lobby"; the entry is then removed and the loop guard reset.
        if (connectedName.equalsIgnoreCase(targetName)) {
            pendingJoinTargets.remove(player.getUniqueId());
            fallbackLoopGuard.clear(player.getUniqueId());
            return;
        }

        // The selected server may have been unregistered since the join, which leaves nowhere to
        // enforce the route.
        var target = proxy.getServer(targetName);
        if (target.isEmpty()) {
            pendingJoinTargets.remove(player.getUniqueId());
            player.disconnect(messages.component("no-server-available"));
            logger.warn("Denied initial connection for {} because enforced target {} is not registered.",
                    player.getUsername(), targetName);
            return;
        }

        logger.warn("Player {} connected to {} after VConnect selected {}. Enforcing VConnect route.",
                player.getUsername(), connectedName, targetName);
        // The pending entry is kept, so when this redirect lands, the next ServerConnectedEvent
        // matches and clears it; each landing on another server fires a new request.
        player.createConnectionRequest(target.get()).fireAndForget();
    }

    // A separate listener that reads no routing switches, so the update notice is attempted on
    // every server connection, switches included.
    @Subscribe(order = PostOrder.LAST)
    public void onServerConnectedUpdateNotification(ServerConnectedEvent event) {
        updateChecker.notifyPlayer(event.getPlayer());
    }

    @Subscribe(order = PostOrder.LAST)
    public void onKickedFromServer(KickedFromServerEvent event) {
        if (!config.settings().enabled() || !config.fallbackRouting().enabled()) {
            return;
        }

        var player = event.getPlayer();
        // A reason already set as the DisconnectPlayer result wins over the raw kick reason from
        // the backend.
        var serverReason = effectiveServerReason(event);
        // Applies only to a player rejected during their first connection, when they are on no
        // server yet, and only when both kick-handling flags are set.
        if (config.kickHandling().preserveServerReason()
                && config.kickHandling().disconnectOnInitialRejection()
                && event.kickedDuringServerConnect()
                && player.getCurrentServer().isEmpty()) {
            if (event.getResult() instanceof KickedFromServerEvent.DisconnectPlayer) {
                logger.info("Preserved Velocity-CTD/backend rejection for {} from {}.",
                        player.getUsername(), event.getServer().getServerInfo().getName());
                return;
            }
            // With no reason available, control falls through to the normal fallback logic below.
            if (serverReason.isPresent()) {
                event.setResult(KickedFromServerEvent.DisconnectPlayer.create(serverReason.get()));
                logger.info("Forwarded initial backend rejection for {} from {} without replacing its message.",
                        player.getUsername(), event.getServer().getServerInfo().getName());
                return;
            }
        }

        // The player was switching away from a server they are still on; with connect-failure
        // fallback disabled, Notify keeps them there with a message.
        if (event.kickedDuringServerConnect()
                && !config.fallbackRouting().fallbackOnConnectFailure()
                && player.getCurrentServer().isPresent()) {
            var serverName = event.getServer().getServerInfo().getName();
            // Uses the backend's own text when preserving reasons and one exists, or else the
            // connect-failure-stay message with %server% replaced by the failed server's name.
            Component notification = config.kickHandling().preserveServerReason()
                    && serverReason.isPresent()
                    ? serverReason.get()
                    : messages.component("connect-failure-stay", "%server%", serverName);
            event.setResult(KickedFromServerEvent.Notify.create(notification));
            fallbackLoopGuard.clear(player.getUniqueId());
            logger.info("Kept {} on their current server because connecting to {} failed.",
                    player.getUsername(), serverName);
            return;
        }

        // The guard decides from the config whether this player may be sent to yet another
        // fallback; when it refuses, the player is disconnected rather than redirected again.
        if (!fallbackLoopGuard.allow(player.getUniqueId(), config)) {
            event.setResult(KickedFromServerEvent.DisconnectPlayer.create(
                    messages.component("anti-loop-disconnect")
            ));
            logger.warn("Disconnected {} because fallback anti-loop protection was triggered.", player.getUsername());
            return;
        }

        // Receives the server that kicked the player. If no target comes back, the event result is
        // not touched and Velocity handles the kick itself.
        var route = routeSelector.selectForFallback(player, event.getServer(), config);
        route.target().ifPresent(target -> {
            // For SimpleLimbo the transfer is requested here, before any messages are sent; if the
            // provider refuses, the result stays unchanged.
            if (target.isSimpleLimbo() && !simpleLimbo.send(player, target.providerTarget())) {
                logger.warn("Could not route {} to SimpleLimbo target {} because the provider rejected the request.",
                        player.getUsername(), target.providerTarget());
                return;
            }

            if (config.kickHandling().preserveServerReason() && config.kickHandling().showReasonOnRedirect()) {
                serverReason.ifPresent(player::sendMessage);
            }

            if (config.fallbackRouting().sendMessage()) {
                player.sendMessage(messages.component("fallback-redirect", "%server%", target.name()));
            }
            // SimpleLimbo has already been asked to move the player, so an empty Notify stops
            // Velocity from disconnecting or redirecting them; a real server gets a RedirectPlayer
            // instead.
            if (target.isSimpleLimbo()) {
                event.setResult(KickedFromServerEvent.Notify.create(Component.empty()));
            } else {
                event.setResult(KickedFromServerEvent.RedirectPlayer.create(target.server().orElseThrow()));
            }
            logRoute(player, "fallback " + route.routeName(), target.name());
        });
    }

    // Removes both kinds of per-player state, so a rejoining player starts with no pending target
    // and a fresh loop count.
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        var playerId = event.getPlayer().getUniqueId();
        pendingJoinTargets.remove(playerId);
        fallbackLoopGuard.clear(playerId);
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Stops the health cache and removes SimpleLimbo aliases, the same cleanup reload does
        // before loading a new config.
        healthCache.cancel();
        simpleLimbo.unregisterManagedAliases();
    }

    // Aliases from the previous config are unregistered before the new one loads. The data
    // directory is created so config.yml can be resolved inside it. The messages, health cache and
    // update checker are then rebuilt or reconfigured from the new config. On an IOException the
    // error is logged and rethrown as an IllegalStateException. Command registration and metrics
    // setup are not repeated here.
    public void reload() {
        try {
            if (config != null) {
                simpleLimbo.unregisterManagedAliases();
            }
            Files.createDirectories(dataDirectory);
            config = VConnectConfig.load(dataDirectory.resolve("config.yml"));
            messages = new Messages(config);
            healthCache.configure(config);
            updateChecker.configure(config, messages);
        } catch (IOException exception) {
            logger.error("Could not load VConnect configuration.", exception);
            throw new IllegalStateException("Could not load VConnect configuration", exception);
        }
    }

    // Returns the current instance, which the next reload replaces, so callers that keep it will
    // not see later reloads.
    public VConnectConfig config() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public ProxyServer proxy() {
        return proxy;
    }

    public RouteSelector routeSelector() {
        return routeSelector;
    }

    public HealthCache healthCache() {
        return healthCache;
    }

    public ModrinthUpdateChecker updateChecker() {
        return updateChecker;
    }

    public Logger logger() {
        return logger;
    }

    private void registerCommands() {
        // When disabled, no command is registered; the name and aliases are read once, at proxy
        // initialization.
        if (!config.reloadCommand().enabled()) {
            return;
        }

        CommandManager commandManager = proxy.getCommandManager();
        CommandMeta meta = commandManager.metaBuilder(config.reloadCommand().name())
                .aliases(config.reloadCommand().aliases().toArray(String[]::new))
                .plugin(this)
                .build();
        commandManager.register(meta, new VConnectCommand(this));
    }

    private void startMetrics() {
        if (metricsStarted || !config.metrics().enabled()) {
            return;
        }

        Metrics metrics = metricsFactory.make(this, config.metrics().pluginId());
        // The chart suppliers read the config field when metrics collects, so their values follow
        // later reloads even though the charts are registered only once.
        metrics.addCustomChart(new SimplePie("join_mode", () -> config.joinRouting().mode().name()));
        metrics.addCustomChart(new SimplePie("fallback_mode", () -> config.fallbackRouting().mode().name()));
        metrics.addCustomChart(new SimplePie("health_cache_enabled", () -> String.valueOf(config.healthCache().enabled())));
        metricsStarted = true;
    }

    private Optional<Component> effectiveServerReason(KickedFromServerEvent event) {
        // A pattern-matching instanceof pulls the component out of a DisconnectPlayer result that
        // is already set.
        if (event.getResult() instanceof KickedFromServerEvent.DisconnectPlayer disconnectPlayer) {
            return Optional.of(disconnectPlayer.getReasonComponent());
        }

        return event.getServerKickReason();
    }

    private void logRoute(Player player, String reason, RegisteredServer server) {
        // Delegates with the server's registered name, so both overloads share the same logging
        // switch and format.
        logRoute(player, reason, server.getServerInfo().getName());
    }

    private void logRoute(Player player, String reason, String serverName) {
        // The switch is read from the current config on every call, so a reload turns logging on
        // or off at once.
        if (!config.routeLogging().enabled()) {
            return;
        }

        logger.info("Routed {} to {} via {}.", player.getUsername(), serverName, reason);
    }
}
