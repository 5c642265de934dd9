/*
 * Names the kinds of things that can trigger a workstation and maps each one to its configuration
 * word.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Optional;

public enum TriggerType {

    BLOCK("block"),
    FURNITURE("furniture"),
    ENTITY("entity"),
    ITEM("item");

    private final String configId;

    TriggerType(String configId) {
        this.configId = configId;
    }

    public String configId() {
        return configId;
    }

    public static Optional<TriggerType> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Only trims and lowercases, so ' Block' matches BLOCK, but 'blocks' or 'entities' give an
        // empty result.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (TriggerType type : values()) {
            if (type.configId.equals(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
