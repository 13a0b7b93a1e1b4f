// Stand-in for Paper's Chunk: always loaded; holds the entities in it.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;

public class Chunk {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public boolean load(boolean generate) { return true; }

    /** Removed entities leave their chunk here. */
    public Entity[] getEntities() {
        entities.removeIf(e -> !e.isValid());
        return entities.toArray(new Entity[0]);
    }

    void add(Entity entity) { entities.add(entity); }
}
