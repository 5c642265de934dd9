/*
 * Captures a block's world UUID, coordinates and block-data string as a trigger anchor. from reads
 * these off a live Block. samePosition compares only the world and coordinates, so anchors that
 * differ only in blockState still match, and null never does.
 */
package dev.rentavan.customworkstations.trigger;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.block.Block;

public record BlockAnchor(UUID worldId, int x, int y, int z, String blockState) implements TriggerAnchor {
    public BlockAnchor {
        Objects.requireNonNull(worldId, "worldId");
    }

    public static BlockAnchor from(Block block) {
        Objects.requireNonNull(block, "block");
        return new BlockAnchor(
                block.getWorld().getUID(),
                block.getX(),
                block.getY(),
                block.getZ(),
                block.getBlockData().getAsString());
    }

    public boolean samePosition(BlockAnchor other) {
        return other != null && worldId.equals(other.worldId) && x == other.x && y == other.y && z == other.z;
    }
}
