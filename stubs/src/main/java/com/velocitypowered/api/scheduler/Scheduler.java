// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
