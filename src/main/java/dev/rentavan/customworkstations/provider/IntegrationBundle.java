/*
 * Groups what one third-party integration contributes: the plugin name, an optional item adapter,
 * the trigger provider id and at least one trigger listener. listeners() merges these into the
 * list to register.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.TriggerProviderId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.event.Listener;

record IntegrationBundle(String pluginName, ProviderAdapter itemAdapter, TriggerProviderId triggerProvider, List<Listener> triggerListeners) {
    /**
     * Only pluginName and triggerProvider are null-checked, so itemAdapter may be null.
     * List.copyOf rejects null elements and yields an unmodifiable list, and an empty list throws
     * IllegalArgumentException.
     */
    IntegrationBundle {
        Objects.requireNonNull(pluginName, "pluginName");
        Objects.requireNonNull(triggerProvider, "triggerProvider");
        triggerListeners = List.copyOf(triggerListeners);
        if (triggerListeners.isEmpty()) {
            throw new IllegalArgumentException("An integration needs at least one trigger listener");
        }
    }

    IntegrationBundle(final String pluginName, final ProviderAdapter itemAdapter, final TriggerProviderId triggerProvider, final Listener triggerListener) {
        this(pluginName, itemAdapter, triggerProvider, List.of(triggerListener));
    }

    /**
     * The adapter is added first, and only when it also implements Listener. A null adapter fails
     * instanceof, so only the trigger listeners are returned.
     */
    List<Listener> listeners() {
        final List<Listener> result = new ArrayList<>();
        if (this.itemAdapter instanceof final Listener listener) {
            result.add(listener);
        }
        result.addAll(this.triggerListeners);
        return List.copyOf(result);
    }
}
