/*
 * Loads config.yml in a fixed order. It reads the file, attaches the bundled defaults from the
 * supplier, and validates the merged view. Only when there are no problems does it add missing
 * bundled keys, write the file back and build a MainConfig. Each step can end early: a read or
 * parse error gives a failure result, and schema problems give an invalid result. Because the file
 * is written back only after validation passes, an invalid file on disk is never rewritten.
 */
package dev.rentavan.customworkstations.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads {@code config.yml} and reports all schema problems before runtime activation.
 */
public final class MainConfigLoader {
    private final Path configFile;
    private final Supplier<InputStream> defaults;

    public MainConfigLoader(Path configFile, Supplier<InputStream> defaults) {
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        this.defaults = Objects.requireNonNull(defaults, "defaults");
    }

    public MainConfigLoadResult load() {
        YamlConfiguration candidate = new YamlConfiguration();
        // Comment parsing is turned on so comments survive if the file is written back later.
        candidate.options().parseComments(true);
        YamlConfiguration bundled;
        try {
            candidate.load(configFile.toFile());
            bundled = null;
        } catch (IOException | InvalidConfigurationException exception) {
            String message = new ConfigurationProblem(
                    configFile,
                    "< file>",
                    "could not load configuration: " + exception.getMessage()).format();
            return MainConfigLoadResult.failed(message, exception);
        }

        // try-with-resources closes the bundled stream. A null stream means no defaults are
        // attached, and bundled stays null.
        try (InputStream input = defaults.get()) {
            if (input != null) {
                bundled = new YamlConfiguration();
                bundled.options().parseComments(true);
                bundled.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                // With defaults attached, lookups for keys missing from the file return the
                // bundled values, so validation sees the merged view.
                candidate.setDefaults(bundled);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            return MainConfigLoadResult.failed(
                    "Could not read the bundled config.yml defaults.", exception);
        }

        List<ConfigurationProblem> problems = MainConfigValidator.validate(configFile, candidate);
        if (!problems.isEmpty()) {
            return MainConfigLoadResult.invalid(problems);
        }

        // Runs only after validation passed, so bundled keys are never merged into a file that was
        // rejected.
        boolean updated = YamlDefaultsUpdater.addMissing(candidate, bundled);
        try {
            if (updated) {
                YamlDefaultsUpdater.write(configFile, candidate);
            }
        } catch (IOException exception) {
            return MainConfigLoadResult.failed(
                    "Could not add missing bundled settings to config.yml.", exception);
        }
        // MainConfig.from reads from the candidate, which still has the bundled defaults attached.
        return MainConfigLoadResult.loaded(MainConfig.from(candidate));
    }
}
