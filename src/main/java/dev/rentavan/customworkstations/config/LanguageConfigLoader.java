/*
 * Loads the language YAML file, sets the bundled defaults under it, passes both to
 * YamlDefaultsUpdater.addMissing and validates the result. The file is written back only when that
 * call returned true. Each stage returns early on failure: errors reading the file or the bundled
 * defaults give a failed result, validation errors give an invalid one, and only a file that
 * passes validation yields a LanguageConfig.
 */
package dev.rentavan.customworkstations.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageConfigLoader {

    private final Path languageFile;
    private final Supplier<InputStream> defaults;

    public LanguageConfigLoader(Path languageFile, Supplier<InputStream> defaults) {
        this.languageFile = Objects.requireNonNull(languageFile, "languageFile");
        this.defaults = Objects.requireNonNull(defaults, "defaults");
    }

    public LanguageConfigLoadResult load() {
        YamlConfiguration candidate = new YamlConfiguration();
        candidate.options().parseComments(true);
        try {
            // A missing file is not an error: loading is skipped and the empty candidate carries
            // on to the defaults step. Links are rejected rather than followed.
            if (Files.exists(languageFile, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(languageFile) || !Files.isRegularFile(languageFile, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("language path must be a regular file");
                }
                candidate.load(languageFile.toFile());
            }
        } catch (IOException | InvalidConfigurationException exception) {
            String message = new ConfigurationProblem(
                    languageFile,
                    "< file>",
                    "could not load language: " + exception.getMessage()).format();
            return LanguageConfigLoadResult.failed(message, exception);
        }

        YamlConfiguration bundled = null;
        // The supplier may return null, in which case no defaults are set and addMissing receives
        // null; a returned stream is closed after reading.
        try (InputStream input = defaults.get()) {
            if (input != null) {
                bundled = new YamlConfiguration();
                bundled.options().parseComments(true);
                bundled.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                candidate.setDefaults(bundled);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            return LanguageConfigLoadResult.failed("Could not read the bundled language defaults.", exception);
        }

        boolean updated = YamlDefaultsUpdater.addMissing(candidate, bundled);
        // Validation runs before any write, so a file that fails validation is not rewritten.
        List<ConfigurationProblem> problems = LanguageConfigValidator.validate(languageFile, candidate);
        if (!problems.isEmpty()) {
            return LanguageConfigLoadResult.invalid(problems);
        }
        try {
            if (updated) {
                YamlDefaultsUpdater.write(languageFile, candidate);
            }
        } catch (IOException exception) {
            return LanguageConfigLoadResult.failed(
                    "Could not add missing bundled messages to " + languageFile.getFileName() + ".",
                    exception);
        }
        // The config is built from the candidate with its defaults attached, so default messages
        // fill keys the file lacks.
        return LanguageConfigLoadResult.loaded(LanguageConfig.from(candidate));
    }
}
