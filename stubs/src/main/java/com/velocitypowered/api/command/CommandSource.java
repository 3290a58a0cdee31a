// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
