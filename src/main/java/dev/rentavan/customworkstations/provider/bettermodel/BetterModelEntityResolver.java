/*
 * Maps a clicked entity, or a BetterModel hitbox, to its owning Bukkit entity. It then looks up
 * that entity's BetterModel tracker registry by UUID and returns the first tracker whose name
 * passes the injected predicate, once turned into an ENTITY/BETTERMODEL trigger key. The other
 * helpers reuse the same UUID lookup, platform-entity unwrapping and predicate.
 */
package dev.rentavan.customworkstations.provider.bettermodel;

import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.trigger.TriggerKey;

import java.util.Objects;
import java.util.function.Predicate;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.bukkit.platform.BukkitEntity;
import kr.toxicity.model.api.nms.HitBox;
import kr.toxicity.model.api.platform.PlatformEntity;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;

import org.bukkit.entity.Entity;

/**
 * Resolves Paper/NMS interaction entities to active BetterModel trackers and configured models.
 */
final class BetterModelEntityResolver {
    /**
     * Shared by resolve and accepts, so both apply the same rule for which model names count.
     */
    private final Predicate<TriggerKey> acceptedTrigger;

    BetterModelEntityResolver(Predicate<TriggerKey> acceptedTrigger) {
        this.acceptedTrigger = Objects.requireNonNull(acceptedTrigger, "acceptedTrigger");
    }

    /**
     * Returns null when the source has no registry or no tracker passes the predicate. When
     * several pass, the registry's iteration order picks the winner.
     */
    Target resolve(Entity clicked) {
        Entity source = source(clicked);
        EntityTrackerRegistry registry = BetterModel.registryOrNull(source.getUniqueId());
        if (registry == null) {
            return null;
        }
        for (EntityTracker tracker : registry.trackers()) {
            TriggerKey key = key(tracker.name());
            if (acceptedTrigger.test(key)) {
                return new Target(source, tracker, key);
            }
        }
        return null;
    }

    /**
     * A hitbox whose source is not Bukkit-backed falls back to the hitbox itself, so the registry
     * lookup then uses the hitbox's own UUID.
     */
    Entity source(Entity entity) {
        if (entity instanceof HitBox hitBox) {
            Entity resolved = source(hitBox);
            return resolved == null ? entity : resolved;
        }
        return entity;
    }

    Entity source(HitBox hitBox) {
        PlatformEntity source = hitBox.source();
        return source instanceof BukkitEntity bukkitEntity ? bukkitEntity.source() : null;
    }

    Entity bukkitEntity(PlatformEntity entity) {
        return entity instanceof BukkitEntity bukkitEntity ? bukkitEntity.source() : null;
    }

    /**
     * Returns null when the entity has no registry, otherwise whatever the registry returns for
     * that model id.
     */
    EntityTracker tracker(Entity source, String modelId) {
        EntityTrackerRegistry registry = BetterModel.registryOrNull(source.getUniqueId());
        return registry == null ? null : registry.tracker(modelId);
    }

    boolean accepts(TriggerKey key) {
        return acceptedTrigger.test(key);
    }

    /**
     * Tracker names serve as model ids here, so they must match the ids used to build configured
     * trigger keys.
     */
    static TriggerKey key(String modelId) {
        return new TriggerKey(
            TriggerType.ENTITY,
            TriggerProviderId.BETTERMODEL,
            modelId
        );
    }

    record Target(Entity source, EntityTracker tracker, TriggerKey key) {
    }
}
