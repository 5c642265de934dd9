/*
 * Lists what a click on a menu slot can mean: a navigation step, crafting a recipe output, opening
 * an input category, or showing an unavailable recipe item. The interface is sealed, so a switch
 * over these four kinds can be exhaustive, and each record rejects a null component at
 * construction.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.RecipeOutput;

import java.util.Objects;

public sealed interface MenuAction
        permits MenuAction.Navigation, MenuAction.Craft, MenuAction.Category, MenuAction.UnavailableRecipeItem {

    enum Navigation implements MenuAction {
        OPEN_CATALOG,
        SEARCH,
        BACK,
        PREVIOUS_PAGE,
        NEXT_PAGE
    }

    record Craft(RecipeOutput choice) implements MenuAction {
        public Craft {
            Objects.requireNonNull(choice, "choice");
        }
    }

    record Category(String inputId) implements MenuAction {
        public Category {
            Objects.requireNonNull(inputId, "inputId");
        }
    }

    record UnavailableRecipeItem(String itemId) implements MenuAction {
        public UnavailableRecipeItem {
            Objects.requireNonNull(itemId, "itemId");
        }
    }
}
