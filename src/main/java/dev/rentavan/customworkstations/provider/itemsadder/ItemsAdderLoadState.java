/*
 * Wraps a readiness probe so that any RuntimeException it throws reads as not ready; Errors are
 * not caught here and propagate to the caller.
 */
package dev.rentavan.customworkstations.provider.itemsadder;

import java.util.function.BooleanSupplier;

final class ItemsAdderLoadState {
    private final BooleanSupplier readinessProbe;

    ItemsAdderLoadState(BooleanSupplier readinessProbe) {
        this.readinessProbe = readinessProbe;
    }

    boolean ready() {
        try {
            return readinessProbe.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
