// Stand-in for Paper's ItemFrame: holds its facing and its item.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private volatile BlockFace facing = BlockFace.SOUTH;
    private volatile ItemStack item;

    public ItemFrame(Location location) { super(location); }

    /**
     * Always true here; Bukkit may refuse a face.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public void setItem(ItemStack item) { this.item = item; }
}
