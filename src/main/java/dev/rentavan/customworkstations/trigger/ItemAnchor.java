/*
 * Anchors a trigger to a player's hotbar slot, keyed by the player's UUID.
 */
package dev.rentavan.customworkstations.trigger;

import java.util.Objects;
import java.util.UUID;

public record ItemAnchor(UUID playerId, int hotbarSlot) implements TriggerAnchor {
    public ItemAnchor {
        Objects.requireNonNull(playerId, "playerId");
        // Only 0 to 8 inclusive pass; 9 or -1 throws.
        if (hotbarSlot < 0 || hotbarSlot > 8) {
            throw new IllegalArgumentException("hotbarSlot must be between 0 and 8");
        }
    }
}
