/*
 * Checks the merged main configuration against its schema and returns every problem found rather
 * than stopping at the first one. Each check reads the raw value and tests its Java type before
 * its range, so a quoted number or a wrong type becomes a problem instead of being coerced. An
 * empty list means MainConfig.from can build safely from the same configuration.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

final class MainConfigValidator {
    /**
     * For example "en_US" passes, while "en US" or "fr.FR" fails.
     */
    private static final Pattern LANGUAGE_ID =
            Pattern.compile("[A-Za-z0-9_-]+");

    private MainConfigValidator() {
    }

    static List<ConfigurationProblem> validate(Path file, FileConfiguration config) {
        List<ConfigurationProblem> problems = new ArrayList<>();

        // Bukkit's isSet ignores values that exist only in defaults, so config-version must be
        // present in the file itself; the found value is shown in the message.
        Object configVersion = config.isSet("config-version")
                ? config.get("config-version")
                : "<missing>";
        // A string "2" fails isInt and is reported as found '2'.
        if (!config.isSet("config-version")
                || !config.isInt("config-version")
                || config.getInt("config-version") != 2) {
            problem(file, "config-version",
                    "expected 2 but found '" + configVersion + "'. Restore the bundled "
                            + "configuration or apply the documented migration before "
                            + "loading this version.", problems);
        }

        Object cooldownValue = config.get("menu.open-cooldown-millis");
        // The whole-number test goes through doubleValue, so 1500.0 is accepted and 1500.5 is
        // rejected, and negatives are rejected as well.
        if (!(cooldownValue instanceof Number cooldown)
                || !isWholeNumber(cooldown)
                || cooldown.doubleValue() < 0.0d
                || cooldown.doubleValue() > 9.223372036854775E12d) {
            problem(file, "menu.open-cooldown-millis",
                    "must be a zero or positive integer no greater than 9223372036854.",
                    problems);
        }

        // Zero is rejected, 1024 is accepted, and NaN or infinities fail the finite check.
        if (!(config.get("menu.max-use-distance") instanceof Number distance)
                || !Double.isFinite(distance.doubleValue())
                || distance.doubleValue() <= 0.0d
                || distance.doubleValue() > 1024.0d) {
            problem(file, "menu.max-use-distance",
                    "must be greater than 0 and no greater than 1024.", problems);
        }

        Object previewIntervalValue = config.get("menu.tag-preview.interval-ticks");
        // The minimum is 10, so an interval of 5 is reported. The upper bound keeps the later
        // getInt within int range.
        if (!(previewIntervalValue instanceof Number previewInterval)
                || !isWholeNumber(previewInterval)
                || previewInterval.doubleValue() < 10.0d
                || previewInterval.doubleValue() > Integer.MAX_VALUE) {
            problem(file, "menu.tag-preview.interval-ticks",
                    "must be an integer between 10 and 2147483647.", problems);
        }

        requireBoolean(file, config, "debug", problems);

        Object providerValue = config.get("pack-provider");
        // The same parser as MainConfig.from is used, so anything accepted here cannot make that
        // orElseThrow fail.
        if (!(providerValue instanceof String provider)
                || PackProviderSelection.fromConfig(provider).isEmpty()) {
            problem(file, "pack-provider", "must be auto, itemsadder, nexo, oraxen or craftengine.", problems);
        }

        Object languageValue = config.get("language");
        if (!(languageValue instanceof String language)
                || !LANGUAGE_ID.matcher(language).matches()) {
            problem(file, "language", "must contain only letters, numbers, '_' or '-'.", problems);
        }

        return problems;
    }

    private static void requireBoolean(
        Path file, FileConfiguration config, String path, List<ConfigurationProblem> problems) {
        if (!config.isBoolean(path)) {
            problem(file, path, "must be true or false.", problems);
        }
    }

    /**
     * NaN and infinities are not whole; 3.0 equals rint(3.0), while 3.5 rounds to 4.0 and fails.
     */
    private static boolean isWholeNumber(Number number) {
        double value = number.doubleValue();
        return Double.isFinite(value) && value == Math.rint(value);
    }

    private static void problem(
            Path file, String path, String message, List<ConfigurationProblem> problems) {
        problems.add(new ConfigurationProblem(file, path, message));
    }
}
