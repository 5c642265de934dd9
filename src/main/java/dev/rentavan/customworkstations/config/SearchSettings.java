/*
 * Records which search features are on and which item is used for search input; that item defaults
 * to minecraft:paper.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

public record SearchSettings(boolean workstation, boolean recipeCatalog, boolean recipeDetails, ItemReference inputItem) {

    private static final ItemReference DEFAULT_INPUT_ITEM = ItemReference.parse("minecraft:paper");
    /**
     * Shared instance with every search feature on and the default input item, returned by
     * enabled().
     */
    private static final SearchSettings ENABLED = new SearchSettings(true, true, true, DEFAULT_INPUT_ITEM);

    public SearchSettings {
        Objects.requireNonNull(inputItem, "inputItem");
    }

    public SearchSettings(boolean workstation, boolean recipeCatalog, boolean recipeDetails) {
        this(workstation, recipeCatalog, recipeDetails, DEFAULT_INPUT_ITEM);
    }

    public static SearchSettings enabled() {
        return ENABLED;
    }

    public static ItemReference defaultInputItem() {
        return DEFAULT_INPUT_ITEM;
    }
}
