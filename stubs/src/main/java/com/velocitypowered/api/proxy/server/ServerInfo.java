// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;
import java.util.Objects;

public final class ServerInfo {
    private final String name;
    private final InetSocketAddress address;

    /**
     * No null checks here; Velocity's constructor rejects a null name or address.
     */
    public ServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ServerInfo info && name.equals(info.name) && address.equals(info.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address);
    }
}
