/*
 * Identifies a trigger anchored on an entity by that entity's UUID alone.
 */
package dev.rentavan.customworkstations.trigger;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Entity;

public record EntityAnchor(UUID entityId) implements TriggerAnchor {
    public EntityAnchor {
        Objects.requireNonNull(entityId, "entityId");
    }

    public static EntityAnchor from(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        // Only the UUID is kept, so the same entity always yields an equal anchor.
        return new EntityAnchor(entity.getUniqueId());
    }
}
