package dev.rentavan.customworkstations.config;

import java.util.Objects;

/**
 * The concrete block, furniture, item or entity trigger that opens a workstation.
 */
public record MachineTrigger(TriggerType type, TriggerProviderId provider, String id) {
    public MachineTrigger {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(id, "id");
        if (!provider.supports(type)) {
            throw new IllegalArgumentException(
                    "Provider '%s' does not support trigger type '%s'"
                            .formatted(provider.configId(), type.configId()));
        }
        if (id.isBlank()) {
            throw new IllegalArgumentException("Trigger id must not be blank");
        }
        if (provider == TriggerProviderId.VANILLA && !id.contains(":")) {
            id = "minecraft:" + id;
        }
    }

    /** Two machines cannot bind to exactly the same trigger after normalisation. */
    public boolean conflictsWith(MachineTrigger other) {
        return equals(other);
    }
}
