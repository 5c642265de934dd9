// Stand-in for the Paper 1.21 API type org.bukkit.block.Block (not Paper's code): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block position in a world. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    Block getRelative(BlockFace face);

    /** True for air. */
    boolean isEmpty();
}
