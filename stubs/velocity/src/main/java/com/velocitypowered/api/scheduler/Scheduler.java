// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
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
