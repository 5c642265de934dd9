/*
 * Holds what a menu view needs in order to be drawn, computed before any slot is changed. A plan
 * is either the workstation view with the player's input and a page of outputs, the category list,
 * or one category's recipes. Every plan reports its page index and count from its page;
 * MenuRenderer stores these in the session and passes them to the scrollbar.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.catalog.CatalogCategory;
import dev.rentavan.customworkstations.catalog.Page;
import dev.rentavan.customworkstations.config.RecipeOutput;

import org.bukkit.inventory.ItemStack;

sealed interface MenuRenderPlan
        permits MenuRenderPlan.Workstation, MenuRenderPlan.Categories, MenuRenderPlan.Recipes {

    int pageIndex();

    int pageCount();

    record Workstation(ItemStack input, Page<RecipeOutput> page) implements MenuRenderPlan {
        public Workstation {
            // The input is cloned, so later changes to the caller's stack don't alter the plan.
            input = input == null ? null : input.clone();
        }

        @Override
        public int pageIndex() {
            return page.pageIndex();
        }

        @Override
        public int pageCount() {
            return page.pageCount();
        }
    }

    record Categories(Page<CatalogCategory> page) implements MenuRenderPlan {
        @Override
        public int pageIndex() {
            return page.pageIndex();
        }

        @Override
        public int pageCount() {
            return page.pageCount();
        }
    }

    record Recipes(CatalogCategory category, Page<RecipeOutput> page) implements MenuRenderPlan {
        @Override
        public int pageIndex() {
            return page.pageIndex();
        }

        @Override
        public int pageCount() {
            return page.pageCount();
        }
    }
}
