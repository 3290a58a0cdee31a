// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy.server;

// Nothing here reads a ping's contents, only whether one came back.
public final class ServerPing {
}
