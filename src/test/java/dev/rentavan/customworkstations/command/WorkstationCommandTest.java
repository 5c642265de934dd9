package dev.rentavan.customworkstations.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J02-J07 and J27, the /workstation command: "forge" opens with a held blaze rod (giveable), "smithy" makes the
 * imported item imported:tools:hammer, so it stays unavailable until that item is imported. Steve is an operator.
 */
class WorkstationCommandTest {
    private static final String PLUGIN = "CustomWorkstations";
    /**
     * Appended after each machine's header lines; it has no search symbol, its input is slot 10
     * and its first output slot 12 (row 1, columns 1 and 3).
     */
    private static final String LAYOUT = """
            size: 27
            menus: {workstation: "<machine>", recipe-catalog: "<machine>", recipe-details: "<machine>", search: "<machine>"}
            patterns:
              workstation: ["GGGGGGGGG", "GIGOOOOOG", "GGGCGGGGG"]
              recipe-catalog: ["OOOOOOOOO", "GGGGGGGGG", "GGGBGGGGG"]
              recipe-details: ["GGGGGGGGG", "GIGOOOOOG", "GGGBGGGGG"]
            symbols:
              G: {material: minecraft:gray_stained_glass_pane}
              I: {action: input}
              O: {action: output}
              C: {action: recipe-catalog, material: minecraft:book}
              B: {action: back, material: minecraft:arrow}
            """;
    /**
     * The reply Steve gets when the held item is saved as the hammer.
     */
    private static final String HAMMER = "[to Steve] [Workstations] Saved as imported:tools:hammer.";

    private static TestServer start(Path dir) throws IOException {
        TestServer.write(dir, PLUGIN, "machines/forge.yml",
                "id: forge\ndisplay-name: Forge\ntrigger: {type: item, id: minecraft:blaze_rod}\n" + LAYOUT);
        TestServer.write(dir, PLUGIN, "machines/smithy.yml",
                "id: smithy\ndisplay-name: Smithy\ntrigger: {type: item, id: minecraft:stick}\n" + LAYOUT);
        TestServer.write(dir, PLUGIN, "recipes/forge.yml",
                "machine: forge\nrecipes:\n  gravel: {input: minecraft:stone, outputs: [minecraft:gravel]}\n");
        // The smithy output is an imported item that does not exist at the first start, so loading
        // reports this recipe, which j05 checks.
        TestServer.write(dir, PLUGIN, "recipes/smithy.yml",
                "machine: smithy\nrecipes:\n  hammer: {input: minecraft:iron_ingot, outputs: [imported:tools:hammer]}\n");
        TestServer.writeConfig(dir);
        TestServer server = TestServer.start(dir, "ItemsAdder");
        // Operator status lets Steve run the items commands that Alex, who is not an operator, is
        // refused in j02.
        server.run("join Steve", "op Steve");
        return server;
    }

    /** Steve holds a forge item (a renamed blaze rod) and saves it as imported:tools:hammer. */
    private static String importHammer(TestServer server) {
        // The give puts the forge item in slot 0, the held slot, so the import then saves that
        // renamed blaze rod into the new tools category.
        return server.run("workstation give Steve forge", "as Steve workstation items category create tools",
                "as Steve workstation items import tools hammer");
    }

    private static Path categoryFile(Path dir, String category) {
        // Each imported category is one YAML file under imported-items/categories.
        return dir.resolve("plugins/CustomWorkstations/imported-items/categories/" + category + ".yml");
    }

    @Test
    void j02ShowsTheHelp(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            // Startup reports both machines loaded.
            assertTrue(server.output().contains("Enabled with 2 workstation(s)"), server.output());
            // The bare command and 'cw items' print help to the console, while Alex, not an
            // operator, is refused.
            String shown = server.run("workstation", "cw items", "join Alex", "as Alex workstation items");
            assertTrue(shown.contains("[to CONSOLE] [Workstations] CustomWorkstations commands:"), shown);
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Imported item commands:"), shown);
            assertTrue(shown.contains("[to Alex] [Workstations] You do not have permission to do that."), shown);
        }
    }

    @Test
    void j03OpensAWorkstationForAPlayer(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            // Open without a player prints usage, an unknown machine id is named back, and a valid
            // request is acknowledged before the chest shows.
            String shown = server.run("workstation open forge", "workstation open anvil Steve",
                    "workstation open forge Steve", "show Steve");
            assertTrue(shown.contains("Usage: /workstation open <machine> <player>"), shown);
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Unknown workstation anvil."), shown);
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Requested opening forge for Steve."), shown);
            assertTrue(shown.contains("view of Steve: \"Forge\" (CHEST, 27 slots)"), shown);
        }
    }

    @Test
    void j04GivesMachineItemsUntilTheInventoryIsFull(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            String shown = server.run("workstation give Steve forge 2", "workstation give Alex forge", "show Steve");
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Gave 2x forge to Steve."), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] You received 2x forge."), shown);
            assertTrue(shown.contains("(slot 0): BLAZE_ROD x 2 \"Forge\""), shown);
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Player Alex is not online."), shown);
            // Fills slots 1 to 35 with full stacks of dirt; slot 0 keeps the 2 forge rods, leaving
            // room for 62 more in a 64 stack, after which one more give finds the inventory full.
            for (int slot = 1; slot < 36; slot++) {
                server.run("give Steve dirt 64");
            }
            shown = server.run("workstation give Steve forge 62", "workstation give Steve forge");
            assertTrue(shown.contains("Gave 62x forge to Steve."), shown);
            assertTrue(shown.contains("[to CONSOLE] [Workstations] The inventory of Steve is full."), shown);
        }
    }

    @Test
    void j05ImportsTheHeldItemForMachinesAndRecipes(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            // The hammer is not yet imported, so loading reports the smithy recipe with its file
            // and path.
            assertTrue(server.output().contains(
                    "smithy.yml -> recipes.hammer.outputs[0]: Imported item 'tools:hammer' is not registered"));
            // Slot 5 is empty, so the import asks for a held item; holding slot 0 again brings
            // back the forge item for importHammer.
            String shown = server.run("hold Steve 5", "as Steve workstation items import tools hammer", "hold Steve 0");
            assertTrue(shown.contains("[to Steve] [Workstations] Hold the item in your main hand."), shown);
            shown = importHammer(server);
            assertTrue(shown.contains("[to Steve] [Workstations] Category tools created.") && shown.contains(HAMMER),
                    shown);
            assertTrue(Files.readString(categoryFile(dir, "tools")).contains("- id: hammer"));
            // The ingot lands in hotbar slot 1, which is slot 55 (27 + 27 + 1) while the smithy is
            // open; the output slot 12 then shows the hammer, which still looks like the renamed
            // blaze rod.
            shown = server.run("give Steve iron_ingot", "workstation open smithy Steve", "click Steve 55 shift_left",
                    "show Steve", "close Steve", "as Steve workstation items update tools hammer",
                    "as Steve workstation items category", "as Steve workstation items delete tools hammer");
            assertTrue(shown.contains("  12: BLAZE_ROD x 1 \"Forge\""), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] imported:tools:hammer updated."), shown);
            // The hammer is still a smithy output, so the item commands report its use by one
            // workstation, and the deletion still goes ahead.
            assertTrue(shown.contains("imported:tools:hammer is used by workstations: 1"), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] - tools (1 items)"), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] imported:tools:hammer deleted."), shown);
        }
    }

    @Test
    void j06IdentifiesTheHeldItem(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            importHammer(server);
            // Identify runs with the imported hammer held, then with a vanilla diamond in slot 1,
            // then with the empty slot 5.
            String shown = server.run("as Steve workstation identify", "give Steve diamond", "hold Steve 1",
                    "as Steve workstation identify", "hold Steve 5", "as Steve workstation identify");
            assertTrue(shown.contains("[to Steve] [Workstations] Provider: imported, id: tools:hammer"), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] Provider: vanilla, id: minecraft:diamond"), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] The held item is not a known item."), shown);
        }
    }

    @Test
    void j07ReloadsAndClosesMenusOrKeepsTheOldConfiguration(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            // Reload closes open menus: after a tick, Steve is back in his crafting view.
            String shown = server.run("workstation open forge Steve", "workstation reload", "tick", "show Steve");
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Configuration reloaded."), shown);
            assertTrue(shown.contains("view of Steve: \"Crafting\""), shown);
            Path config = dir.resolve("plugins/CustomWorkstations/config.yml");
            // An unsupported config-version makes the next reload fail, and both the console and
            // the player are told.
            Files.writeString(config, Files.readString(config).replace("config-version: 2", "config-version: 9"));
            shown = server.run("workstation reload", "as Steve workstation reload", "tick");
            assertTrue(shown.contains("config.yml -> config-version: expected 2 but found '9'"), shown);
            assertTrue(shown.contains("[to CONSOLE] [Workstations] Reload failed"), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] Reload failed"), shown);
        }
    }

    @Test
    void j27CompletesSubcommandsMachinesPlayersCategoriesAndItems(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            importHammer(server);
            // Completions are requested as Alex, who is not an operator, and as the console; only
            // the completions lines are compared, in order.
            String shown = server.run("join Alex", "complete Alex workstation ", "complete Alex workstation give ",
                    "complete console workstation op", "complete console workstation open f",
                    "complete console workstation give S", "complete console workstation items update tools ");
            // Alex gets only help and open, and nothing after give, while the console completes
            // the prefixes op to open, f to forge, S to Steve and the items within tools.
            assertEquals("""
                    completions: help, open
                    completions: (none)
                    completions: open
                    completions: forge
                    completions: Steve
                    completions: hammer
                    """, shown.lines().filter(line -> line.startsWith("completions:"))
                    .map(line -> line + "\n").reduce("", String::concat));
        }
    }

    @Test
    void namesAreCheckedAndItemNamesMayHoldSlashesAndDots(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            // The slash in category 'a/b' and the capital in 'Hammer' are refused, while
            // 'blades/long.sword' is saved once and then refused as existing.
            String shown = server.run("workstation give Steve forge", "as Steve workstation items category create a/b",
                    "as Steve workstation items category create tools", "as Steve workstation items import tools Hammer",
                    "as Steve workstation items import tools blades/long.sword",
                    "as Steve workstation items import tools blades/long.sword");
            // Counts matches by splitting: n matches give n + 1 parts.
            assertEquals(2, shown.split("Names may only use lowercase letters", -1).length - 1, shown);
            assertTrue(shown.contains("Saved as imported:tools:blades/long.sword."), shown);
            assertTrue(shown.contains("imported:tools:blades/long.sword already exists"), shown);
            // A plain diamond is refused.
            shown = server.run("give Steve diamond", "hold Steve 1", "as Steve workstation items import tools gem");
            assertTrue(shown.contains("Could not save the item: a plain vanilla item needs no import"), shown);
        }
    }

    @Test
    void categoryDeletionNeedsAConfirmationThatExpires(@TempDir Path dir) throws IOException {
        try (TestServer server = start(dir)) {
            importHammer(server);
            // tick 600 lets the pending deletion lapse before confirm, so the category survives.
            String shown = server.run("as Steve workstation items category delete tools", "tick 600",
                    "as Steve workstation items category confirm", "as Steve workstation items category");
            assertTrue(shown.contains("Delete category tools and its 1 item(s)? [Delete] [Cancel] "
                    + "{click: /workstation items category confirm} {click: /workstation items category cancel}"),
                    shown);
            assertTrue(shown.contains("The deletion request has expired.") && shown.contains("- tools (1 items)"),
                    shown);
            // The console has no request of its own, so its confirm reports expiry; Steve's cancel
            // drops his request, and a fresh request confirmed in time deletes the category and
            // its file.
            shown = server.run("as Steve workstation items category delete tools",
                    "workstation items category confirm", "as Steve workstation items category cancel",
                    "as Steve workstation items category delete tools", "as Steve workstation items category confirm");
            assertTrue(shown.contains("[to CONSOLE] [Workstations] The deletion request has expired."), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] Deletion cancelled."), shown);
            assertTrue(shown.contains("[to Steve] [Workstations] Category tools deleted."), shown);
            assertTrue(shown.contains("is used by workstations: 1"), shown);
            assertFalse(Files.exists(categoryFile(dir, "tools")));
        }
    }

    @Test
    void aLegacyItemsFolderIsMigratedAndACorruptCategoryIsSkipped(@TempDir Path dir) throws IOException {
        // A legacy items folder is written before start: one empty category and one whose item
        // data is not a valid item.
        TestServer.write(dir, PLUGIN, "items/tools.yml", "items: []\n");
        TestServer.write(dir, PLUGIN, "items/broken.yml", "items:\n- {id: hammer, data: '#not base64#'}\n");
        try (TestServer server = start(dir)) {
            assertTrue(server.output().contains("Migrated imported items to imported-items/categories/."));
            assertTrue(server.output().contains("[CustomWorkstations] WARNING: imported-items/categories/broken.yml"
                    + " -> items[0].data: is not a valid item"), server.output());
            // The old items folder is gone after migration.
            assertFalse(Files.exists(dir.resolve("plugins/CustomWorkstations/items")));
            // The skipped category is not listed, yet a new category with its name is still
            // refused as existing.
            String shown = server.run("as Steve workstation items category",
                    "as Steve workstation items category create broken");
            assertTrue(shown.contains("- tools (0 items)") && !shown.contains("- broken"), shown);
            assertTrue(shown.contains("Category broken already exists."), shown);
        }
    }
}
