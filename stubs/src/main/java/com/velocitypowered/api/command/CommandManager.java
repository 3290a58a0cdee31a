// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
