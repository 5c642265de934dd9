/*
 * A recipe output made of an item reference and a stack size between 1 and 64 inclusive. The
 * string constructor parses the id through ItemReference first, so a bad id fails there.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

/** An item produced when a recipe finishes. */
public record OutputDefinition(ItemReference item, int amount) {
    public OutputDefinition {
        Objects.requireNonNull(item, "item");
        if (amount < 1 || amount > 64) {
            throw new IllegalArgumentException("Output amount must be between 1 and 64");
        }
    }

    public OutputDefinition(String itemId, int amount) {
        this(ItemReference.parse(itemId), amount);
    }

    public String itemId() {
        return item.configuredId();
    }
}
