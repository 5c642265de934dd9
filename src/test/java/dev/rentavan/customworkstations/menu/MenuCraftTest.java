/*
 * Exercises clicks on the press menu's input and output slots through console lines on a fresh
 * fixture server, and reads slots, cursor, chat and sound lines from the show output. Ingredients
 * move between Steve's hotbar (raw 54 upward) and input slot 10, and each craft takes the recipe's
 * amount from the input, so the tests can trace every count: ten ingots at three per steel craft
 * allow three crafts.
 */
package dev.rentavan.customworkstations.menu;

import static dev.rentavan.customworkstations.menu.MenuFixture.OPEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;
import dev.rentavan.customworkstations.api.v1.CraftAmount;
import dev.rentavan.customworkstations.api.v1.CraftResult;
import dev.rentavan.customworkstations.api.v1.CustomWorkstationsApi;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15 put in / take out, J14 craft, J17 sounds: clicks on the press's input (raw 10) and outputs (12, 13). */
class MenuCraftTest {

    @Test
    void j15PutsTheIngredientInAndTakesItOut(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            // Left click on 54 lifts the ten ingots to the cursor and a click on 10 places them;
            // at three ingots per steel craft, 10 / 3 rounds down to Available: 3.
            String shown = server.run("give Steve iron_ingot 10", "give Steve coal 2", OPEN,
                    "click Steve 54", "click Steve 10", "show Steve");
            assertTrue(shown.contains("  10: IRON_INGOT x 10") && shown.contains("Available: 3"), shown);
            // Right click with an empty cursor takes half the stack, 5 of 10; right click with a
            // loaded cursor then puts back just one, so 5 + 1 = 6 and 4 stay on the cursor.
            shown = server.run("click Steve 10 right", "show Steve");
            assertTrue(shown.contains("  10: IRON_INGOT x 5") && shown.contains("cursor: IRON_INGOT x 5"), shown);
            shown = server.run("click Steve 10 right", "show Steve");
            assertTrue(shown.contains("  10: IRON_INGOT x 6") && shown.contains("cursor: IRON_INGOT x 4"), shown);
            // Shift-clicking coal from hotbar slot 1 while iron fills the input leaves the coal
            // where it was.
            shown = server.run("click Steve 10", "click Steve 55 shift_left", "show Steve");
            assertTrue(shown.contains("  10: IRON_INGOT x 10") && shown.contains("55 (slot 1): COAL x 2"), shown);
            // Shift-clicking the input returns the iron to hotbar slot 0; coal can then go in, and
            // the torch recipe shows 4 torches at slot 12.
            shown = server.run("click Steve 10 shift_left", "click Steve 55 shift_left", "show Steve");
            assertTrue(shown.contains("  10: COAL x 2") && shown.contains("  12: TORCH x 4"), shown);
            assertTrue(shown.contains("54 (slot 0): IRON_INGOT x 10"), shown);
            assertEquals(10, MenuFixture.count(server, Material.IRON_INGOT));
        }
    }

    @Test
    void j14CraftsToTheCursorAndIntoTheInventoryOrRefuses(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            // Slot 13 holds the nugget output: two clicks make two crafts, leaving 10 - 2 * 3 = 4
            // ingots and stacking 9 + 9 = 18 nuggets on the cursor.
            String shown = server.run("give Steve iron_ingot 10", "give Steve stick", OPEN,
                    "click Steve 54 shift_left", "click Steve 13", "click Steve 13", "show Steve");
            assertTrue(shown.contains("  10: IRON_INGOT x 4") && shown.contains("cursor: IRON_NUGGET x 18"), shown);
            // Clicking an output while the cursor holds a different item is refused and changes
            // nothing.
            shown = server.run("click Steve 55", "click Steve 13", "show Steve");
            assertTrue(shown.contains("[to Steve] [Workstations] Empty your cursor first."), shown);
            assertTrue(shown.contains("  10: IRON_INGOT x 4") && shown.contains("cursor: STICK x 1"), shown);
            // Shift-click crafts into the inventory; four ingots allow one craft, leaving 1, and
            // the nine nuggets land in hotbar slot 0.
            shown = server.run("click Steve 55", "click Steve 13 shift_left", "show Steve");
            assertTrue(shown.contains("  10: IRON_INGOT x 1") && shown.contains("(slot 0): IRON_NUGGET x 9"), shown);

            CustomWorkstationsApi api = Bukkit.getServicesManager().load(CustomWorkstationsApi.class);
            // One ingot is below the three the recipe needs, so the API reports INVALID_INPUT; the
            // result is read with getNow only after a tick has run.
            var tooSmall = api.craft(MenuFixture.steve(server), "press", "steel_ingot", 1, CraftAmount.ONE);
            server.run("tick");
            assertEquals(CraftResult.INVALID_INPUT, tooSmall.toCompletableFuture().getNow(null));

            // Closing returns the leftover ingot, nine more join it in hotbar slot 2 for 1 + 9 =
            // 10, and that stack is shift-clicked in; the 36 gives of dirt then take every free
            // slot.
            server.run("close Steve", "give Steve iron_ingot 9", OPEN, "click Steve 56 shift_left");
            for (int slot = 0; slot < 36; slot++) {
                server.run("give Steve dirt 64");
            }
            // With no room for the result the craft is refused, and the input keeps all ten
            // ingots.
            shown = server.run("click Steve 12 shift_left", "show Steve");
            assertTrue(shown.contains("[to Steve] [Workstations] Your inventory is full."), shown);
            assertTrue(shown.contains("  10: IRON_INGOT x 10"), shown);
        }
    }

    @Test
    void j17PlaysTheConfiguredOpenCraftAndButtonSounds(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            // Click 12 crafts torches, 21 opens the recipe catalog, 0 is the first catalog
            // category and 9 a glass pane, so four sounds are expected and the pane plays none.
            String out = server.run("give Steve coal", OPEN, "click Steve 54 shift_left", "click Steve 12",
                    "click Steve 21", "click Steve 0", "click Steve 9");
            // Sounds play at Steve's position, 0.5,64,0.5, not at the block, with volume and pitch
            // taken from the fixture's sounds section.
            assertTrue(out.contains("[sound Steve] minecraft:block.barrel.open at 0.5,64,0.5 (BLOCKS, volume 0.8, pitch 1.0)"));
            assertTrue(out.contains("[sound Steve] minecraft:block.anvil.use at 0.5,64,0.5 (BLOCKS, volume 0.6, pitch 1.2)"));
            assertTrue(out.contains("[sound Steve] minecraft:ui.button.click at 0.5,64,0.5 (BLOCKS, volume 0.5, pitch 2.0)"));
            // Splitting with limit -1 keeps trailing parts, so the part count minus one is the
            // number of sound lines.
            assertEquals(4, out.split("\\[sound ", -1).length - 1, "open, craft, two buttons, no decoration: " + out);
        }
    }
}
