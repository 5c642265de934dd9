/*
 * Fills the fixed decoration slots of the view the session is currently showing with their layout
 * icons. Each slot's icon id is looked up in the layout, and unknown ids are skipped. An icon the
 * item provider cannot build is replaced by the placeholder item after a warning keyed by layout
 * id and icon id. No click actions are bound.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.provider.ProviderItemException;

import java.util.Map;

final class DecorationRenderer {
    private final RenderProblemLog problems;
    private final MenuItemFactory items;

    DecorationRenderer(RenderProblemLog problems, MenuItemFactory items) {
        this.problems = problems;
        this.items = items;
    }

    void render(WorkstationSession session) {
        decorations(session).forEach((slot, iconId) -> {
            Icon icon = session.layout().icons().get(iconId);
            if (icon == null) return;
            try {
                session.inventory().setItem(slot,
                        items.control(session, icon, session.page(), session.pageCount()));
            } catch (ProviderItemException exception) {
                problems.warning("decoration:" + session.layout().id() + ":" + iconId,
                        "Could not render machine symbol '" + iconId + "' for workstation '"
                                + session.machine().id() + "': " + exception.getMessage());
                session.inventory().setItem(slot, items.unavailable(session));
            }
        });
    }

    private Map<Integer, String> decorations(WorkstationSession session) {
        // A switch expression over the view must name every constant, so a new view cannot compile
        // until its decorations are chosen here.
        return switch (session.view()) {
            case WORKSTATION -> session.layout().workstation().decorations();
            case CATALOG_CATEGORIES -> session.layout().categories().decorations();
            case CATALOG_RECIPES -> session.layout().recipes().decorations();
        };
    }
}
