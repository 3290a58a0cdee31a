// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getVersion();
}
