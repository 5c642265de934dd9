/*
 * Provides validation helpers shared by the parsers of one machine file. Each method reads or
 * checks one value and, on failure, appends a problem tagged with the file and a dotted key path
 * to the shared list, then returns null instead of throwing. Callers treat null as invalid and
 * carry on, so every problem in a file is collected.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Shared low-level value validation for machine configuration files.
 */
final class MachineConfigValues {

    /**
     * Allows lower-case letters, digits, underscore and hyphen, starting with a letter or digit:
     * "forge_1" matches, while "Forge" and "_forge" do not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]*");

    private final Path file;
    private final List<ConfigurationProblem> problems;

    MachineConfigValues(Path file, List<ConfigurationProblem> problems) {
        this.file = file;
        this.problems = problems;
    }

    String requiredString(ConfigurationSection section, String key, String path) {
        if (!section.isString(key)) {
            problem(path, "must be a non-empty string");
            return null;
        }
        // Surrounding whitespace is trimmed, so "  " fails like an empty string and " anvil "
        // yields "anvil".
        String value = section.getString(key, "").trim();
        if (value.isEmpty()) {
            problem(path, "must be a non-empty string");
            return null;
        }
        return value;
    }

    String requiredId(ConfigurationSection section, String key, String path) {
        String value = requiredString(section, key, path);
        if (value != null && !ID_PATTERN.matcher(value).matches()) {
            problem(path, "must match " + ID_PATTERN.pattern());
            return null;
        }
        return value;
    }

    Integer requiredInteger(ConfigurationSection section, String key, String path) {
        // Presence is checked here because integer would report a missing value only as a
        // non-number.
        if (!section.contains(key)) {
            problem(path, "must be an integer");
            return null;
        }
        return integer(section.get(key), path);
    }

    String optionalText(ConfigurationSection section, String key, String path) {
        if (!section.contains(key)) {
            return null;
        }
        if (!section.isString(key)) {
            problem(path, "must be a string");
            return null;
        }
        // Optional text is not trimmed and may be empty; only its MiniMessage syntax is checked.
        String value = section.getString(key, "");
        validateMiniMessage(value, path);
        return value;
    }

    Integer integer(Object value, String path) {
        if (value instanceof Number number) {
            double decimal = number.doubleValue();
            // Accepts any number with no fractional part that lies in int range: 3 and 3.0 both
            // give 3, while 3.5, NaN and 3e10 are reported.
            if (Double.isFinite(decimal)
                    && decimal == Math.rint(decimal)
                    && decimal >= Integer.MIN_VALUE
                    && decimal <= Integer.MAX_VALUE) {
                return (int) decimal;
            }
        }
        problem(path, "must be an integer");
        return null;
    }

    void validateTitle(String value, String path) {
        try {
            MiniMessageValidator.validateTitle(value);
        } catch (RuntimeException exception) {
            problem(path, "contains invalid MiniMessage: " + exception.getMessage());
        }
    }

    void validateMiniMessage(String value, String path) {
        try {
            MiniMessageValidator.validate(value);
        } catch (RuntimeException exception) {
            problem(path, "contains invalid MiniMessage: " + exception.getMessage());
        }
    }

    void problem(String path, String message) {
        problems.add(new ConfigurationProblem(file, path, message));
    }
}
