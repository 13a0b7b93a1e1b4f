// Stand-in for Paper's ItemStack: a material and, for a filled map, its map meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {
    private final Material type;
    private MapMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.FILLED_MAP ? new MapMeta() : null;
    }

    public MapMeta getItemMeta() { return meta; }

    public boolean setItemMeta(MapMeta meta) {
        this.meta = meta;
        return true;
    }
}
