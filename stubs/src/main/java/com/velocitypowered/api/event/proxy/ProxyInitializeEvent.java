// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
