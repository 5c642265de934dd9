/*
 * Copies the bundled examples, default machines and recipes, main config and language files from
 * the classpath into a temporary folder, then feeds them to the plug-in's own loaders. The machine
 * and recipe test loads the same files once for each pack provider in ProviderId. It checks the
 * exact machine ids and the recipe counts. The config test loads each language with a supplier
 * that returns null. It requires every language to define the same message keys as the first one.
 */
package dev.rentavan.customworkstations.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rentavan.customworkstations.config.LanguageConfigLoader;
import dev.rentavan.customworkstations.config.MachineConfigLoader;
import dev.rentavan.customworkstations.config.MachineLoadResult;
import dev.rentavan.customworkstations.config.MainConfigLoader;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.RecipeConfigLoader;
import dev.rentavan.customworkstations.config.RecipeLoadResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled examples, default content, config and languages pass the plug-in's own loaders. */
class BundledContentTest {

    @Test
    void examplesAndDefaultContentLoadForEveryPackProvider(@TempDir Path dir) throws IOException {
        copy("examples/machine.yml", dir.resolve("machines/machine.yml"));
        copy("examples/modelengine-machine.yml", dir.resolve("machines/modelengine-machine.yml"));
        copy("default-content/machines/workbench.yml", dir.resolve("machines/workbench.yml"));
        copy("examples/recipes.yml", dir.resolve("recipes/recipes.yml"));
        copy("default-content/recipes/workbench.yml", dir.resolve("recipes/workbench.yml"));
        // Only pack providers are checked. The same files must load cleanly under each of them, so
        // an entry valid for one provider but not another fails here.
        for (ProviderId provider : ProviderId.values()) {
            if (!provider.isPackProvider()) {
                continue;
            }
            MachineLoadResult machines =
                    new MachineConfigLoader(dir.resolve("machines"), provider, Material::isItem).load();
            assertTrue(machines.complete() && machines.problems().isEmpty(), machines.problems().toString());
            // The three copied machine files must give exactly these ids. A renamed, missing or
            // extra id changes the set and fails.
            assertEquals(Set.of("example_press", "example_model_station", "workbench"), machines.machines().keySet());
            RecipeLoadResult recipes =
                    new RecipeConfigLoader(dir.resolve("recipes"), machines.declaredMachineIds(), provider).load();
            assertTrue(recipes.complete() && recipes.problems().isEmpty(), recipes.problems().toString());
            assertEquals(2, recipes.recipesByMachine().get("example_press").size());
            assertEquals(2, recipes.recipesByMachine().get("workbench").size());
        }
    }

    @Test
    void configAndEveryLanguageLoadWithoutBundledDefaults(@TempDir Path dir) throws IOException {
        copy("config.yml", dir.resolve("config.yml"));
        // The supplier returns null, so the config must load from the bundled file alone. This is
        // what the test name means by without bundled defaults.
        var config = new MainConfigLoader(dir.resolve("config.yml"), () -> null).load();
        assertTrue(config.config().isPresent(), config.problems() + " " + config.failure());
        Set<String> english = null;
        for (String language : new String[] {"en_US", "fr_FR", "es_ES"}) {
            Path file = dir.resolve(language + ".yml");
            copy("lang/" + language + ".yml", file);
            var result = new LanguageConfigLoader(file, () -> null).load();
            assertTrue(result.config().isPresent(), language + ": " + result.problems() + " " + result.failure());
            Set<String> keys = result.config().get().messageValues().keySet();
            // en_US comes first and sets the reference key set. Any later language with a missing
            // or extra key fails, and the failure names that language.
            english = english == null ? keys : english;
            assertEquals(english, keys, language);
        }
    }

    private static void copy(String resource, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // A resource that is not on the classpath gives a null stream, and Files.copy then throws.
        // Without REPLACE_EXISTING, copying onto an existing file throws as well.
        try (InputStream input = BundledContentTest.class.getClassLoader().getResourceAsStream(resource)) {
            Files.copy(input, target);
        }
    }
}
