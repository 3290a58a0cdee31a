// Stand-in for a backend server registered with the Velocity proxy: up when its address accepts TCP.
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

final class StandInServer implements RegisteredServer {
    private final StandInProxy proxy;
    private final ServerInfo info;
    private final String refusal;

    StandInServer(StandInProxy proxy, ServerInfo info, String refusal) {
        this.proxy = proxy;
        this.info = info;
        this.refusal = refusal;
    }

    // The reason this backend refuses logins with, or null when it lets players in.
    String refusal() {
        return refusal;
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return proxy.getAllPlayers().stream()
                .filter(player -> ((StandInPlayer) player).server() == this)
                .toList();
    }

    @Override
    public CompletableFuture<ServerPing> ping() {
        // Only checks the address accepts TCP within a second and returns a ping without reply
        // data; Velocity sends a status request reporting version, players and description.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(info.getAddress(), 1000);
                return new ServerPing();
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, proxy.executor());
    }
}
