// Stand-in for a player on the Velocity proxy: what it is sent is printed with its name.
package standin.velocity;

import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

final class StandInPlayer implements Player {
    private final StandInProxy proxy;
    private final String username;
    private final Set<String> permissions;
    private final UUID uniqueId;
    private volatile RegisteredServer server;
    private volatile boolean online = true;

    StandInPlayer(StandInProxy proxy, String username, Set<String> permissions) {
        this.proxy = proxy;
        this.username = username;
        this.permissions = permissions;
        // Offline-mode UUID, as Velocity derives it from the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    RegisteredServer server() {
        return server;
    }

    void server(RegisteredServer server) {
        this.server = server;
    }

    boolean online() {
        return online;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        proxy.print("[" + username + "] " + StandInProxy.plain(message));
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        RegisteredServer current = server;
        return current == null ? Optional.empty() : Optional.of(() -> current);
    }

    @Override
    public void disconnect(Component reason) {
        online = false;
        proxy.leave(this, " was disconnected: " + StandInProxy.plain(reason));
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
        // Here fireAndForget runs the whole connect, events included, on the calling thread before
        // it returns; Velocity's returns at once and connects asynchronously.
        return () -> proxy.connect(this, target);
    }
}
