/*
 * Loads every recipe YAML file in one directory and builds an index of recipes per machine,
 * keeping a list of problems and a flag for whether every file could be read. Files are read in
 * file-name order. Each enabled file goes through RecipeConfigParser, and its machine id is
 * checked against the known set. Its recipes then go into a shared map keyed by machine id, then
 * by recipe id. Files that cannot be read make the result incomplete. Files with bad content are
 * reported but still count as loaded.
 */
package dev.rentavan.customworkstations.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class RecipeConfigLoader {

    private final Path recipesDirectory;
    private final Set<String> knownMachines;
    private final ProviderId defaultProvider;

    public RecipeConfigLoader(Path recipesDirectory, Set<String> knownMachines, ProviderId defaultProvider) {
        this.recipesDirectory = recipesDirectory;
        // Copied once, so later changes to the caller's set do not change which machine ids are
        // accepted; Set.copyOf also rejects null entries.
        this.knownMachines = Set.copyOf(knownMachines);
        this.defaultProvider = defaultProvider;
    }

    /**
     * Every file adds its recipes and problems to the same map and list. The result is incomplete
     * if the directory cannot be created or listed, or if any file cannot be read.
     */
    public RecipeLoadResult load() {
        Map<String, LinkedHashMap<String, RecipeDefinition>> indexed = new LinkedHashMap<>();
        List<ConfigurationProblem> problems = new ArrayList<>();
        if (!createDirectory(problems)) {
            return RecipeLoadResult.from(indexed, problems, false);
        }
        // Null means listing failed. An empty list only means there are no recipe files, which
        // gives an empty but complete result.
        List<Path> files = listFiles(problems);
        if (files == null) {
            return RecipeLoadResult.from(indexed, problems, false);
        }

        boolean complete = true;
        for (Path file : files) {
            // Uses &= rather than && so the remaining files are still loaded after one fails to
            // read.
            complete &= loadFile(file, indexed, problems);
        }
        return RecipeLoadResult.from(indexed, problems, complete);
    }

    private boolean createDirectory(List<ConfigurationProblem> problems) {
        try {
            Files.createDirectories(recipesDirectory);
            return true;
        } catch (IOException | SecurityException exception) {
            problems.add(new ConfigurationProblem(
                    recipesDirectory,
                    "<directory>",
                    "Could not create the recipes directory: " + exception.getMessage()));
        }
        return false;
    }

    private List<Path> listFiles(List<ConfigurationProblem> problems) {
        try (Stream<Path> paths = Files.list(recipesDirectory)) {
            // Keeps regular files whose name ends in .yml in any letter case. Sorting by the exact
            // file name makes load order, and so which duplicate wins, independent of directory
            // order; the sort is case-sensitive, so 'B.yml' comes before 'a.yml'.
            return paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".yml"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException | UncheckedIOException | SecurityException exception) {
            problems.add(new ConfigurationProblem(
                    recipesDirectory,
                    "<directory>",
                    "Could not list recipe files: " + exception.getMessage()));
        }
        return null;
    }

    private boolean loadFile(
            Path file,
            Map<String, LinkedHashMap<String, RecipeDefinition>> indexed,
            List<ConfigurationProblem> problems) {
        YamlConfiguration yaml = new YamlConfiguration();
        // A read failure returns false and marks the whole load incomplete. Malformed YAML returns
        // true: the file is reported but the load still counts as complete.
        try {
            yaml.load(file.toFile());
        } catch (IOException | SecurityException exception) {
            problems.add(new ConfigurationProblem(file, "< file>", "Could not load YAML: " + exception.getMessage()));
            return false;
        } catch (InvalidConfigurationException exception) {
            problems.add(new ConfigurationProblem(file, "< file>", "Could not load YAML: " + exception.getMessage()));
            return true;
        }

        // A present but non-boolean enabled value skips the file with a problem, while a missing
        // value defaults to enabled.
        if (yaml.contains("enabled") && !yaml.isBoolean("enabled")) {
            problems.add(new ConfigurationProblem(file, "enabled", "must be true or false"));
            return true;
        }
        if (!yaml.getBoolean("enabled", true)) {
            return true;
        }

        try {
            new RecipeConfigParser(file, problems, defaultProvider).parse(yaml).ifPresent(parsed -> {
                // An unknown machine id discards every recipe in the file.
                if (!knownMachines.contains(parsed.machineId())) {
                    problems.add(new ConfigurationProblem(
                            file,
                            "machine",
                            "references unknown machine '" + parsed.machineId() + "'"));
                    return;
                }
                // Created even when every recipe in the file failed, so a known machine can appear
                // in the result with an empty list.
                LinkedHashMap<String, RecipeDefinition> machineRecipes =
                        indexed.computeIfAbsent(parsed.machineId(), ignored -> new LinkedHashMap<>());
                for (RecipeDefinition recipe : parsed.recipes()) {
                    // The first definition wins. If a.yml and b.yml both define recipe 'plate' for
                    // the same machine, a.yml's is kept and the problem is reported against b.yml,
                    // naming a.yml.
                    RecipeDefinition existing = machineRecipes.putIfAbsent(recipe.id(), recipe);
                    if (existing != null) {
                        problems.add(new ConfigurationProblem(
                                file,
                                "recipes." + recipe.id(),
                                "duplicates recipe id '" + recipe.id()
                                        + "' for machine '" + parsed.machineId()
                                        + "' from " + existing.source().getFileName()));
                    }
                }
            });
        } catch (RuntimeException exception) {
            // Any runtime failure while parsing becomes a problem for this file instead of
            // stopping the load of later files.
            problems.add(new ConfigurationProblem(
                    file,
                    "< file>",
                    "Could not parse recipe definition: " + exceptionMessage(exception)));
        }
        return true;
    }

    private String exceptionMessage(RuntimeException exception) {
        String message = exception.getMessage();
        // Falls back to the exception's simple class name when it carries no usable message, so
        // the problem text is never blank.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }
}
