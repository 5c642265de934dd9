/*
 * Parses a '#'-prefixed item tag reference into a Bukkit namespaced key and gives a canonical key
 * that does not depend on any provider.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.NamespacedKey;

public record ItemTagReference(String configuredId, NamespacedKey key) implements IngredientReference {

    public ItemTagReference {
        Objects.requireNonNull(configuredId, "configuredId");
        Objects.requireNonNull(key, "key");
        if (!configuredId.startsWith("#")) {
            throw new IllegalArgumentException("Item tag id must start with '#'");
        }
    }

    public static ItemTagReference parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("must be a non-empty item tag");
        }
        String configured = value.trim();
        if (!configured.startsWith("#")) {
            throw new IllegalArgumentException("item tag must start with '#'");
        }
        if (!configured.equals(configured.toLowerCase(Locale.ROOT)) || configured.contains(" ")) {
            throw new IllegalArgumentException("must use a lowercase item tag without spaces");
        }
        // The text after '#' becomes the key; a missing namespace defaults to minecraft, so
        // '#logs' has the key minecraft:logs, and null means the rest is not a valid key.
        NamespacedKey key = NamespacedKey.fromString(configured.substring(1));
        if (key == null) {
            throw new IllegalArgumentException("must contain a valid namespaced tag after '#'");
        }
        return new ItemTagReference(configured, key);
    }

    @Override
    public String canonicalKey(ProviderId defaultProvider) {
        // Built from the parsed key rather than the configured text, so '#logs' and
        // '#minecraft:logs' give the same key.
        return "#" + key;
    }
}
