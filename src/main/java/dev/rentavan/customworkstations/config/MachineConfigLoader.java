/*
 * Reads every ".yml" file in the machines directory into machine definitions and layouts,
 * collecting problems instead of stopping at the first failure. load creates the directory and
 * lists its files in name order. It hands each file to loadFile, which parses it through
 * MachineFileParser and merges the result into shared ordered maps, and then drops machines whose
 * triggers clash. The result is marked incomplete when the directory could not be created or
 * listed, or when a file could not be read, so callers can tell a partial load from a file that
 * was merely invalid.
 */
package dev.rentavan.customworkstations.config;

import dev.rentavan.customworkstations.config.layout.Layout;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads machine files independently, recording problems and preserving valid machines.
 */
public final class MachineConfigLoader {

    private final Path machinesDirectory;
    private final ProviderId defaultProvider;
    /**
     * Passed through to the parser to decide which materials are accepted for items; the short
     * constructor accepts every material.
     */
    private final Predicate<Material> itemMaterial;

    public MachineConfigLoader(
            Path machinesDirectory,
            ProviderId defaultProvider,
            Predicate<Material> itemMaterial) {
        this.machinesDirectory = machinesDirectory;
        this.defaultProvider = defaultProvider;
        this.itemMaterial = itemMaterial;
    }

    public MachineConfigLoader(Path machinesDirectory) {
        this(machinesDirectory, ProviderId.VANILLA, material -> true);
    }

    /**
     * The four collections are filled in place by the helpers below and copied by
     * MachineLoadResult at the end; their insertion order follows the sorted file order, which
     * decides which of two clashing machines is kept.
     */
    public MachineLoadResult load() {
        Map<String, MachineDefinition> machines = new LinkedHashMap<>();
        Map<String, Layout> layouts = new LinkedHashMap<>();
        Set<String> declaredMachineIds = new LinkedHashSet<>();
        List<ConfigurationProblem> problems = new ArrayList<>();

        // Both early returns yield an empty, incomplete result that holds only the directory
        // problem.
        if (!createDirectory(problems)) {
            return new MachineLoadResult(machines, layouts, declaredMachineIds, problems, false);
        }

        List<Path> files = listFiles(problems);
        if (files == null) {
            return new MachineLoadResult(machines, layouts, declaredMachineIds, problems, false);
        }

        boolean complete = true;
        for (Path file : files) {
            // The non-short-circuit &= still loads every file after one fails to read, and a
            // single false makes the whole result incomplete.
            complete &= loadFile(file, machines, layouts, declaredMachineIds, problems);
        }
        // Runs after all files, so the first machine in file-name order keeps a trigger and later
        // clashing ones are removed from machines.
        MachineDuplicateValidator.rejectTriggerDuplicates(machines, problems);
        // Drops the layouts of machines removed by the trigger check, keeping both maps keyed
        // alike.
        layouts.keySet().retainAll(machines.keySet());
        return new MachineLoadResult(machines, layouts, declaredMachineIds, problems, complete);
    }

    private boolean createDirectory(List<ConfigurationProblem> problems) {
        try {
            Files.createDirectories(machinesDirectory);
            return true;
        } catch (IOException | SecurityException exception) {
            problems.add(new ConfigurationProblem(
                    machinesDirectory,
                    "<directory>",
                    "Could not create the machines directory: " + exception.getMessage()));
            return false;
        }
    }

    private List<Path> listFiles(List<ConfigurationProblem> problems) {
        // Files.list is closed by try-with-resources; a read error while streaming surfaces as
        // UncheckedIOException, which is why that exception is caught.
        try (Stream<Path> paths = Files.list(machinesDirectory)) {
            // Sorting by file name makes the load order, and therefore which duplicate wins,
            // independent of the directory listing order; for example "a.yml" is loaded before
            // "b.yml".
            return paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString()
                            .toLowerCase(Locale.ROOT).endsWith(".yml"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException | UncheckedIOException | SecurityException exception) {
            problems.add(new ConfigurationProblem(
                    machinesDirectory,
                    "<directory>",
                    "Could not list machine files: " + exception.getMessage()));
            // Returning null rather than an empty list tells load that listing failed, as opposed
            // to the directory being empty.
            return null;
        }
    }

    private boolean loadFile(
            Path file,
            Map<String, MachineDefinition> machines,
            Map<String, Layout> layouts,
            Set<String> declaredMachineIds,
            List<ConfigurationProblem> problems) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
        } catch (IOException | SecurityException exception) {
            problems.add(new ConfigurationProblem(file, "< file>", "Could not load YAML: " + exception.getMessage()));
            // An unreadable file makes the result incomplete, while malformed YAML below is
            // recorded but still counts as a finished load.
            return false;
        } catch (InvalidConfigurationException exception) {
            problems.add(new ConfigurationProblem(file, "< file>", "Could not load YAML: " + exception.getMessage()));
            return true;
        }

        // A present but non-boolean "enabled" rejects the whole file; a missing key means the file
        // is enabled.
        if (yaml.contains("enabled") && !yaml.isBoolean("enabled")) {
            problems.add(new ConfigurationProblem(file, "enabled", "must be true or false"));
            return true;
        }
        if (!yaml.getBoolean("enabled", true)) {
            return true;
        }

        // Declared ids are collected before parsing, so a file with a string id counts as declared
        // even if its definition later fails; files that are disabled or have an invalid "enabled"
        // add no id.
        if (yaml.isString("id")) {
            String declaredId = yaml.getString("id", "").trim();
            if (!declaredId.isEmpty()) {
                declaredMachineIds.add(declaredId);
            }
        }
        try {
            new MachineFileParser(file, yaml, problems, defaultProvider, itemMaterial).parse().ifPresent(parsed -> {
                MachineDefinition machine = parsed.machine();
                // putIfAbsent keeps the machine from the earlier file; the later one is reported
                // and its layout is not stored.
                MachineDefinition existing = machines.putIfAbsent(machine.id(), machine);
                if (existing != null) {
                    problems.add(new ConfigurationProblem(
                            file,
                            "id",
                            "duplicates machine id '" + machine.id()
                                    + "' from " + existing.source().getFileName()));
                } else {
                    layouts.put(machine.id(), parsed.layout());
                }
            });
        } catch (RuntimeException exception) {
            problems.add(new ConfigurationProblem(
                    file,
                    "< file>",
                    "Could not parse machine definition: " + exceptionMessage(exception)));
        }
        return true;
    }

    private String exceptionMessage(RuntimeException exception) {
        // Falls back to the exception's simple class name, such as "NullPointerException", when
        // the message is null or blank, so the problem text is never empty.
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

}
