// Stand-in for Paper's AsyncScheduler: a small thread pool; delays in the caller's time unit.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    private final ScheduledExecutorService pool;

    public AsyncScheduler(ScheduledExecutorService pool) { this.pool = pool; }

    /**
     * Plugin is ignored, so disabling a plug-in does not cancel these tasks, as Paper does.
     */
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return ScheduledTask.schedule(pool, task, 0L, 0L, TimeUnit.MILLISECONDS);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return ScheduledTask.schedule(pool, task, delay, 0L, unit);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return ScheduledTask.schedule(pool, task, initialDelay, period, unit);
    }
}
