// Stand-in for the SimpleLimbo plug-in, which no reachable registry serves: the four members
// VConnect calls, over limbos named in plugins/simplelimbo/limbos.properties.
package standin.simplelimbo;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(id = "simplelimbo", name = "SimpleLimbo", version = "standin")
public final class SimpleLimboStandIn {
    private final Logger logger;
    // Lower-case name to limbo name, and lower-case alias server name to limbo name.
    private final Map<String, String> limbos = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new ConcurrentHashMap<>();
    private final Map<UUID, String> playersInLimbo = new ConcurrentHashMap<>();

    @Inject
    public SimpleLimboStandIn(Logger logger, @DataDirectory Path dataDirectory) throws IOException {
        this.logger = logger;
        Path file = dataDirectory.resolve("limbos.properties");
        if (Files.notExists(file)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        for (String limbo : properties.getProperty("limbos", "").split(",")) {
            if (!limbo.isBlank()) {
                limbos.put(key(limbo.strip()), limbo.strip());
            }
        }
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith("alias.")) {
                aliases.put(key(name.substring("alias.".length())), properties.getProperty(name).strip());
            }
        }
    }

    public Optional<String> resolveAlias(String serverName) {
        return Optional.ofNullable(aliases.get(key(serverName)));
    }

    public Optional<String> resolveLimbo(String name) {
        return Optional.ofNullable(limbos.get(key(name)));
    }

    public int playerCount(String limboName) {
        return (int) playersInLimbo.values().stream().filter(limboName::equalsIgnoreCase).count();
    }

    public boolean send(Player player, String limboName) {
        Optional<String> limbo = resolveLimbo(limboName);
        limbo.ifPresent(name -> {
            playersInLimbo.put(player.getUniqueId(), name);
            logger.info("{} is now in limbo {}.", player.getUsername(), name);
            player.sendMessage(Component.text("You are now in limbo " + name + "."));
        });
        return limbo.isPresent();
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        playersInLimbo.remove(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        playersInLimbo.remove(event.getPlayer().getUniqueId());
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
