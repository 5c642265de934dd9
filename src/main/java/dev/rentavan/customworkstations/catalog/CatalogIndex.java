/*
 * Groups a machine's recipe outputs into categories keyed by the canonical key of each recipe's
 * input, keeping the order in which keys first appear. The from method feeds the outputs into
 * builders, and the private constructor builds a lookup that accepts either a category key or an
 * item id.
 */
package dev.rentavan.customworkstations.catalog;

import dev.rentavan.customworkstations.config.IngredientDefinition;
import dev.rentavan.customworkstations.config.ItemReference;
import dev.rentavan.customworkstations.config.ItemTagReference;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.RecipeDefinition;
import dev.rentavan.customworkstations.config.RecipeOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable view of recipe outputs grouped by canonical ingredient key.
 */
public final class CatalogIndex {
    private final List<CatalogCategory> categories;
    /**
     * A category key always wins over a colliding item id, because keys are put while item ids
     * only fill empty slots; among equal item ids the first category keeps it.
     */
    private final Map<String, CatalogCategory> byItemId;

    private CatalogIndex(List<CatalogCategory> categories) {
        this.categories = List.copyOf(categories);
        LinkedHashMap<String, CatalogCategory> indexed = new LinkedHashMap<>();
        for (CatalogCategory category : categories) {
            indexed.put(category.key(), category);
            indexed.putIfAbsent(category.itemId(), category);
        }
        this.byItemId = Map.copyOf(indexed);
    }

    public static CatalogIndex from(MachineDefinition machine) {
        Objects.requireNonNull(machine, "machine");
        LinkedHashMap<String, CategoryBuilder> grouped = new LinkedHashMap<>();
        for (RecipeDefinition recipe : machine.recipes()) {
            IngredientDefinition ingredient = recipe.input();
            // Inputs that resolve to the same canonical key under the machine's provider share one
            // category.
            String categoryId = ingredient.reference().canonicalKey(machine.provider());
            IngredientDefinition displayIngredient = normalizedDisplay(machine, ingredient);
            // The display ingredient comes from the first recipe in each group; later recipes with
            // the same key only add outputs.
            CategoryBuilder category = grouped.computeIfAbsent(categoryId,
                    ignored -> new CategoryBuilder(categoryId, displayIngredient));
            // Each output becomes its own entry paired with its recipe, so a recipe with three
            // outputs adds three entries.
            recipe.outputs().forEach(output -> category.entries.add(new RecipeOutput(recipe, output)));
        }

        List<CatalogCategory> categories = grouped.values().stream()
                .map(CategoryBuilder::build)
                .toList();
        return new CatalogIndex(categories);
    }

    private static IngredientDefinition normalizedDisplay(MachineDefinition machine, IngredientDefinition ingredient) {
        if (ingredient.reference() instanceof ItemTagReference tag) {
            // Tag inputs are rebuilt with a '#'-prefixed first argument, so the tag key logs gives
            // '#logs', and the amount is kept.
            return new IngredientDefinition(new ItemTagReference("#" + tag.key(), tag.key()), ingredient.amount());
        }
        // Vanilla items written without a namespace get 'minecraft:' prepended, so 'stone' becomes
        // 'minecraft:stone'; other inputs are returned unchanged.
        if (ingredient.reference() instanceof ItemReference item
                && item.provider(machine.provider()) == ProviderId.VANILLA
                && !item.providerItemId().contains(":")) {
            return new IngredientDefinition("minecraft:" + item.providerItemId(), ingredient.amount());
        }
        return ingredient;
    }

    public List<CatalogCategory> categories() {
        return categories;
    }

    /**
     * The lookup matches either a category key or an item id and is empty when neither matches.
     */
    public Optional<CatalogCategory> category(String itemId) {
        return Optional.ofNullable(byItemId.get(itemId));
    }

    private static final class CategoryBuilder {
        private final String key;
        private final IngredientDefinition ingredient;
        private final List<RecipeOutput> entries = new ArrayList<>();

        private CategoryBuilder(String key, IngredientDefinition ingredient) {
            this.key = key;
            this.ingredient = ingredient;
        }

        private CatalogCategory build() {
            return new CatalogCategory(key, ingredient, entries);
        }
    }
}
