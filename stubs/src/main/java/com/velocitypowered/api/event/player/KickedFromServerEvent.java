// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * One object stands in for the proxy and its plug-in manager, command manager, scheduler and
 * configuration, so getCommandManager, getScheduler, getPluginManager and getConfiguration all
 * return this same instance, where Velocity hands out separate objects.
 */
public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component originalReason;
    private final boolean duringServerConnect;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component originalReason,
            boolean duringServerConnect, ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.originalReason = originalReason;
        this.duringServerConnect = duringServerConnect;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(originalReason);
    }

    public boolean kickedDuringServerConnect() {
        return duringServerConnect;
    }

    public ServerKickResult getResult() {
        return result;
    }

    /**
     * A null result is stored as given here; Velocity's setResult rejects null.
     */
    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    /**
     * Empty in this stub, unlike Velocity, where ServerKickResult extends ResultedEvent.Result and
     * so carries isAllowed().
     */
    public interface ServerKickResult {
    }

    public static final class DisconnectPlayer implements ServerKickResult {
        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        public Component getReasonComponent() {
            return reason;
        }

        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }
    }

    public static final class Notify implements ServerKickResult {
        private final Component message;

        private Notify(Component message) {
            this.message = message;
        }

        public Component getMessageComponent() {
            return message;
        }

        public static Notify create(Component message) {
            return new Notify(message);
        }
    }

    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public RegisteredServer getServer() {
            return server;
        }

        public static RedirectPlayer create(RegisteredServer server) {
            return new RedirectPlayer(server);
        }
    }
}
