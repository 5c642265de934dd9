/*
 * Turns a placement face into an armor-stand yaw. Horizontal faces get fixed yaws, and UP or DOWN
 * snap to the quarter turn facing back toward the player. Check supports first, because yaw throws
 * for any other face.
 */
package dev.rentavan.customworkstations.provider.bettermodel;

import org.bukkit.block.BlockFace;

/**
 * Converts a block-space placement face into the supported horizontal armor-stand rotation.
 */
final class BetterModelPlacementFacing {
    private BetterModelPlacementFacing() {
    }

    static boolean supports(BlockFace face) {
        return switch (face) {
            case UP, DOWN, NORTH, SOUTH, EAST, WEST -> true;
            default -> false;
        };
    }

    static float yaw(BlockFace face, float playerYaw) {
        return switch (face) {
            case UP, DOWN -> facePlayer(playerYaw);
            // Block-space NORTH is negative Z, while ArmorStand yaw zero faces positive Z.
            case NORTH -> 180.0f;
            case SOUTH -> 0.0f;
            case EAST -> -90.0f;
            case WEST -> 90.0f;
            default -> throw new IllegalArgumentException("Unsupported placement face: " + face);
        };
    }

    /**
     * Rounds to the nearest 90 degrees, turns around, then wraps into (-180, 180]. Example: 100
     * rounds to 90, plus 180 gives 270, which wraps to -90. Another: -170 rounds to -180, plus 180
     * gives 0.
     */
    private static float facePlayer(float playerYaw) {
        float oppositeYaw = Math.round(playerYaw / 90.0f) * 90.0f + 180.0f;
        float normalizedYaw = oppositeYaw % 360.0f;
        if (normalizedYaw > 180.0f) {
            return normalizedYaw - 360.0f;
        }
        if (normalizedYaw <= -180.0f) {
            return normalizedYaw + 360.0f;
        }
        return normalizedYaw;
    }
}
