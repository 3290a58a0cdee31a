// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {
    boolean isOnlineMode();
}
