// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerPreConnectEvent {
    private final Player player;
    private final RegisteredServer originalServer;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.originalServer = originalServer;
        this.result = ServerResult.allowed(originalServer);
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getOriginalServer() {
        return originalServer;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static final class ServerResult {
        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) {
            this.server = server;
        }

        public Optional<RegisteredServer> getServer() {
            return Optional.ofNullable(server);
        }

        public boolean isAllowed() {
            return server != null;
        }

        /**
         * A null server is accepted here and gives a denied result; Velocity's allowed(server)
         * rejects null.
         */
        public static ServerResult allowed(RegisteredServer server) {
            return new ServerResult(server);
        }

        public static ServerResult denied() {
            return new ServerResult(null);
        }
    }
}
