package dev.rentavan.customworkstations.provider.modelengine;

import org.bukkit.block.BlockFace;

/**
 * Keeps the model facing the player when its clicked face is horizontal. Floor
 * and ceiling placements use the nearest orthogonal player sector so machines
 * do not snap to arbitrary diagonal angles.
 */
final class ModelEnginePlacementFacing {
    private ModelEnginePlacementFacing() {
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
            case NORTH -> 180F;
            case SOUTH -> 0F;
            case EAST -> -90F;
            case WEST -> 90F;
            default -> throw new IllegalArgumentException("Unsupported placement face: " + face);
        };
    }

    private static float facePlayer(float playerYaw) {
        float oppositeYaw = Math.round(playerYaw / 90F) * 90F + 180F;
        float normalizedYaw = oppositeYaw % 360F;
        if (normalizedYaw > 180F) {
            return normalizedYaw - 360F;
        }
        if (normalizedYaw <= -180F) {
            return normalizedYaw + 360F;
        }
        return normalizedYaw;
    }
}
