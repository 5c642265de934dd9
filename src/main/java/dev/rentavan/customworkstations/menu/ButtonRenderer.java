/*
 * Draws one named layout button into its configured slot and, when asked, binds a click action to
 * that slot in the caller's slot-to-action map. Both entry points go through one private method: a
 * plain button is always shown in its active state and bound, while a toggle is shown and bound
 * only when active.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.layout.Button;
import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.provider.ProviderItemException;

import java.util.Map;

final class ButtonRenderer {
    private final RenderProblemLog problems;
    private final MenuItemFactory items;

    ButtonRenderer(RenderProblemLog problems, MenuItemFactory items) {
        this.problems = problems;
        this.items = items;
    }

    void render(WorkstationSession session, Map<Integer, MenuAction> actions, Map<String, Button> buttons,
                String key, MenuAction action, int page, int pageCount) {
        render(session, actions, buttons, key, action, page, pageCount, true, true);
    }

    void renderToggle(WorkstationSession session, Map<Integer, MenuAction> actions, Map<String, Button> buttons,
                      String key, MenuAction action, int page, int pageCount, boolean active) {
        render(session, actions, buttons, key, action, page, pageCount, active, active);
    }

    /**
     * Order matters here: a missing button definition or an icon id absent from the layout leaves
     * the slot and the action map untouched, while a null icon id for the current state empties
     * the slot and binds nothing.
     */
    private void render(WorkstationSession session, Map<Integer, MenuAction> actions, Map<String, Button> buttons,
                        String key, MenuAction action, int page, int pageCount, boolean active,
                        boolean actionable) {
        Button definition = buttons.get(key);
        if (definition == null) return;
        String iconId = definition.icon(active);
        if (iconId == null) {
            session.inventory().clear(definition.slot());
            return;
        }
        Icon icon = session.layout().icons().get(iconId);
        if (icon == null) return;
        try {
            session.inventory().setItem(definition.slot(),
                    items.control(session, icon, page, pageCount));
        } catch (ProviderItemException exception) {
            // A provider failure is logged under a key built from the layout id and icon id, and
            // the slot gets the placeholder item; the action below is still bound.
            problems.warning("button:" + session.layout().id() + ":" + iconId,
                    "Could not render layout icon '" + iconId + "' for workstation '"
                            + session.machine().id() + "': " + exception.getMessage());
            session.inventory().setItem(definition.slot(), items.unavailable(session));
        }
        if (actionable) {
            actions.put(definition.slot(), action);
        }
    }
}
