/*
 * Drives the press menu through a test server with the click, rename, close and tick commands a
 * player's client would cause, and reads the rendered view back as text. Each test starts its own
 * server in a temporary folder through MenuFixture. It then walks catalog pages, recipe details,
 * the anvil search and a cycling tag preview, checking which item sits in which slot after each
 * step. Every step depends on the view the step before left open, so the order of commands
 * matters.
 */
package dev.rentavan.customworkstations.menu;

import static dev.rentavan.customworkstations.menu.MenuFixture.OPEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12 navigate, J13 search, J21 tag previews: clicks and anvil text as a client sends them. */
class MenuNavigationTest {

    @Test
    void j12WalksCatalogPagesAndDetailsAndBack(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            // Slot 21 of the workstation holds the Recipes book, so this click opens the catalog's
            // first page; slot 1 there shows the planks tag with its material count.
            String page = server.run(OPEN, "click Steve 21", "show Steve");
            assertTrue(page.contains("view of Steve: \"Press - Recipes 1/3\""), page);
            assertTrue(page.contains("  0: IRON_INGOT x 3 \"Iron Ingot\" |  | 2 recipes"), page);
            assertTrue(page.contains("  1: ACACIA_PLANKS x 1 \"#minecraft:planks\" |  | Tag: 8 materials | 1 recipe"));
            // Filler panes end at slot 8 and slot 18 is empty, so the first page shows no Previous
            // arrow.
            assertTrue(page.contains("  8: LIME_STAINED_GLASS_PANE") && !page.contains("  18: "), page);
            // Slot 25 is the next-page button; the next page starts again at slot 0, here with
            // COAL.
            page = server.run("click Steve 25", "show Steve");
            assertTrue(page.contains("\"Press - Recipes 2/3\"") && page.contains("  0: COAL x 1 \"Coal\""), page);
            assertTrue(page.contains("  17: LIME_STAINED_GLASS_PANE") && page.contains("  18: ARROW x 1 \"Previous page\""));
            page = server.run("click Steve 25", "click Steve 25", "show Steve");
            // On the last page the pane reaches slot 26 and no arrow sits at slot 25, so there is
            // no further page.
            assertTrue(page.contains("\"Press - Recipes 3/3\"") && page.contains("  26: LIME_STAINED_GLASS_PANE"), page);
            assertFalse(page.contains("  25: ARROW"), page);
            // From page three, slot 18 goes back to page two, and that page's slot 1 opens the
            // details of the gold ingot recipe.
            page = server.run("click Steve 18", "click Steve 1", "show Steve");
            assertTrue(page.contains("\"Press - minecraft:gold_ingot 1/1\""), page);
            assertTrue(page.contains("  12: GOLD_NUGGET x 9 \"Gold Nugget\" |  | Cost: 1x Gold Ingot"), page);
            // Back from the details returns to the catalog page it was opened from (2/3), not to
            // page one.
            page = server.run("click Steve 21", "show Steve");
            assertTrue(page.contains("\"Press - Recipes 2/3\""), page);
            // A second back leaves the catalog for the 27-slot workstation chest.
            page = server.run("click Steve 21", "show Steve");
            assertTrue(page.contains("view of Steve: \"Press\" (CHEST, 27 slots)"), page);
            assertTrue(page.contains("  21: BOOK x 1 \"Recipes\""), page);
        }
    }

    @Test
    void j13SearchFiltersAndClosingTheAnvilReturns(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            // Slot 23 of the catalog opens the search anvil, a 3-slot view.
            String shown = server.run(OPEN, "click Steve 21", "click Steve 23", "show Steve");
            assertTrue(shown.contains("view of Steve: \"Search Press\" (ANVIL, 3 slots)"), shown);
            // Typed text only takes effect when anvil slot 2 is clicked; matching ignores case, so
            // GOLD leaves a one-page catalog holding just the gold ingot.
            shown = server.run("rename Steve GOLD", "click Steve 2", "show Steve");
            assertTrue(shown.contains("\"Press - Recipes 1/1\"") && shown.contains("  0: GOLD_INGOT"), shown);
            assertFalse(shown.contains("IRON_INGOT"), shown);
            // A query with no hits still gives page 1/1, only with no entries.
            shown = server.run("click Steve 23", "rename Steve no such thing", "click Steve 2", "show Steve");
            assertTrue(shown.contains("\"Press - Recipes 1/1\"") && !shown.contains("  0: "), shown);
            // Closing the anvil without clicking its result drops the typed query, so the
            // unfiltered page 1/3 comes back.
            shown = server.run("click Steve 23", "rename Steve gold", "close Steve", "show Steve");
            assertTrue(shown.contains("\"Press - Recipes 1/3\"") && shown.contains("  0: IRON_INGOT"), shown);
            assertFalse(shown.contains("PAPER"), "the anvil's search item stays virtual: " + shown);
        }
    }

    @Test
    void j21TagIngredientCyclesItsMaterialsWhileTicksPass(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            // On the first catalog page slot 1 holds the planks tag and slot 0 the iron ingot.
            server.run(OPEN, "click Steve 21");
            var steve = MenuFixture.steve(server);
            Material shown = steve.getOpenInventory().getTopInventory().getItem(1).getType();
            int changes = 0;
            // Over 40 single ticks the shown material must stay a plank and switch exactly twice,
            // one switch per 20 ticks.
            for (int tick = 0; tick < 40; tick++) {
                server.server().tick(1);
                Material now = steve.getOpenInventory().getTopInventory().getItem(1).getType();
                assertTrue(now.name().endsWith("_PLANKS"), now.name());
                changes += now == shown ? 0 : 1;
                shown = now;
            }
            assertEquals(2, changes, "one material a 20-tick interval");
            // A plain, non-tag ingredient does not cycle.
            assertEquals(Material.IRON_INGOT, steve.getOpenInventory().getTopInventory().getItem(0).getType());
        }
    }
}
