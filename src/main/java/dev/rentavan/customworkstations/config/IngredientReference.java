/*
 * Chooses the tag or item parser for a configured ingredient string.
 */
package dev.rentavan.customworkstations.config;

public sealed interface IngredientReference permits ItemReference, ItemTagReference {

    String configuredId();

    String canonicalKey(ProviderId defaultProvider);

    static IngredientReference parse(String value) {
        // Leading whitespace before '#' still selects the tag parser; null falls to the item
        // parser, which throws.
        return value != null && value.stripLeading().startsWith("#")
                ? ItemTagReference.parse(value)
                : ItemReference.parse(value);
    }
}
