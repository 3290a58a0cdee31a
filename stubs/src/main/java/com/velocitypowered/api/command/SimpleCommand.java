// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    interface Invocation {
        CommandSource source();

        String alias();

        String[] arguments();
    }
}
