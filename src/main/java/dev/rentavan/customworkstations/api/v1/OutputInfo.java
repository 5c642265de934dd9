package dev.rentavan.customworkstations.api.v1;

import java.util.Objects;

/**
 * One recipe output.
 *
 * @param index zero-based output index
 * @param id output item ID
 * @param amount positive output count
 */
public record OutputInfo(int index, String id, int amount) {
    public OutputInfo {
        Objects.requireNonNull(id, "id");
        if (index < 0) {
            throw new IllegalArgumentException("index must not be negative");
        }
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be positive");
        }
    }
}
