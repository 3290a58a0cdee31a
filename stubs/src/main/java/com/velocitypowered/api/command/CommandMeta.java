// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
