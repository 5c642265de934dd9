/*
 * Holds the set of active trigger providers as an immutable snapshot in a volatile field. isActive
 * reads it without locking, while activate, deactivate and reset run under the lock and each
 * publish a rebuilt set. VANILLA starts in the set, deactivate skips it and reset restores the set
 * to VANILLA alone.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.TriggerProviderId;

import java.util.EnumSet;
import java.util.Set;

/**
 * Tracks which trigger providers are active. Vanilla is always active.
 */
public final class TriggerAvailability {
    private volatile Set<TriggerProviderId> active = Set.of(TriggerProviderId.VANILLA);

    public boolean isActive(TriggerProviderId provider) {
        return active.contains(provider);
    }

    /**
     * Activating a provider that is already active republishes an equal set.
     */
    public synchronized void activate(TriggerProviderId provider) {
        EnumSet<TriggerProviderId> updated = copy();
        updated.add(provider);
        active = Set.copyOf(updated);
    }

    public synchronized void deactivate(TriggerProviderId provider) {
        // Vanilla can never be deactivated.
        if (provider == TriggerProviderId.VANILLA) {
            return;
        }
        EnumSet<TriggerProviderId> updated = copy();
        updated.remove(provider);
        active = Set.copyOf(updated);
    }

    public synchronized void reset() {
        active = Set.of(TriggerProviderId.VANILLA);
    }

    /**
     * EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so the empty case
     * is built with noneOf instead.
     */
    private EnumSet<TriggerProviderId> copy() {
        return active.isEmpty()
                ? EnumSet.noneOf(TriggerProviderId.class)
                : EnumSet.copyOf(active);
    }
}
