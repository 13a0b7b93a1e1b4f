// Stand-in for Paper's GlobalRegionScheduler: runs tasks on the one server thread; delays and periods in
// ticks of 50 ms.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    private final ScheduledExecutorService serverThread;

    public GlobalRegionScheduler(ScheduledExecutorService serverThread) { this.serverThread = serverThread; }

    public void execute(Plugin plugin, Runnable run) { serverThread.execute(run); }

    /**
     * Paper rejects a delay below one tick; here a delay of 0 runs at once.
     */
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return ScheduledTask.schedule(serverThread, task, delayTicks * 50L, 0L, TimeUnit.MILLISECONDS);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return ScheduledTask.schedule(serverThread, task, initialDelayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
    }
}
