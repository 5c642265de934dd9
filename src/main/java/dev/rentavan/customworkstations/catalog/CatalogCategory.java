package dev.rentavan.customworkstations.catalog;

import dev.rentavan.customworkstations.config.IngredientDefinition;
import dev.rentavan.customworkstations.config.RecipeOutput;

import java.util.List;
import java.util.Objects;

public record CatalogCategory(String key, IngredientDefinition ingredient, List<RecipeOutput> entries) {
    public CatalogCategory {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(ingredient, "ingredient");
        entries = List.copyOf(entries);
    }

    /**
     * Creates a category keyed by the ingredient's item ID.
     *
     * @param ingredient ingredient shown by the catalog
     * @param entries outputs reachable from that ingredient
     */
    public CatalogCategory(IngredientDefinition ingredient, List<RecipeOutput> entries) {
        this(ingredient.itemId(), ingredient, entries);
    }

    public String itemId() {
        return ingredient.itemId();
    }
}
