/*
 * Decides whether search applies to the session's current view. The machine's search settings must
 * enable it for that view, and the player must hold the search permission for the matching
 * permission view.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.SearchSettings;
import dev.rentavan.customworkstations.permission.PermissionNodes;
import dev.rentavan.customworkstations.permission.Permissions;

import org.bukkit.inventory.ItemStack;

final class SearchAccess {

    private SearchAccess() {}

    static boolean enabled(WorkstationSession session) {
        SearchSettings search = session.machine().search();
        boolean enabled = switch (session.view()) {
            case WORKSTATION -> search.workstation();
            case CATALOG_CATEGORIES -> search.recipeCatalog();
            case CATALOG_RECIPES -> search.recipeDetails();
        };
        return enabled && Permissions.canSearch(
                session::hasPermission,
                session.machine(),
                permissionView(session.view()));
    }

    /**
     * Beyond being enabled, the workstation view also needs a real input stack: non-null, not air,
     * with a positive amount. Catalog views need no input.
     */
    static boolean available(WorkstationSession session) {
        if (!enabled(session)) {
            return false;
        }
        if (session.view() != MenuView.WORKSTATION) {
            return true;
        }
        ItemStack input = session.input();
        return input != null && !input.getType().isAir() && input.getAmount() > 0;
    }

    private static PermissionNodes.SearchView permissionView(MenuView view) {
        return switch (view) {
            case WORKSTATION -> PermissionNodes.SearchView.WORKSTATION;
            case CATALOG_CATEGORIES -> PermissionNodes.SearchView.CATALOG;
            case CATALOG_RECIPES -> PermissionNodes.SearchView.DETAILS;
        };
    }
}
