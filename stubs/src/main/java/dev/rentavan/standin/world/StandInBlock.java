// Part of the stand-in server (not Paper's code): a block position of a stand-in world.
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        // Only the material key comes back, with no bracketed block states, unlike Paper, whose
        // getAsString also lists properties such as facing.
        return new BlockData() {
            @Override
            public String getAsString() {
                return type.getKey().asString();
            }
        };
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }
}
