// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {
    void fireAndForget();
}
