// Stand-in of the Paper/Bukkit API (written from QuavonexCore's calls only).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * A main thread that runs due tasks once per tick (50 ms), and a pool for the async tasks, whose
 * delays are counted in ticks too.
 */
public class BukkitScheduler {
    private static final long TICK_MS = 50;

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Sync> sync = new ArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server clock");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        mainThread = t;
        return t;
    });
    private volatile Thread mainThread;
    private volatile long tick;
    private ScheduledFuture<?> ticker;

    private final class Sync implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Sync(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private record Async(int id, Future<?>[] f) implements BukkitTask {
        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return f[0].isCancelled(); }
        @Override public void cancel() { f[0].cancel(false); }
    }

    /** Starts ticking on the main thread. */
    public synchronized void start() {
        if (ticker == null)
            ticker = clock.scheduleAtFixedRate(() -> main.execute(this::tick), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        clock.shutdownNow();
        async.shutdownNow();
        main.shutdown();
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public long currentTick() { return tick; }

    /** Runs the work on the main thread and waits for it (runs it at once when already there). */
    public <T> T onMain(Callable<T> work) {
        try {
            return isPrimaryThread() ? work.call() : main.submit(work).get();
        } catch (Exception e) {
            Throwable c = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null ? e.getCause() : e;
            throw c instanceof RuntimeException r ? r : new RuntimeException(c);
        }
    }

    private void tick() {
        tick++;
        List<Sync> due;
        synchronized (sync) {
            due = new ArrayList<>();
            for (Sync s : sync) if (s.due <= tick) due.add(s);
        }
        for (Sync s : due) {
            if (!s.cancelled && s.plugin.isEnabled()) {
                try {
                    s.run.run();
                } catch (Throwable t) {
                    s.plugin.getLogger().log(Level.WARNING, "Task #" + s.id + " for " + s.plugin.getName() + " generated an exception", t);
                }
            }
            synchronized (sync) {
                if (s.period > 0 && !s.cancelled && s.plugin.isEnabled()) s.due = tick + s.period;
                else sync.remove(s);
            }
        }
    }

    private static void check(Plugin plugin) {
        // Throws IllegalStateException here, where Bukkit throws IllegalPluginAccessException with
        // this message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    private BukkitTask add(Plugin plugin, Runnable run, long delay, long period) {
        check(plugin);
        Sync s = new Sync(plugin, run, delay, period);
        synchronized (sync) { sync.add(s); }
        return s;
    }

    public BukkitTask runTask(Plugin plugin, Runnable run) { return add(plugin, run, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) { return add(plugin, run, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable run, long delay, long period) { return add(plugin, run, delay, Math.max(1, period)); }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        add(plugin, f, 0, 0);
        return f;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable run) {
        check(plugin);
        Future<?>[] f = { async.submit(guard(plugin, run)) };
        return new Async(ids.incrementAndGet(), f);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable run, long delay, long period) {
        check(plugin);
        Future<?>[] f = { async.scheduleAtFixedRate(guard(plugin, run), delay * TICK_MS, Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS) };
        return new Async(ids.incrementAndGet(), f);
    }

    private static Runnable guard(Plugin plugin, Runnable run) {
        return () -> {
            if (!plugin.isEnabled()) return;
            try {
                run.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Async task for " + plugin.getName() + " generated an exception", t);
            }
        };
    }

    /** Drops the plugin's pending main-thread tasks (async timers end on their own while it is disabled). */
    public void cancelTasks(Plugin plugin) {
        // Async tasks stay scheduled here; Bukkit's cancelTasks cancels the plugin's async tasks
        // too.
        synchronized (sync) { sync.removeIf(s -> s.plugin == plugin); }
    }
}
