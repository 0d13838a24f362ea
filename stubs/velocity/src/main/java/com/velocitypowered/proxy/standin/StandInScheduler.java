// Stand-in of the Velocity proxy's scheduler (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.standin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInScheduler implements Scheduler {
    private static final Logger LOG = LoggerFactory.getLogger("standin-scheduler");
    private final ScheduledExecutorService timer =
            Executors.newScheduledThreadPool(4, Thread.ofPlatform().daemon().name("task-", 0).factory());

    /**
     * Any object is accepted as the plugin here. Velocity's scheduler rejects an object that is
     * not a registered plugin instance.
     */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delayMs;
            private long repeatMs;

            @Override public TaskBuilder delay(long time, TimeUnit unit) { delayMs = unit.toMillis(time); return this; }

            @Override public TaskBuilder repeat(long time, TimeUnit unit) { repeatMs = unit.toMillis(time); return this; }

            @Override public ScheduledTask schedule() {
                if (timer.isShutdown()) return () -> { }; // the proxy has stopped: nothing runs any more
                Runnable safe = () -> {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        LOG.error("A task of {} failed", plugin.getClass().getSimpleName(), t);
                    }
                };
                ScheduledFuture<?> f = repeatMs > 0
                        ? timer.scheduleAtFixedRate(safe, delayMs, repeatMs, TimeUnit.MILLISECONDS)
                        : timer.schedule(safe, delayMs, TimeUnit.MILLISECONDS);
                return () -> f.cancel(false);
            }
        };
    }

    public void shutdown() {
        timer.shutdownNow();
    }
}
