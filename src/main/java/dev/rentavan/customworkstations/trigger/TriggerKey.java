/*
 * Names a trigger by type, provider and id, rejecting unsupported type and provider pairs and
 * blank ids.
 */
package dev.rentavan.customworkstations.trigger;

import dev.rentavan.customworkstations.config.MachineTrigger;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;

import java.util.Objects;

public record TriggerKey(TriggerType type, TriggerProviderId provider, String id) {
    public TriggerKey {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(id, "id");
        // Each provider declares the types it can serve; any other pairing fails here.
        if (!provider.supports(type)) {
            throw new IllegalArgumentException("Provider '" + provider.configId()
                    + "' does not support trigger type '" + type.configId() + "'");
        }
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
    }

    /**
     * A key matches a configured trigger when all three fields agree: provider and type by
     * reference, id by case-sensitive equality.
     */
    public boolean matches(MachineTrigger trigger) {
        return provider == trigger.provider()
                && id.equals(trigger.id())
                && type == trigger.type();
    }
}
