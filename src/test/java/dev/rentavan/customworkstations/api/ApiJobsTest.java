package dev.rentavan.customworkstations.api;

import dev.rentavan.customworkstations.TestServer;
import dev.rentavan.customworkstations.api.v1.CraftAmount;
import dev.rentavan.customworkstations.api.v1.CraftResult;
import dev.rentavan.customworkstations.api.v1.IngredientInfo;
import dev.rentavan.customworkstations.api.v1.MachineInfo;
import dev.rentavan.customworkstations.api.v1.OpenResult;
import dev.rentavan.customworkstations.api.v1.OutputInfo;
import dev.rentavan.customworkstations.api.v1.RecipeInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J22-J26: another plug-in loads CustomWorkstationsApi from the ServicesManager and calls it. */
class ApiJobsTest {
    /**
     * A 27-slot, three-row layout whose input slot is 10 and whose first output slot is 12 (row 1,
     * columns 1 and 3); search is switched off for the recipe catalog, which j24SearchRefusals
     * expects as SEARCH_DISABLED.
     */
    private static final String MACHINE = """
            id: press
            display-name: "<gold>Press</gold>"
            size: 27
            trigger:
              type: item
              id: minecraft:blaze_rod
            menus: {workstation: "<machine>", recipe-catalog: "<machine> recipes", recipe-details: "<machine> - <ingredient>",
              search: "Search <machine>"}
            search: {recipe-catalog: false}
            patterns:
              workstation: ["GGGGGGGGG", "GIGOOOOOG", "GGGCGSGGG"]
              recipe-catalog: ["OOOOOOOOO", "OOOOOOOOO", "GGGBGSGGG"]
              recipe-details: ["GGGGGGGGG", "GIGOOOOOG", "GGGBGSGGG"]
            symbols:
              G: {material: minecraft:gray_stained_glass_pane, display-name: " "}
              I: {action: input}
              O: {action: output}
              C: {action: recipe-catalog, material: minecraft:book}
              S: {action: search, material: minecraft:compass}
              B: {action: back, material: minecraft:arrow}
            """;
    /**
     * plates takes 2 iron ingots and has two outputs, index 0 one iron nugget and index 1 three
     * gold nuggets; sticks takes any plank through a tag with no amount given.
     */
    private static final String RECIPES = """
            machine: press
            recipes:
              plates:
                input: "2x minecraft:iron_ingot"
                outputs: ["minecraft:iron_nugget", "3x minecraft:gold_nugget"]
              sticks:
                input: "#minecraft:planks"
                outputs: ["4x minecraft:stick"]
            """;

    @TempDir
    Path dir;
    TestServer server;
    ApiClientPlugin client;
    Player steve;

    @BeforeEach
    void start() throws Exception {
        TestServer.writeConfig(dir);
        TestServer.write(dir, "CustomWorkstations", "machines/press.yml", MACHINE);
        TestServer.write(dir, "CustomWorkstations", "recipes/press.yml", RECIPES);
        server = TestServer.start(dir, "ItemsAdder");
        // The client is only enabled by the console line below, so its onEnable, which loads the
        // API, runs after the server with CustomWorkstations has started.
        client = new ApiClientPlugin();
        server.server().registerBuiltinPlugin(client, "ApiClient", "1.0");
        server.run("plugin enable ApiClient", "join Steve");
        steve = server.server().worlds().playerExact("Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** Runs ticks until the stage is done (a task runs on the next tick; search opens the anvil a tick later). */
    private <T> T await(CompletionStage<T> stage) {
        // Bounded at three ticks so that a stage that never completes still ends the loop; it
        // stops early once the stage is done.
        for (int tick = 0; tick < 3 && !stage.toCompletableFuture().isDone(); tick++) {
            server.server().tick(1);
        }
        // getNow(null) yields null for a stage still pending, so a test's assertEquals against a
        // result enum fails instead of hanging.
        return stage.toCompletableFuture().getNow(null);
    }

    /** Opens the press and puts the iron ingots in its input slot (shift-click from hotbar slot 0). */
    private void openWithIron(int amount) {
        server.run("give Steve iron_ingot " + amount);
        assertEquals(OpenResult.OPENED, await(client.api.openWorkstation(steve, "press")));
        // Slot 54 is hotbar slot 0 in the combined view: 27 chest slots plus 27 main inventory
        // slots come before it.
        server.run("click Steve 54 shift_left");
    }

    @Test
    void j22QueriesDescribeMachinesAndRecipes() {
        var api = client.api;
        // The expected description: outputs keep their list order as indexes 0 and 1, and the
        // craft permission node is built from machine and recipe id.
        var plates = new RecipeInfo("plates", new IngredientInfo("minecraft:iron_ingot", 2, false),
                List.of(new OutputInfo(0, "minecraft:iron_nugget", 1), new OutputInfo(1, "minecraft:gold_nugget", 3)),
                Optional.of("customworkstations.recipe.craft.press.plates"));
        assertEquals(Set.of("press"), api.machineIds());
        // The press is expected to report provider itemsadder, a use permission named after its
        // id, and a count of 2 recipes.
        assertEquals(Optional.of(new MachineInfo("press", "<gold>Press</gold>", "itemsadder",
                Optional.of("customworkstations.machine.use.press"), 2)), api.machine("press"));
        assertEquals(Optional.of(plates), api.recipe("press", "plates"));
        var recipes = api.recipes("press");
        assertEquals(List.of("plates", "sticks"), recipes.stream().map(RecipeInfo::id).toList());
        assertEquals(plates, recipes.get(0));
        // A tag input with no amount is expected as amount 1 with the tag flag set.
        assertEquals(new IngredientInfo("#minecraft:planks", 1, true), recipes.get(1).input());
        assertEquals(List.of(new OutputInfo(0, "minecraft:stick", 4)), recipes.get(1).outputs());
        // Unknown machine or recipe ids give empty results rather than failures.
        assertEquals(Optional.empty(), api.machine("mill"));
        assertEquals(List.of(), api.recipes("mill"));
        assertEquals(Optional.empty(), api.recipe("press", "nails"));
    }

    @Test
    void j23OpensTheThreeMenusAndFiresOpenEvents() {
        var api = client.api;
        assertEquals(OpenResult.OPENED, await(api.openWorkstation(steve, "press")));
        // The title template "<machine>" renders as plain Press, and size 27 gives a 27-slot
        // chest.
        assertTrue(server.run("show Steve").contains("view of Steve: \"Press\" (CHEST, 27 slots)"));
        assertEquals(OpenResult.OPENED, await(api.openRecipeCatalog(steve, "press")));
        // The catalog lists recipe inputs from slot 0, so plates' 2 iron ingots come first.
        assertTrue(server.run("show Steve").contains("  0: IRON_INGOT x 2 \"Iron Ingot\""));
        // The ingredient is taken from the recipe's input id, here the tag #minecraft:planks.
        String category = api.recipe("press", "sticks").orElseThrow().input().id();
        assertEquals(OpenResult.OPENED, await(api.openRecipeDetails(steve, "press", category)));
        // Slot 12 is the first output slot of row 1 (9 + 3), holding the 4 sticks that the planks
        // recipe gives.
        assertTrue(server.run("show Steve").contains("  12: STICK x 4"));
        // Only the recipe details menu carries an ingredient; the other two log '-'.
        assertEquals(List.of("open Steve press WORKSTATION -", "open Steve press RECIPE_CATALOG -",
                "open Steve press RECIPE_DETAILS #minecraft:planks"), client.events);
    }

    @Test
    void j23OpenRefusals() {
        var api = client.api;
        assertEquals(OpenResult.UNKNOWN_MACHINE, await(api.openWorkstation(steve, "mill")));
        assertEquals(OpenResult.UNKNOWN_INGREDIENT, await(api.openRecipeDetails(steve, "press", "minecraft:diamond")));
        // With the machine's use permission revoked, the catalog is refused too, and Steve stays
        // in the 5-slot crafting view.
        server.run("perm Steve customworkstations.machine.use.press false");
        assertEquals(OpenResult.NO_PERMISSION, await(api.openRecipeCatalog(steve, "press")));
        assertTrue(server.run("show Steve").contains("(CRAFTING, 5 slots)"));
        // With its provider plug-in disabled, the press is reported unavailable.
        server.run("plugin disable ItemsAdder");
        assertEquals(OpenResult.UNAVAILABLE, await(api.openWorkstation(steve, "press")));
        // The Player object kept from before the quit now yields PLAYER_OFFLINE.
        server.run("quit Steve");
        assertEquals(OpenResult.PLAYER_OFFLINE, await(api.openWorkstation(steve, "press")));
    }

    @Test
    void j24OpensSearchOnTheOpenSession() {
        // Unlike j24SearchRefusals, the workstation here already holds ingots in its input when
        // search is requested.
        openWithIron(2);
        assertEquals(OpenResult.OPENED, await(client.api.openSearch(steve)));
        // Search opens as a 3-slot anvil titled by the machine's search template.
        assertTrue(server.run("show Steve").contains("view of Steve: \"Search Press\" (ANVIL, 3 slots)"));
        assertEquals("open Steve press SEARCH -", client.events.getLast());
    }

    @Test
    void j24SearchRefusals() {
        var api = client.api;
        // Before any menu is open there is no session to search in.
        assertEquals(OpenResult.NO_ACTIVE_SESSION, await(api.openSearch(steve)));
        await(api.openWorkstation(steve, "press"));
        // The workstation, opened with an empty input, refuses search as unavailable.
        assertEquals(OpenResult.SEARCH_UNAVAILABLE, await(api.openSearch(steve)));
        await(api.openRecipeCatalog(steve, "press"));
        // The machine file switches search off in the catalog, and the refusal leaves the catalog
        // open.
        assertEquals(OpenResult.SEARCH_DISABLED, await(api.openSearch(steve)));
        assertTrue(server.run("show Steve").contains("\"Press recipes\" (CHEST"));
    }

    @Test
    void j25CraftsOneAndMaximum() {
        // Seven ingots: ONE crafts once, consuming 2 and leaving 5 with the nugget on the cursor;
        // MAXIMUM then crafts 5 / 2 = 2 times, leaving 1 ingot and 2 x 3 = 6 gold nuggets in
        // hotbar slot 0.
        openWithIron(7);
        assertEquals(CraftResult.CRAFTED, await(client.api.craft(steve, "press", "plates", 0, CraftAmount.ONE)));
        String shown = server.run("show Steve");
        assertTrue(shown.contains("  10: IRON_INGOT x 5") && shown.contains("cursor: IRON_NUGGET x 1"), shown);
        assertEquals(CraftResult.CRAFTED, await(client.api.craft(steve, "press", "plates", 1, CraftAmount.MAXIMUM)));
        shown = server.run("show Steve");
        assertTrue(shown.contains("  10: IRON_INGOT x 1") && shown.contains("(slot 0): GOLD_NUGGET x 6"), shown);
        // subList(1, 3) skips the open event logged by openWithIron.
        assertEquals(List.of("craft Steve press plates minecraft:iron_nugget ONE",
                "craft Steve press plates minecraft:gold_nugget MAXIMUM"), client.events.subList(1, 3));
    }

    @Test
    void j25CraftRefusals() {
        var api = client.api;
        // Crafting needs an open session first.
        assertEquals(CraftResult.NO_ACTIVE_SESSION, await(api.craft(steve, "press", "plates", 0, CraftAmount.ONE)));
        openWithIron(2);
        // With the press open, another machine id, an unknown recipe and output index 2 of a
        // two-output recipe are each refused.
        assertEquals(CraftResult.WRONG_MACHINE, await(api.craft(steve, "mill", "plates", 0, CraftAmount.ONE)));
        assertEquals(CraftResult.UNKNOWN_RECIPE, await(api.craft(steve, "press", "nails", 0, CraftAmount.ONE)));
        assertEquals(CraftResult.UNKNOWN_OUTPUT, await(api.craft(steve, "press", "plates", 2, CraftAmount.MAXIMUM)));
        // None of the refusals consumed input: both ingots are still in slot 10.
        assertTrue(server.run("show Steve").contains("  10: IRON_INGOT x 2"));
        server.run("quit Steve");
        assertEquals(CraftResult.PLAYER_OFFLINE, await(api.craft(steve, "press", "plates", 0, CraftAmount.ONE)));
    }

    @Test
    void j26ListenerCancelsOpenAndCraft() {
        openWithIron(2);
        // From here on, every event the client receives is cancelled.
        client.cancel = true;
        assertEquals(CraftResult.CANCELLED, await(client.api.craft(steve, "press", "plates", 0, CraftAmount.ONE)));
        assertEquals(OpenResult.CANCELLED, await(client.api.openSearch(steve)));
        assertEquals(OpenResult.CANCELLED, await(client.api.openRecipeCatalog(steve, "press")));
        String shown = server.run("show Steve");
        // The cancelled actions changed nothing: the press stays open, both ingots stay in the
        // input, and the cursor is empty.
        assertTrue(shown.contains("\"Press\" (CHEST") && shown.contains("  10: IRON_INGOT x 2")
                && shown.contains("cursor: empty"), shown);
        // Cancelled actions still fire their events, so each one is logged after the initial open.
        assertEquals(List.of("craft Steve press plates minecraft:iron_nugget ONE",
                "open Steve press SEARCH -", "open Steve press RECIPE_CATALOG -"),
                client.events.subList(1, 4));
    }
}
