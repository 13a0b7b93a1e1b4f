// Stand-in for Paper's RegionScheduler: one world region, the server thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Tasks ignore the location and run on the global scheduler, unlike Paper.
 */
public class RegionScheduler {
    private final GlobalRegionScheduler global;

    public RegionScheduler(GlobalRegionScheduler global) { this.global = global; }

    public void execute(Plugin plugin, Location location, Runnable run) { global.execute(plugin, run); }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long initialDelayTicks, long periodTicks) {
        return global.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }
}
