// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    UUID getUniqueId();

    String getUsername();

    Optional<ServerConnection> getCurrentServer();

    void disconnect(Component reason);

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
