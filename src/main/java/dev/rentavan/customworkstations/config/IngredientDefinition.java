/*
 * Pairs a parsed ingredient reference with an amount from 1 to 64; the string constructor parses
 * the reference from its configured id first.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

public record IngredientDefinition(IngredientReference reference, int amount) {

    public IngredientDefinition {
        Objects.requireNonNull(reference, "reference");
        if (amount < 1 || amount > 64) {
            throw new IllegalArgumentException("Ingredient amount must be between 1 and 64");
        }
    }

    public IngredientDefinition(String itemId, int amount) {
        this(IngredientReference.parse(itemId), amount);
    }

    public String itemId() {
        return reference.configuredId();
    }

    /**
     * Tag references never match; an item without an explicit provider prefix is compared using
     * the given default.
     */
    public boolean usesProvider(ProviderId defaultProvider, ProviderId provider) {
        return reference instanceof ItemReference item && item.provider(defaultProvider) == provider;
    }
}
