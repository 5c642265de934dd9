/*
 * Holds the display icon, break hit count and optional hit animation of a model-entity
 * workstation, all checked on construction.
 */
package dev.rentavan.customworkstations.config;

import dev.rentavan.customworkstations.config.layout.Icon;

import java.util.Objects;

/**
 * Optional model-entity display and breaking behavior for a workstation.
 */
public record MachinePlacement(Icon displayIcon, int breakHits, String hitAnimation) {

    public static final int DEFAULT_BREAK_HITS = 3;

    public MachinePlacement {
        Objects.requireNonNull(displayIcon, "displayIcon");
        // For example, 0 hits is rejected; the animation may be null but not blank.
        if (breakHits < 1) {
            throw new IllegalArgumentException("Break hits must be positive");
        }
        if (hitAnimation != null && hitAnimation.isBlank()) {
            throw new IllegalArgumentException("Hit animation must not be blank");
        }
    }
}
