/*
 * Redraws a workstation session's inventory in two steps. prepare asks the renderer for the
 * session's view to build a plan and records its pagination in the session. render then clears the
 * inventory and draws the decorations, the view's items and the scrollbar. Clickable actions and
 * animated tag previews are gathered in local collections and stored in the session only after the
 * whole render succeeds. Any failure in either step goes to fail, which empties the menu and logs
 * once.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class MenuRenderer {

    private final WorkstationRenderer workstation;
    private final CatalogRenderer catalog;
    private final DecorationRenderer decorations;
    private final ScrollbarRenderer scrollbar;
    private final Logger logger;

    public MenuRenderer(Plugin plugin, ProviderRegistry providers, MessageService messages) {
        this.logger = plugin.getLogger();
        // One item factory and one problem log are shared by all four sub-renderers.
        MenuItemFactory items = new MenuItemFactory(plugin, providers, messages);
        RenderProblemLog problems = new RenderProblemLog(plugin.getLogger());
        ButtonRenderer buttons = new ButtonRenderer(problems, items);
        this.workstation = new WorkstationRenderer(problems, providers, items, buttons);
        this.catalog = new CatalogRenderer(problems, items, buttons);
        this.decorations = new DecorationRenderer(problems, items);
        this.scrollbar = new ScrollbarRenderer(problems, items);
    }

    public boolean initialize(WorkstationSession session) {
        // The first draw and later refreshes follow the same path.
        return refresh(session);
    }

    public boolean refresh(WorkstationSession session) {
        MenuRenderPlan plan = prepare(session);
        return plan != null && render(session, plan);
    }

    MenuRenderPlan prepare(WorkstationSession session) {
        try {
            MenuRenderPlan plan = switch (session.view()) {
                case WORKSTATION -> workstation.prepare(session);
                case CATALOG_CATEGORIES -> catalog.prepareCategories(session);
                case CATALOG_RECIPES -> catalog.prepareRecipes(session);
            };
            // Pagination is saved before rendering, so the session holds the current page even if
            // render later fails.
            session.setPagination(plan.pageIndex(), plan.pageCount());
            return plan;
        } catch (RuntimeException | LinkageError exception) {
            fail(session, "prepare", exception);
            return null;
        }
    }

    boolean render(WorkstationSession session, MenuRenderPlan plan) {
        // Existing actions and previews are dropped first, so a click during or after a failed
        // render finds no stale action for a slot.
        session.replaceActions(Map.of());
        session.replaceTagPreviews(List.of());
        Map<Integer, MenuAction> actions = new HashMap<>();
        List<TagPreviewTarget> tagPreviews = new ArrayList<>();
        try {
            session.inventory().clear();
            decorations.render(session);
            // The switch covers all three sealed plan kinds, so no default branch is needed.
            switch (plan) {
                case MenuRenderPlan.Workstation workstationPlan ->
                        workstation.render(session, workstationPlan, actions);
                case MenuRenderPlan.Categories categoriesPlan ->
                        catalog.renderCategories(session, categoriesPlan, actions, tagPreviews);
                case MenuRenderPlan.Recipes recipesPlan ->
                        catalog.renderRecipes(session, recipesPlan, actions, tagPreviews);
            }
            scrollbar.render(session, plan.pageIndex(), plan.pageCount());
            session.replaceActions(actions);
            session.replaceTagPreviews(tagPreviews);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            fail(session, "render", exception);
            return false;
        }
    }

    void animateTagPreviews(WorkstationSession session, long frame) {
        // Only previews stored by the last successful render are animated; after a failure the
        // list is empty.
        for (TagPreviewTarget target : session.tagPreviews()) {
            catalog.animate(session, target, frame);
        }
    }

    private void fail(WorkstationSession session, String phase, Throwable exception) {
        session.replaceActions(Map.of());
        session.replaceTagPreviews(List.of());
        try {
            session.inventory().clear();
        } catch (RuntimeException | LinkageError clearFailure) {
            // A failure while clearing is attached to the original exception, so both appear in
            // the single log entry.
            exception.addSuppressed(clearFailure);
        }
        logger.log(Level.SEVERE, "Could not " + phase + " workstation '"
                + session.machine().id() + "'. The menu was cleared for safety.", exception);
    }
}
