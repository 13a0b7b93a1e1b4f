/*
 * Sends plugin work to Paper's region-aware schedulers: the global region, the region owning a
 * location, an entity's own scheduler, or the async pool. Each task is wrapped so any Throwable is
 * logged at SEVERE instead of reaching the scheduler. The consumer-based variants also skip a run
 * whose ScheduledTask is already cancelled. Tick delays and periods are raised to at least one
 * tick, while async delays pass through unchanged in their TimeUnit.
 */
package main;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class SchedulerCompat {
	private SchedulerCompat() {
	}

	static void runGlobal(Plugin plugin, Runnable task) {
		Bukkit.getGlobalRegionScheduler().execute(plugin, wrap(plugin, task));
	}

	static ScheduledTask runGlobalDelayed(Plugin plugin, Runnable task, long delayTicks) {
		// A delay of zero or less becomes one tick.
		return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, consume(plugin, task), Math.max(1L, delayTicks));
	}

	static ScheduledTask runGlobalAtFixedRate(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
		return Bukkit.getGlobalRegionScheduler().runAtFixedRate(
				plugin,
				consume(plugin, task),
				Math.max(1L, initialDelayTicks),
				Math.max(1L, periodTicks)
		);
	}

	/**
	 * A null location, or one with no world, falls back to the global region scheduler.
	 */
	static void runRegion(Plugin plugin, Location location, Runnable task) {
		if (location == null) {
			runGlobal(plugin, task);
			return;
		}

		World world = location.getWorld();
		if (world == null) {
			runGlobal(plugin, task);
			return;
		}

		Bukkit.getRegionScheduler().execute(plugin, location, wrap(plugin, task));
	}

	static ScheduledTask runRegionAtFixedRate(Plugin plugin, Location location, Runnable task, long initialDelayTicks, long periodTicks) {
		if (location == null || location.getWorld() == null) {
			return runGlobalAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
		}
		return Bukkit.getRegionScheduler().runAtFixedRate(
				plugin,
				location,
				consume(plugin, task),
				Math.max(1L, initialDelayTicks),
				Math.max(1L, periodTicks)
		);
	}

	/**
	 * A null entity means the task is silently not run.
	 */
	static void runEntity(Plugin plugin, Entity entity, Runnable task) {
		if (entity == null) {
			return;
		}
		// The empty retired callback means the task is dropped if the entity is removed before the
		// one-tick delay passes.
		entity.getScheduler().execute(plugin, wrap(plugin, task), () -> {
		}, 1L);
	}

	static ScheduledTask runAsyncNow(Plugin plugin, Runnable task) {
		return Bukkit.getAsyncScheduler().runNow(plugin, consume(plugin, task));
	}

	static ScheduledTask runAsyncDelayed(Plugin plugin, Runnable task, long delay, TimeUnit unit) {
		return Bukkit.getAsyncScheduler().runDelayed(plugin, consume(plugin, task), delay, unit);
	}

	static ScheduledTask runAsyncAtFixedRate(Plugin plugin, Runnable task, long initialDelay, long period, TimeUnit unit) {
		return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, consume(plugin, task), initialDelay, period, unit);
	}

	private static Consumer<ScheduledTask> consume(Plugin plugin, Runnable task) {
		Runnable wrapped = wrap(plugin, task);
		return scheduledTask -> {
			// A task cancelled before its run is skipped.
			if (scheduledTask.isCancelled()) {
				return;
			}
			wrapped.run();
		};
	}

	private static Runnable wrap(Plugin plugin, Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (Throwable t) {
				plugin.getLogger().log(Level.SEVERE, "Scheduled CineFrame task failed", t);
			}
		};
	}
}
