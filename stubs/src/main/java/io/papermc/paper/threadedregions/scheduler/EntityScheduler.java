// Stand-in for Paper's EntityScheduler: runs on the server thread while the entity is valid.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    /** False, and neither callback runs, once the entity is no longer valid; retired runs if it goes before the task. */
    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delayTicks) {
        if (!entity.isValid()) return false;
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> {
            if (entity.isValid()) run.run();
            else if (retired != null) retired.run();
        }, delayTicks);
        return true;
    }
}
