// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public interface ServerConnection {
    RegisteredServer getServer();
}
