// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
