package studio.zaldelio.vconnect.integration;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Bridge to the optional SimpleLimbo plug-in. It is reached by reflection so VConnect loads without
 * it; every call answers empty, 0 or false when SimpleLimbo is absent or the call fails.
 */
public final class SimpleLimboIntegration {
    private static final String PLUGIN_ID = "simplelimbo";

    private final ProxyServer proxy;
    private final Logger logger;
    // Virtual servers registered here, by lower-case name, so only these are unregistered later.
    private final Map<String, ManagedAlias> managedAliases = new ConcurrentHashMap<>();

    private record ManagedAlias(ServerInfo info, String limboName) {
    }

    public SimpleLimboIntegration(ProxyServer proxy, Logger logger) {
        this.proxy = proxy;
        this.logger = logger;
    }

    public Optional<String> resolveAlias(String serverName) {
        return call("resolveAlias", new Class<?>[]{String.class}, serverName)
                .flatMap(result -> ((Optional<?>) result).map(String::valueOf));
    }

    public Optional<String> resolveLimbo(String name) {
        return call("resolveLimbo", new Class<?>[]{String.class}, name)
                .flatMap(result -> ((Optional<?>) result).map(String::valueOf));
    }

    public int playerCount(String limboName) {
        return call("playerCount", new Class<?>[]{String.class}, limboName).map(Integer.class::cast).orElse(0);
    }

    public boolean send(Player player, String limboName) {
        return call("send", new Class<?>[]{Player.class, String.class}, player, limboName)
                .map(Boolean.TRUE::equals)
                .orElse(false);
    }

    /**
     * Routing needs a registered server for every target, so a limbo gets a virtual one with an
     * unresolved address; connections to it are handed to SimpleLimbo instead.
     */
    public RegisteredServer virtualServer(String configuredName, String limboName) {
        Optional<RegisteredServer> registered = proxy.getServer(configuredName);
        if (registered.isPresent()) {
            return registered.get();
        }
        ServerInfo info = new ServerInfo(configuredName, InetSocketAddress.createUnresolved(configuredName, 25565));
        managedAliases.put(key(configuredName), new ManagedAlias(info, limboName));
        return proxy.registerServer(info);
    }

    public Optional<String> managedTarget(String serverName) {
        return Optional.ofNullable(managedAliases.get(key(serverName))).map(ManagedAlias::limboName);
    }

    public boolean isManagedAlias(String serverName) {
        return managedAliases.containsKey(key(serverName));
    }

    public void unregisterManagedAliases() {
        managedAliases.values().forEach(alias -> proxy.unregisterServer(alias.info()));
        managedAliases.clear();
    }

    private Optional<Object> call(String method, Class<?>[] parameterTypes, Object... arguments) {
        Optional<?> instance = proxy.getPluginManager().getPlugin(PLUGIN_ID).flatMap(PluginContainer::getInstance);
        if (instance.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(instance.get().getClass().getMethod(method, parameterTypes)
                    .invoke(instance.get(), arguments));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.warn("SimpleLimbo call {} failed.", method, exception);
            return Optional.empty();
        }
    }

    // Velocity compares server names case-insensitively.
    private static String key(String serverName) {
        return serverName.toLowerCase(Locale.ROOT);
    }
}
