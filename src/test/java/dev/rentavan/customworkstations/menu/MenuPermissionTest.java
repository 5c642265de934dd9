/*
 * Checks how recipe permission nodes are registered with the server's plugin manager and how a
 * denied node changes the menu. One test renames a recipe key in the press recipes file and
 * reloads, expecting the old node to be gone and a new one registered. The other denies a view
 * node and a craft node for a player, then checks the refused craft and the hidden catalog entry.
 */
package dev.rentavan.customworkstations.menu;

import static dev.rentavan.customworkstations.menu.MenuFixture.OPEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;

import java.nio.file.Path;

import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: per-machine, recipe and output nodes follow the definitions on reload; a denied node hides or refuses. */
class MenuPermissionTest {
    /**
     * Built from machine, recipe key and output id, with the output's colon turned into an
     * underscore: minecraft:iron_nugget becomes minecraft_iron_nugget.
     */
    private static final String NUGGET_CRAFT = "customworkstations.recipe.craft.press.steel_ingot.minecraft_iron_nugget";

    @Test
    void j20NodesAreRegisteredOnReload(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            var plugins = server.server().getPluginManager();
            assertEquals(PermissionDefault.TRUE, plugins.getPermission(NUGGET_CRAFT).getDefault());
            assertTrue(plugins.getPermission("customworkstations.recipe.view.press.torch") != null);
            TestServer.write(dir, "CustomWorkstations", "recipes/press.yml",
                    MenuFixture.RECIPES.replace("torch:", "lamp:"));
            assertTrue(server.run("workstation reload", "tick").contains("Configuration reloaded."));
            assertNull(plugins.getPermission("customworkstations.recipe.view.press.torch"));
            assertTrue(plugins.getPermission("customworkstations.recipe.craft.press.lamp.minecraft_torch") != null);
        }
    }

    @Test
    void j20DeniedNodesHideRecipesAndRefuseCrafts(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            server.run("perm Steve customworkstations.recipe.view.press.torch false", "perm Steve " + NUGGET_CRAFT + " false");
            // Shift-clicking raw slot 54 moves the three ingots into the machine; clicking output
            // slot 13 is then refused, so the ingots stay in slot 10 and nothing lands on the
            // cursor.
            String shown = server.run("give Steve iron_ingot 3", OPEN, "click Steve 54 shift_left", "click Steve 13",
                    "show Steve");
            assertTrue(shown.contains("[to Steve] [Workstations] You do not have permission to do that."), shown);
            assertTrue(shown.contains("  10: IRON_INGOT x 3") && shown.contains("cursor: empty"), shown);
            shown = server.run("click Steve 21", "click Steve 25", "show Steve");
            // With the torch recipe hidden the catalog shrinks to two pages, page two starts with
            // the gold ingot, and no COAL entry is left.
            assertTrue(shown.contains("\"Press - Recipes 2/2\"") && shown.contains("  0: GOLD_INGOT"), shown);
            assertFalse(shown.contains("COAL"), shown);
        }
    }
}
