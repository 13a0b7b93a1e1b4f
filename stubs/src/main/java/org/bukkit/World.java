// Stand-in for Paper's World: one world whose chunks are all loaded and keep the entities spawned in them.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.ItemFrame;

public class World {
    private final String name;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean isChunkLoaded(int x, int z) { return true; }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFF_FFFFL), k -> new Chunk());
    }

    /** Only item frames are spawned by the plug-in. */
    public <T> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // Any type but ItemFrame throws here, while Paper spawns any spawnable entity class.
        if (type != ItemFrame.class) throw new IllegalArgumentException("Cannot spawn " + type.getName());
        T entity = type.cast(new ItemFrame(location));
        function.accept(entity);
        getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4).add((ItemFrame) entity);
        return entity;
    }

    /**
     * Prints to standard output instead of sending the sound to players.
     */
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        System.out.println("[world] sound " + sound + " played at " + location.getBlockX() + ","
                + location.getBlockY() + "," + location.getBlockZ() + " volume " + volume);
    }
}
