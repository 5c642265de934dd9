/*
 * Checks the three config loaders against YAML written into a per-test temporary folder: machine
 * definitions, recipe files checked against the machines that loaded, and the main config merged
 * with a bundled default. Each test writes the text, runs a fresh loader over the folder and
 * inspects the returned result, whose problems list holds each reported mistake as a formatted
 * line. Recipe loading needs a machine result first, because only the keys of its machines map are
 * passed on as known machine ids.
 */
package dev.rentavan.customworkstations.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefinitionLoadingTest {

    /**
     * Valid machine shared by the tests; each pattern row holds nine symbols, one per slot, and
     * every symbol the rows use is declared under symbols.
     */
    private static final String MACHINE = """
            id: press
            display-name: "<gold>Press</gold>"
            size: 27
            trigger:
              type: item
              id: minecraft:stick@1001
            menus:
              workstation: "<machine>"
              recipe-catalog: "Recipes"
              recipe-details: "<ingredient> (<page>/<pages>)"
              search: "Search"
            patterns:
              workstation:
                - "#########"
                - "#I#OOO#C#"
                - "#########"
              recipe-catalog:
                - "OOOOOOOOO"
                - "OOOOOOOOO"
                - "####B####"
              recipe-details:
                - "I#OOOOOOO"
                - "##OOOOOOO"
                - "####B####"
            symbols:
              '#':
                material: minecraft:gray_stained_glass_pane
                display-name: " "
              I:
                action: input
              O:
                action: output
              C:
                action: recipe-catalog
                material: minecraft:book
              B:
                action: back
                material: minecraft:arrow
            sounds:
              open:
                sound: minecraft:block.barrel.open
                pitch: 1.5
            """;

    /**
     * One output has a count prefix and one has none, so the test sees both a parsed amount and
     * the default.
     */
    private static final String RECIPES = """
            machine: press
            recipes:
              sticks:
                input: "2x minecraft:oak_planks"
                outputs:
                  - "4x minecraft:stick"
                  - minecraft:paper
            """;

    @TempDir
    Path data;

    @Test
    void loadsValidMachineAndRecipeFiles() throws IOException {
        MachineLoadResult machines = loadMachines(MACHINE);
        assertEquals(List.of(), machines.problems());
        assertEquals(10, machines.layouts().get("press").workstation().inputSlot());
        assertEquals(List.of(12, 13, 14), machines.layouts().get("press").workstation().outputSlots());
        assertEquals(1.5f, machines.machines().get("press").sounds().open().pitch());

        RecipeLoadResult recipes = loadRecipes(machines, RECIPES);
        assertEquals(List.of(), recipes.problems());
        RecipeDefinition recipe = recipes.recipesByMachine().get("press").getFirst();
        assertEquals(2, recipe.input().amount());
        // The output written without a count prefix, minecraft:paper, loads with amount 1.
        assertEquals(List.of(4, 1), recipe.outputs().stream().map(OutputDefinition::amount).toList());
    }

    @Test
    void reportsMistakesAsFileArrowPathMessage() throws IOException {
        // Only the second recipe-details row matches the replaced text, so the X in its second
        // cell is reported as [1][1], with row and column counted from zero.
        MachineLoadResult machines = loadMachines(MACHINE.replace("\"##OOOOOOO\"", "\"#XOOOOOOO\""));
        assertEquals(List.of("press.yml -> patterns.recipe-details[1][1]: uses undeclared symbol 'X'"),
                machines.problems().stream().map(ConfigurationProblem::format).toList());
        // The machine that had the problem is not registered at all.
        assertTrue(machines.machines().isEmpty());

        // Machines are reloaded from the valid text, which overwrites press.yml, so the only
        // problem left comes from the recipes; the unclosed flow sequence makes the whole file
        // unreadable YAML.
        RecipeLoadResult recipes = loadRecipes(loadMachines(MACHINE), RECIPES.replace("outputs:", "outputs: ["));
        assertEquals(1, recipes.problems().size());
        // A parse failure has no key path, so the location after the arrow is the whole-file
        // marker.
        assertTrue(recipes.problems().getFirst().format().startsWith("press.yml -> < file>: Could not load YAML: "));
    }

    @Test
    void addsMissingBundledSettingsWithTheirComments() throws IOException {
        // The server's file keeps a header comment and its own values, and lacks debug,
        // menu.tag-preview and pack-provider.
        Path config = Files.writeString(data.resolve("config.yml"), """
                # My server
                config-version: 2
                menu:
                  open-cooldown-millis: 250
                  max-use-distance: 6.5
                language: de_DE
                """);
        String bundled = """
                config-version: 2
                debug: false
                menu:
                  open-cooldown-millis: 500
                  max-use-distance: 8.0
                  # Ticks between two tag preview frames.
                  tag-preview:
                    interval-ticks: 20
                pack-provider: auto # or itemsadder, nexo, oraxen, craftengine
                language: en_US
                """;

        // The supplier returns a new stream on each call rather than sharing one.
        MainConfigLoadResult result = new MainConfigLoader(config,
                () -> new ByteArrayInputStream(bundled.getBytes(StandardCharsets.UTF_8))).load();

        MainConfig loaded = result.config().orElseThrow();
        // File values win over bundled ones, so 250 is kept instead of 500, while tag-preview,
        // absent from the file, is read from the merged bundled value of 20.
        assertEquals(250L, loaded.openCooldownMillis());
        assertEquals(20, loaded.tagPreviewIntervalTicks());
        assertEquals("de_DE", loaded.language());
        // Missing nested keys are added at the end of their own section with the comment above
        // them, missing top-level keys are appended after the existing ones in bundled order with
        // their inline comments, and the header comment stays.
        assertEquals("""
                # My server
                config-version: 2
                menu:
                  open-cooldown-millis: 250
                  max-use-distance: 6.5
                  # Ticks between two tag preview frames.
                  tag-preview:
                    interval-ticks: 20
                language: de_DE
                debug: false
                pack-provider: auto # or itemsadder, nexo, oraxen, craftengine
                """, Files.readString(config));
    }

    /**
     * Every call writes to the same machines folder, so a second call in one test replaces the
     * earlier press.yml.
     */
    private MachineLoadResult loadMachines(String machine) throws IOException {
        Path machines = Files.createDirectories(data.resolve("machines"));
        Files.writeString(machines.resolve("press.yml"), machine);
        return new MachineConfigLoader(machines).load();
    }

    private RecipeLoadResult loadRecipes(MachineLoadResult machines, String recipes) throws IOException {
        Path directory = Files.createDirectories(data.resolve("recipes"));
        Files.writeString(directory.resolve("press.yml"), recipes);
        // Only ids of machines that loaded are passed as known machines, together with the vanilla
        // provider.
        return new RecipeConfigLoader(directory, machines.machines().keySet(), ProviderId.VANILLA).load();
    }
}
