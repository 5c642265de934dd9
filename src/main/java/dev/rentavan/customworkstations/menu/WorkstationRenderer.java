/*
 * Builds and fills the workstation menu for a session. prepare gathers the recipe outputs that the
 * current input can make, keeps those the player may view and whose item matches the normalized
 * search query, and cuts them into one page sized to the layout's output slots. render then places
 * the input, each output item with its craft action, and the navigation buttons into the session
 * inventory, filling the caller's slot-to-action map in place. A provider failure for one output
 * becomes a warning and, during render, an unavailable placeholder, while the other outputs are
 * still shown.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.catalog.Page;
import dev.rentavan.customworkstations.catalog.Pagination;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.RecipeDefinition;
import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.config.layout.WorkstationView;
import dev.rentavan.customworkstations.permission.Permissions;
import dev.rentavan.customworkstations.provider.ProviderItemAmountException;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

final class WorkstationRenderer {
  private final RenderProblemLog problems;
  private final ProviderRegistry providers;
  private final MenuItemFactory items;
  private final ButtonRenderer buttons;

  WorkstationRenderer(
      RenderProblemLog problems,
      ProviderRegistry providers,
      MenuItemFactory items,
      ButtonRenderer buttons) {
    this.problems = problems;
    this.providers = providers;
    this.items = items;
    this.buttons = buttons;
  }

  MenuRenderPlan.Workstation prepare(WorkstationSession session) {
    WorkstationView view = session.layout().workstation();
    ItemStack input = session.input();
    List<RecipeOutput> choices = choices(session, input);
    // Page size is the number of output slots, which render relies on when it maps each page
    // position to a slot by index.
    Page<RecipeOutput> page = Pagination.page(choices, session.page(), view.outputSlots().size());
    return new MenuRenderPlan.Workstation(input, page);
  }

  void render(
      WorkstationSession session,
      MenuRenderPlan.Workstation plan,
      Map<Integer, MenuAction> actions) {
    WorkstationView view = session.layout().workstation();
    ItemStack input = plan.input();
    // A null input leaves the input slot as it is.
    if (input != null) {
      session.inventory().setItem(view.inputSlot(), input);
    }
    Page<RecipeOutput> page = plan.page();
    for (int index = 0; index < page.items().size(); index++) {
      int slot = view.outputSlots().get(index);
      RecipeOutput choice = page.items().get(index);
      // If building the output item fails, the slot still gets a placeholder and an unavailable
      // action, so a click there never runs a craft.
      try {
        session.inventory().setItem(slot, items.craftOutput(session, choice));
        actions.put(slot, new MenuAction.Craft(choice));
      } catch (ProviderItemException exception) {
        showUnavailable(session, actions, slot, choice.output().itemId());
        logOutputProblem(session, choice, exception);
      }
    }
    // Previous and next buttons appear only when a page exists on that side, while open-catalog is
    // always drawn.
    if (page.hasPrevious()) {
      buttons.render(
          session,
          actions,
          view.buttons(),
          "previous-page",
          MenuAction.Navigation.PREVIOUS_PAGE,
          page.pageIndex(),
          page.pageCount());
    }
    buttons.render(
        session,
        actions,
        view.buttons(),
        "open-catalog",
        MenuAction.Navigation.OPEN_CATALOG,
        page.pageIndex(),
        page.pageCount());
    // The search button is shown only when search is enabled; available sets which toggle state it
    // shows.
    if (SearchAccess.enabled(session)) {
      buttons.renderToggle(
          session,
          actions,
          view.buttons(),
          "search",
          MenuAction.Navigation.SEARCH,
          page.pageIndex(),
          page.pageCount(),
          SearchAccess.available(session));
    }
    if (page.hasNext()) {
      buttons.render(
          session,
          actions,
          view.buttons(),
          "next-page",
          MenuAction.Navigation.NEXT_PAGE,
          page.pageIndex(),
          page.pageCount());
    }
  }

  private List<RecipeOutput> choices(WorkstationSession session, ItemStack input) {
    // With no input, or an air stack, there are no choices, so prepare yields an empty page.
    if (input == null || input.getType().isAir()) {
      return List.of();
    }
    List<RecipeOutput> choices = new ArrayList<>();
    // The query is normalized once here and reused for every output.
    String query = SearchText.normalize(session.searchQuery());
    for (RecipeDefinition recipe : session.machine().recipes()) {
      // A recipe applies only when the provider matches the input against the recipe's reference
      // and the stack holds enough, so a stack of 3 skips a recipe that needs 4.
      if (providers.matches(
              session.machine().provider(), input, recipe.input().reference())
          && input.getAmount() >= recipe.input().amount()) {
        for (OutputDefinition output : recipe.outputs()) {
          RecipeOutput choice = new RecipeOutput(recipe, output);
          // Outputs the player may not view are skipped before any item lookup, so they are never
          // logged.
          if (!Permissions.canView(session::hasPermission, session.machine(), choice)) {
            continue;
          }
          try {
            if (items.matches(session, output.item(), query)) {
              choices.add(choice);
            }
          } catch (ProviderItemException exception) {
            logOutputProblem(session, choice, exception);
          }
        }
      }
    }
    return choices;
  }

  private void logOutputProblem(
      WorkstationSession session,
      RecipeOutput choice,
      ProviderItemException exception) {
    // Amount failures return before the warning, so they are never logged.
    if (exception instanceof ProviderItemAmountException) {
      return;
    }
    // The first argument joins machine, recipe and item ids into a key for this output; the second
    // is the readable message.
    problems.warning(
        "output:"
            + session.machine().id()
            + ":"
            + choice.recipe().id()
            + ":"
            + choice.output().itemId(),
        "Could not render output "
            + session.machine().id()
            + "/"
            + choice.recipe().id()
            + " -> "
            + choice.output().itemId()
            + ": "
            + exception.getMessage());
  }

  private void showUnavailable(
      WorkstationSession session,
      Map<Integer, MenuAction> actions,
      int slot,
      String itemId) {
    session.inventory().setItem(slot, items.unavailableRecipeItem(session, itemId));
    // This action replaces the craft action for the slot.
    actions.put(slot, new MenuAction.UnavailableRecipeItem(itemId));
  }
}
