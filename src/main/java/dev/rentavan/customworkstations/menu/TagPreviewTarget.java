/*
 * Describes a menu slot whose animated tag preview comes from either a catalog category or a
 * single ingredient definition; these are the only two record types the sealed interface allows.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.catalog.CatalogCategory;
import dev.rentavan.customworkstations.config.IngredientDefinition;

import java.util.Objects;

/**
 * Inventory slot that shows an animated tag preview.
 */
sealed interface TagPreviewTarget
        permits TagPreviewTarget.Category, TagPreviewTarget.Ingredient {

    int slot();

    /** Preview of a catalog category. */
    record Category(int slot, CatalogCategory category) implements TagPreviewTarget {

        public Category {
            requireSlot(slot);
            Objects.requireNonNull(category, "category");
        }
    }

    /** Preview of one ingredient definition. */
    record Ingredient(int slot, IngredientDefinition ingredient) implements TagPreviewTarget {

        public Ingredient {
            requireSlot(slot);
            Objects.requireNonNull(ingredient, "ingredient");
        }
    }

    /**
     * Shared by both record constructors; only negative slots are rejected, and no upper bound is
     * checked here.
     */
    private static void requireSlot(int slot) {
        if (slot < 0) {
            throw new IllegalArgumentException("Preview slot cannot be negative");
        }
    }
}
