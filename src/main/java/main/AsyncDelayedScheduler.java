package main;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * Runs the player's off-thread work on Paper's async scheduler. The tasks handed out are held until
 * they are cancelled, so close() can cancel every one still pending or repeating.
 */
public final class AsyncDelayedScheduler implements AutoCloseable {
    private final Plugin plugin;
    private final Set<ScheduledTask> tasks = ConcurrentHashMap.newKeySet();

    public AsyncDelayedScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public ScheduledTask scheduleWithDelay(Runnable task, long delay, TimeUnit unit) {
        return hold(SchedulerCompat.runAsyncDelayed(plugin, task, delay, unit));
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return hold(SchedulerCompat.runAsyncAtFixedRate(plugin, task, initialDelay, period, unit));
    }

    private ScheduledTask hold(ScheduledTask task) {
        // Tasks cancelled elsewhere are dropped here, so the set does not grow with them.
        tasks.removeIf(ScheduledTask::isCancelled);
        tasks.add(task);
        return task;
    }

    @Override
    public void close() {
        for (ScheduledTask task : tasks) task.cancel();
        tasks.clear();
    }
}
