/*
 * Pairs a trigger key with its anchor and an optional location, rejecting anchors that don't fit
 * the key's type.
 */
package dev.rentavan.customworkstations.trigger;

import java.util.Objects;

import org.bukkit.Location;

public record TriggerInteraction(TriggerKey key, TriggerAnchor anchor, Location origin) {
    public TriggerInteraction {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(anchor, "anchor");
        // Furniture alone accepts two anchor kinds, block or entity; an ITEM key with a
        // BlockAnchor throws.
        boolean validAnchor = switch (key.type()) {
            case BLOCK -> anchor instanceof BlockAnchor;
            case FURNITURE -> anchor instanceof BlockAnchor || anchor instanceof EntityAnchor;
            case ENTITY -> anchor instanceof EntityAnchor;
            case ITEM -> anchor instanceof ItemAnchor;
        };
        if (!validAnchor) {
            throw new IllegalArgumentException("Trigger type '" + key.type().configId()
                    + "' cannot use " + anchor.getClass().getSimpleName());
        }
        // Location is mutable, so it is copied in and out; null is allowed.
        origin = origin == null ? null : origin.clone();
    }

    @Override
    public Location origin() {
        return origin == null ? null : origin.clone();
    }
}
