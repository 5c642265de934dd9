/*
 * Puts six ingots into the press input, ends the session in different ways, and checks where the
 * ingots went. After each ending one tick runs, and Steve must be back in his own inventory view
 * with the ingots in hotbar slot 0, or have them dropped at his feet when no slot is free.
 * MenuFixture.count adds up every place an ingot can be, so a lost or doubled ingot changes the
 * total.
 */
package dev.rentavan.customworkstations.menu;

import static dev.rentavan.customworkstations.menu.MenuFixture.OPEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16 input escrow, and sessions that went stale: the input is returned or dropped, never lost or doubled. */
class MenuEscrowTest {

    @Test
    void j16InputComesBackAfterCloseQuitKickDeathAndDisable(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            server.run("give Steve iron_ingot 6");
            // In the last case the search button at raw 23 is clicked and two ticks run before the
            // plugin is disabled.
            for (List<String> leave : List.of(List.of("close Steve"), List.of("quit Steve", "join Steve"),
                    List.of("kick Steve", "join Steve"), List.of("kill Steve", "respawn Steve"),
                    List.of("plugin disable CustomWorkstations", "plugin enable CustomWorkstations"),
                    List.of("click Steve 23", "tick 2", "plugin disable CustomWorkstations",
                            "plugin enable CustomWorkstations"))) {
                server.run(OPEN, "click Steve 54 shift_left");
                assertTrue(server.run("show Steve").contains("  10: IRON_INGOT x 6"), leave.toString());
                server.run(leave.toArray(String[]::new));
                String shown = server.run("tick", "show Steve");
                // In the player's own view the top inventory is the five crafting slots, so raw 36
                // is hotbar slot 0.
                assertTrue(shown.contains("(CRAFTING, 5 slots)") && shown.contains("36 (slot 0): IRON_INGOT x 6"),
                        leave + ": " + shown);
            }
            // Six ingots after all six rounds shows none were duplicated along the way.
            assertEquals(6, MenuFixture.count(server, Material.IRON_INGOT));
        }
    }

    @Test
    void j16InputIsDroppedAtTheFeetWhenTheInventoryIsFull(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            server.run("give Steve iron_ingot 6", OPEN, "click Steve 54 shift_left");
            // Thirty-six stacks of dirt fill every storage slot, leaving no room for the returned
            // ingots.
            for (int slot = 0; slot < 36; slot++) {
                server.run("give Steve dirt 64");
            }
            String out = server.run("close Steve");
            assertTrue(out.contains("[drop] IRON_INGOT x 6 at 0.5,64,0.5"), out);
            assertEquals(6, MenuFixture.count(server, Material.IRON_INGOT));
        }
    }

    @Test
    void staleSessionsCloseWhenThePlayerWalkedAwayOrTheAnchorIsGone(@TempDir Path dir) throws Exception {
        try (TestServer server = MenuFixture.start(dir)) {
            server.run("give Steve iron_ingot 6", OPEN, "click Steve 54 shift_left", "tp Steve 40 64 0");
            // Teleported 38 blocks from the press, a click on an output closes the session instead
            // of crafting, and the input comes back.
            String shown = server.run("click Steve 13", "show Steve");
            assertTrue(shown.contains("(CRAFTING, 5 slots)") && shown.contains("cursor: empty"), shown);
            assertTrue(shown.contains("(slot 0): IRON_INGOT x 6"), shown);
            // Removing the anchor block makes the next click close the session the same way.
            server.run("tp Steve 0.5 64 0.5", OPEN, "click Steve 54 shift_left", "setblock 2 64 0 air");
            shown = server.run("click Steve 13 shift_left", "show Steve");
            assertTrue(shown.contains("(CRAFTING, 5 slots)") && shown.contains("(slot 0): IRON_INGOT x 6"), shown);
            // No nuggets anywhere shows that neither stale click crafted.
            assertEquals(0, MenuFixture.count(server, Material.IRON_NUGGET));
        }
    }
}
