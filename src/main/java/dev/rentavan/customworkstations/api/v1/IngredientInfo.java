package dev.rentavan.customworkstations.api.v1;

import java.util.Objects;

/**
 * One ingredient or catalog entry.
 *
 * @param id item ID, item tag key, or catalog category key
 * @param amount positive amount
 * @param tag whether {@code id} names an item tag
 */
public record IngredientInfo(String id, int amount, boolean tag) {
    public IngredientInfo {
        Objects.requireNonNull(id, "id");
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be positive");
        }
    }
}
