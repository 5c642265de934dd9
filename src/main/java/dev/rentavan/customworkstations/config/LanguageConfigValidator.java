/*
 * Checks a loaded language configuration: language-version must be the integer 1, and each
 * required message must be a string that strict MiniMessage can parse. Problems are collected
 * rather than thrown, so one run reports every bad key; an empty list means the file passed.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

final class LanguageConfigValidator {

    /**
     * Strict mode makes the parser throw on malformed markup, such as an unclosed tag, instead of
     * rendering it leniently.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.builder().strict(true).build();
    /**
     * Resolves the placeholder tags that messages may contain, such as <player> or <count>, with
     * sample values, since only whether the text parses matters here.
     */
    private static final TagResolver MESSAGE_PLACEHOLDERS = TagResolver.resolver(
            Placeholder.unparsed("player", "player"),
            Placeholder.unparsed("machine", "machine"),
            Placeholder.unparsed("machines", "0"),
            Placeholder.unparsed("provider", "provider"),
            Placeholder.unparsed("item", "item"),
            Placeholder.unparsed("id", "id"),
            Placeholder.unparsed("category", "category"),
            Placeholder.unparsed("reference", "imported:category:item"),
            Placeholder.unparsed("count", "1"),
            Placeholder.unparsed("amount", "1"),
            Placeholder.unparsed("crafts", "1"),
            Placeholder.unparsed("results", "1"),
            Placeholder.unparsed("reason", "reason"));
    /**
     * Only these keys are checked; other entries under messages are not validated. Set.of has no
     * fixed iteration order, so the order of reported problems can change between runs.
     */
    private static final Set<String> REQUIRED_MESSAGES = Set.of(
            "prefix",
            "no-permission",
            "player-only",
            "player-not-found",
            "help",
            "help-items",
            "usage-give",
            "usage-open-player",
            "usage-open-console",
            "usage-items",
            "usage-items-category",
            "usage-items-category-create",
            "usage-items-category-delete",
            "usage-items-import",
            "usage-items-update",
            "usage-items-delete",
            "item-library-invalid-name",
            "item-category-created",
            "item-category-exists",
            "item-category-none",
            "item-category-unknown",
            "item-category-delete-warning",
            "item-category-delete-yes",
            "item-category-delete-no",
            "item-category-delete-expired",
            "item-category-delete-cancelled",
            "item-category-deleted",
            "item-import-empty-hand",
            "item-registered",
            "item-import-exists",
            "item-import-unknown",
            "item-updated",
            "item-deleted",
            "item-machine-warning",
            "item-import-failed",
            "unknown-machine",
            "provider-unavailable",
            "pack-provider-unavailable",
            "modelengine-required",
            "bettermodel-required",
            "input-recovery-pending",
            "invalid-input",
            "output-blocked",
            "inventory-full",
            "target-inventory-full",
            "craft-cost",
            "craft-available",
            "craft-click",
            "craft-shift-click",
            "catalog-result",
            "catalog-results",
            "recipe-item-unavailable",
            "recipe-item-unavailable-name",
            "recipe-item-unavailable-lore-item",
            "recipe-item-unavailable-lore-pack",
            "unavailable-control",
            "reload-success",
            "reload-failed",
            "item-unknown",
            "item-identified",
            "machine-not-giveable",
            "machine-give-failed",
            "machine-given",
            "machine-received",
            "machine-open-requested");

    private LanguageConfigValidator() {
    }

    static List<ConfigurationProblem> validate(Path file, FileConfiguration config) {
        List<ConfigurationProblem> problems = new ArrayList<>();
        // Keeps the value that was found for the message, or the word missing when the key is
        // unset.
        Object languageVersion = config.isSet("language-version")
                ? config.get("language-version")
                : "missing";
        // A quoted "1" or 1.0 fails here, because isInt accepts only an integer value.
        if (!config.isInt("language-version") || config.getInt("language-version") != 1) {
            problems.add(new ConfigurationProblem(
                    file,
                    "language-version",
                    "expected 1 but found '" + languageVersion + "'."));
        }

        ConfigurationSection messages = config.getConfigurationSection("messages");
        // Without the section no message can be checked, so validation stops after recording this
        // problem along with any version problem.
        if (messages == null) {
            problems.add(new ConfigurationProblem(file, "messages", "must be a YAML section."));
            return problems;
        }

        for (String key : REQUIRED_MESSAGES) {
            // A missing or non-string key is reported and skipped, since parsing needs text.
            if (!messages.isString(key)) {
                problems.add(new ConfigurationProblem(file, "messages." + key, "must be a string."));
                continue;
            }
            try {
                MINI_MESSAGE.deserialize(messages.getString(key, ""), MESSAGE_PLACEHOLDERS);
            } catch (RuntimeException exception) {
                problems.add(new ConfigurationProblem(
                        file,
                        "messages." + key,
                        "contains invalid MiniMessage: " + exception.getMessage()));
            }
        }
        return problems;
    }
}
