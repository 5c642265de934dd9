/*
 * Places the scrollbar icon for the session's current view into its first, middle or last slot
 * according to the page position. The view's layout supplies the Scrollbar. Nothing is drawn if
 * there is no scrollbar or the icon id is unknown. If the icon cannot be built, a warning is
 * logged once per layout and icon, and the unavailable item fills the slot instead.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.config.layout.Scrollbar;
import dev.rentavan.customworkstations.provider.ProviderItemException;

final class ScrollbarRenderer {

    private final RenderProblemLog problems;
    private final MenuItemFactory items;

    ScrollbarRenderer(RenderProblemLog problems, MenuItemFactory items) {
        this.problems = problems;
        this.items = items;
    }

    void render(WorkstationSession session, int pageIndex, int pageCount) {
        Scrollbar scrollbar = scrollbar(session);
        if (scrollbar == null) {
            return;
        }
        Icon icon = session.layout().icons().get(scrollbar.icon());
        if (icon == null) {
            return;
        }
        int displaySlot = slot(scrollbar, pageIndex, pageCount);
        try {
            session.inventory().setItem(displaySlot, items.control(session, icon, pageIndex, pageCount));
        } catch (ProviderItemException exception) {
            problems.warning(
                    "scrollbar:" + session.layout().id() + ":" + scrollbar.icon(),
                    "Could not render scrollbar icon '" + scrollbar.icon()
                            + "' for workstation '"
                            + session.machine().id() + "': " + exception.getMessage());
            session.inventory().setItem(displaySlot, items.unavailable(session));
        }
    }

    /**
     * With pageCount 5, index 0 gives the first slot, indexes 1 to 3 the middle slot, and index 4
     * or above the last slot. A single page or a negative index always gives the first slot.
     */
    static int slot(Scrollbar scrollbar, int pageIndex, int pageCount) {
        if (pageCount <= 1 || pageIndex <= 0) {
            return scrollbar.firstSlot();
        }
        return pageIndex >= pageCount - 1 ? scrollbar.lastSlot() : scrollbar.middleSlot();
    }

    private Scrollbar scrollbar(WorkstationSession session) {
        return switch (session.view()) {
            case WORKSTATION -> session.layout().workstation().scrollbar();
            case CATALOG_CATEGORIES -> session.layout().categories().scrollbar();
            case CATALOG_RECIPES -> session.layout().recipes().scrollbar();
        };
    }
}
