/*
 * Builds and draws the two catalog views of a workstation menu: the category list, and the recipe
 * list for one chosen ingredient category. Each view is first prepared into a MenuRenderPlan that
 * holds the page to show. It is then rendered from that plan into the session inventory, filling
 * the caller's slot-to-action map and its list of tag previews, which animate later redraws frame
 * by frame. Entries are filtered by view permission, then by the normalized search query, and
 * paged by the number of entry slots in the view. Item provider failures produce placeholder items
 * and a logged warning instead of stopping the render.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.catalog.CatalogCategory;
import dev.rentavan.customworkstations.catalog.Page;
import dev.rentavan.customworkstations.catalog.Pagination;
import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.config.layout.Button;
import dev.rentavan.customworkstations.config.layout.CategoriesView;
import dev.rentavan.customworkstations.config.layout.RecipesView;
import dev.rentavan.customworkstations.permission.Permissions;
import dev.rentavan.customworkstations.provider.ProviderItemAmountException;
import dev.rentavan.customworkstations.provider.ProviderItemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

final class CatalogRenderer {
    private final RenderProblemLog problems;
    private final MenuItemFactory items;
    private final ButtonRenderer buttons;

    CatalogRenderer(RenderProblemLog problems, MenuItemFactory items, ButtonRenderer buttons) {
        this.problems = problems;
        this.items = items;
        this.buttons = buttons;
    }

    MenuRenderPlan.Categories prepareCategories(WorkstationSession session) {
        CategoriesView view = session.layout().categories();
        List<CatalogCategory> categories = filteredCategories(session);
        // Page size equals the number of entry slots, so rendering can map page item i to entry
        // slot i.
        Page<CatalogCategory> page = Pagination.page(categories, session.page(), view.entrySlots().size());
        return new MenuRenderPlan.Categories(page);
    }

    /**
     * Falls back to the categories plan, after stepping the session back, in three cases: no input
     * is selected, the selected id is not in the catalog, or the player may view none of that
     * category's recipes.
     */
    MenuRenderPlan prepareRecipes(WorkstationSession session) {
        String selectedInput = session.selectedInputId();
        CatalogCategory category = selectedInput == null ? null
                : session.catalog().category(selectedInput).orElse(null);
        if (category == null) {
            session.back();
            return prepareCategories(session);
        }
        RecipesView view = session.layout().recipes();
        List<RecipeOutput> visibleEntries = visibleEntries(session, category);
        if (visibleEntries.isEmpty()) {
            session.back();
            return prepareCategories(session);
        }
        // The plan's category holds only the permission-visible entries, before search filtering,
        // which matches how filteredCategories rebuilds categories for the list view.
        category = new CatalogCategory(category.key(), category.ingredient(), visibleEntries);
        List<RecipeOutput> entries = filteredEntries(session, visibleEntries);
        Page<RecipeOutput> page = Pagination.page(entries, session.page(), view.entrySlots().size());
        return new MenuRenderPlan.Recipes(category, page);
    }

    void renderCategories(WorkstationSession session, MenuRenderPlan.Categories plan,
                          Map<Integer, MenuAction> actions, List<TagPreviewTarget> tagPreviews) {
        CategoriesView view = session.layout().categories();
        Page<CatalogCategory> page = plan.page();
        for (int index = 0; index < page.items().size(); index++) {
            // Looking up entry slots by page position relies on the page holding no more items
            // than there are entry slots, which is the page size passed to Pagination.
            int slot = view.entrySlots().get(index);
            CatalogCategory category = page.items().get(index);
            try {
                session.inventory().setItem(slot, items.category(session, category));
                actions.put(slot, new MenuAction.Category(category.key()));
                // Only ingredients that the item factory reports as animating are queued for
                // animate, each with its slot.
                if (items.animates(category.ingredient())) {
                    tagPreviews.add(new TagPreviewTarget.Category(slot, category));
                }
            } catch (ProviderItemException exception) {
                // A category icon that fails to render gets a placeholder bound to an
                // UnavailableRecipeItem action instead of the Category action.
                showUnavailable(session, actions, slot, category.itemId());
                logProblem(session, category.itemId(), exception);
            }
        }
        // Paging buttons appear only when a neighbouring page exists, and back is always
        // attempted. Search is drawn only when enabled, and is active and clickable only when
        // available.
        renderPaging(session, actions, view.buttons(), page);
        buttons.render(session, actions, view.buttons(), "back",
                MenuAction.Navigation.BACK, page.pageIndex(), page.pageCount());
        if (SearchAccess.enabled(session)) {
            buttons.renderToggle(session, actions, view.buttons(), "search",
                    MenuAction.Navigation.SEARCH, page.pageIndex(), page.pageCount(),
                    SearchAccess.available(session));
        }
    }

    void renderRecipes(WorkstationSession session, MenuRenderPlan.Recipes plan,
                       Map<Integer, MenuAction> actions, List<TagPreviewTarget> tagPreviews) {
        CatalogCategory category = plan.category();
        RecipesView view = session.layout().recipes();
        try {
            // On success the ingredient slot binds no action; only a failure binds the unavailable
            // action.
            session.inventory().setItem(view.ingredientSlot(),
                    items.ingredient(session, category.ingredient()));
            if (items.animates(category.ingredient())) {
                tagPreviews.add(new TagPreviewTarget.Ingredient(view.ingredientSlot(), category.ingredient()));
            }
        } catch (ProviderItemException exception) {
            showUnavailable(session, actions, view.ingredientSlot(), category.itemId());
            logProblem(session, category.itemId(), exception);
        }

        Page<RecipeOutput> page = plan.page();
        for (int index = 0; index < page.items().size(); index++) {
            int slot = view.entrySlots().get(index);
            RecipeOutput entry = page.items().get(index);
            try {
                // Recipe outputs are display-only: success binds no action, and failure binds the
                // unavailable action.
                session.inventory().setItem(slot, items.catalogOutput(session, entry));
            } catch (ProviderItemException exception) {
                showUnavailable(session, actions, slot, entry.output().itemId());
                logProblem(session, entry.output().itemId(), exception);
            }
        }
        renderPaging(session, actions, view.buttons(), page);
        buttons.render(session, actions, view.buttons(), "back",
                MenuAction.Navigation.BACK, page.pageIndex(), page.pageCount());
        if (SearchAccess.enabled(session)) {
            buttons.renderToggle(session, actions, view.buttons(), "search",
                    MenuAction.Navigation.SEARCH, page.pageIndex(), page.pageCount(),
                    SearchAccess.available(session));
        }
    }

    /**
     * Redraws one queued preview for the given frame; the switch covers both TagPreviewTarget
     * kinds, a category slot and the ingredient slot.
     */
    void animate(WorkstationSession session, TagPreviewTarget target, long frame) {
        try {
            ItemStack item = switch (target) {
                case TagPreviewTarget.Category category ->
                        items.category(session, category.category(), frame);
                case TagPreviewTarget.Ingredient ingredient ->
                        items.ingredient(session, ingredient.ingredient(), frame);
            };
            session.inventory().setItem(target.slot(), item);
        } catch (ProviderItemException exception) {
            String itemId = switch (target) {
                case TagPreviewTarget.Category category -> category.category().itemId();
                case TagPreviewTarget.Ingredient ingredient -> ingredient.ingredient().itemId();
            };
            // A provider failure swaps in the placeholder without touching any action binding.
            session.inventory().setItem(target.slot(),
                    items.unavailableRecipeItem(session, itemId));
            logProblem(session, itemId, exception);
        } catch (RuntimeException | LinkageError exception) {
            // Any other runtime or linkage error is only logged, keyed by machine id and slot.
            problems.warning("catalog-animation:" + session.machine().id() + ":" + target.slot(),
                    "Could not animate an ingredient tag preview for workstation '"
                            + session.machine().id() + "': " + exception.getMessage());
        }
    }

    /**
     * Keeps a category only if some entry is visible to the player and, when the query is
     * non-empty, its ingredient reference matches it. A provider failure while matching is logged
     * and drops the category. Each kept category is rebuilt with just its visible entries.
     */
    private List<CatalogCategory> filteredCategories(WorkstationSession session) {
        String query = SearchText.normalize(session.searchQuery());
        List<CatalogCategory> filtered = new ArrayList<>();
        for (CatalogCategory category : session.catalog().categories()) {
            List<RecipeOutput> entries = visibleEntries(session, category);
            if (entries.isEmpty()) continue;
            try {
                if (!query.isEmpty() && !items.matches(session,
                        category.ingredient().reference(), query)) continue;
            } catch (ProviderItemException exception) {
                logProblem(session, category.itemId(), exception);
                continue;
            }
            filtered.add(new CatalogCategory(category.key(), category.ingredient(), entries));
        }
        return filtered;
    }

    private List<RecipeOutput> filteredEntries(WorkstationSession session,
                                               List<RecipeOutput> entries) {
        String query = SearchText.normalize(session.searchQuery());
        // With an empty normalized query the given list itself is returned, not a copy.
        if (query.isEmpty()) return entries;
        List<RecipeOutput> filtered = new ArrayList<>();
        for (RecipeOutput entry : entries) {
            try {
                if (items.matches(session, entry.output().item(), query)) {
                    filtered.add(entry);
                }
            } catch (ProviderItemException exception) {
                // An entry whose match check fails is logged and left out of the result.
                logProblem(session, entry.output().itemId(), exception);
            }
        }
        return filtered;
    }

    private List<RecipeOutput> visibleEntries(WorkstationSession session,
                                              CatalogCategory category) {
        List<RecipeOutput> entries = new ArrayList<>();
        for (RecipeOutput entry : category.entries()) {
            // The permission check receives the session's permission lookup and the workstation
            // machine for each entry; entry order is kept.
            if (Permissions.canView(session::hasPermission, session.machine(), entry)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private void renderPaging(WorkstationSession session, Map<Integer, MenuAction> actions,
                              Map<String, Button> viewButtons, Page<?> page) {
        if (page.hasPrevious()) {
            buttons.render(session, actions, viewButtons, "previous-page",
                    MenuAction.Navigation.PREVIOUS_PAGE, page.pageIndex(), page.pageCount());
        }
        if (page.hasNext()) {
            buttons.render(session, actions, viewButtons, "next-page",
                    MenuAction.Navigation.NEXT_PAGE, page.pageIndex(), page.pageCount());
        }
    }

    private void logProblem(WorkstationSession session, String itemId,
                            ProviderItemException exception) {
        // Amount failures are not reported.
        if (exception instanceof ProviderItemAmountException) return;
        // Warnings are keyed by machine id and item id.
        problems.warning("catalog:" + session.machine().id() + ":" + itemId,
                "Could not render catalog item '" + itemId + "' for workstation '"
                        + session.machine().id() + "': " + exception.getMessage());
    }

    private void showUnavailable(WorkstationSession session, Map<Integer, MenuAction> actions,
                                 int slot, String itemId) {
        session.inventory().setItem(slot, items.unavailableRecipeItem(session, itemId));
        // Map.put replaces any earlier action for this slot with one carrying the item id.
        actions.put(slot, new MenuAction.UnavailableRecipeItem(itemId));
    }
}
