// Stand-in for Paper's Entity: a position, a persistent data container and an entity scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private volatile Location location;
    private volatile boolean valid = true;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);

    protected Entity(Location location) { this.location = location; }

    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    /**
     * Only replaces the location and returns nothing, whereas Bukkit's teleport returns whether
     * the move succeeded.
     */
    public void teleport(Location to) { location = to; }
    public boolean isValid() { return valid; }
    public void remove() { valid = false; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public EntityScheduler getScheduler() { return scheduler; }
}
