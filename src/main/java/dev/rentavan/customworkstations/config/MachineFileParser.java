/*
 * Turns one loaded YAML machine file into a MachineDefinition and its Layout. parse reads every
 * section in turn through MachineConfigValues and the trigger, sound and layout parsers, all of
 * which append to the same problem list. It returns a machine only if no problem was added during
 * the call and every required part was produced. Unknown keys at the root and in the menus,
 * search, search-control and breaking sections are reported rather than ignored. The layout parser
 * is built only when both id and size are valid, and it also parses the optional display icon.
 */
package dev.rentavan.customworkstations.config;

import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.config.layout.Layout;
import dev.rentavan.customworkstations.permission.PermissionNodes;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Parses all sections of one machine file into immutable configuration.
 */
final class MachineFileParser {

    /**
     * Lists the allowed top-level keys; any other key is reported by rejectUnknownRootKeys and
     * fails the file.
     */
    private static final Set<String> ROOT_KEYS = Set.of(
            "enabled",
            "id",
            "display-name",
            "size",
            "trigger",
            "display-icon",
            "breaking",
            "patterns",
            "symbols",
            "menus",
            "search",
            "sounds");
    private static final Set<String> MENU_KEYS = Set.of(
            "workstation",
            "recipe-catalog",
            "recipe-details",
            "search");
    private static final Set<String> SEARCH_KEYS = Set.of(
            "workstation",
            "recipe-catalog",
            "recipe-details",
            "input",
            "submit");
    /**
     * A search control section may hold only its item id.
     */
    private static final Set<String> SEARCH_CONTROL_KEYS = Set.of("id");
    private static final Set<String> BREAKING_KEYS = Set.of("hits", "animation");

    private final Path file;
    private final YamlConfiguration yaml;
    private final List<ConfigurationProblem> problems;
    private final MachineConfigValues values;
    private final ProviderId defaultProvider;
    private final Predicate<Material> itemMaterial;

    MachineFileParser(
            Path file,
            YamlConfiguration yaml,
            List<ConfigurationProblem> problems,
            ProviderId defaultProvider,
            Predicate<Material> itemMaterial) {
        this.file = file;
        this.yaml = yaml;
        this.problems = problems;
        this.values = new MachineConfigValues(file, problems);
        this.defaultProvider = defaultProvider;
        this.itemMaterial = itemMaterial;
    }

    Optional<ParsedMachine> parse() {
        // Every section is parsed so all problems of the file are reported together.
        int problemStart = problems.size();
        // Unknown root keys are reported first but do not stop the known sections from being
        // parsed.
        rejectUnknownRootKeys();

        String id = values.requiredId(yaml, "id", "id");
        String displayName = values.requiredString(yaml, "display-name", "display-name");
        if (displayName != null) {
            values.validateMiniMessage(displayName, "display-name");
        }
        // Size must be whole chest rows of 9 slots.
        Integer size = values.requiredInteger(yaml, "size", "size");
        // Accepted sizes are 9, 18, 27, 36, 45 and 54; 30 fails because 30 % 9 is 3, and 63 fails
        // as too large.
        if (size != null && (size < 9 || size > 54 || size % 9 != 0)) {
            values.problem("size", "must be a multiple of 9 between 9 and 54");
            // Clearing size keeps the layout parser from being built with an invalid slot count.
            size = null;
        }
        MachineTrigger trigger = new MachineTriggerParser(file, problems).parse(yaml, defaultProvider);
        MenuTitles titles = readTitles();
        SearchSettings search = readSearch();
        MachineSounds sounds = new MachineSoundsParser(file, problems).parse(yaml);
        // Without a valid id or size there is no layout parser, so layout stays null, the file is
        // rejected and display-icon is not parsed either.
        MachineLayoutParser layoutParser = id == null || size == null
                ? null
                : new MachineLayoutParser(file, yaml, problems, itemMaterial, defaultProvider, id, size);
        // Placement is read before the layout and uses the same parser for its icon, so the
        // problems appear in the list in this order.
        MachinePlacement placement = readPlacement(trigger, layoutParser);
        Layout layout = layoutParser == null ? null : layoutParser.parse();

        // Comparing against the list size taken at the start rejects the machine when any check
        // added a problem, even one whose method still returned a usable value, such as
        // out-of-range breaking hits.
        if (problems.size() != problemStart
                || id == null
                || displayName == null
                || trigger == null
                || titles == null
                || search == null
                || sounds == null
                || layout == null) {
            return Optional.empty();
        }
        // The layout id equals the machine id, the permission node is derived from the id, and
        // recipes start empty.
        MachineDefinition machine = new MachineDefinition(
                id,
                displayName,
                defaultProvider,
                trigger,
                placement,
                titles,
                search,
                sounds,
                id,
                PermissionNodes.machineUse(id),
                List.of(),
                file);
        return Optional.of(new ParsedMachine(machine, layout));
    }

    private MachinePlacement readPlacement(MachineTrigger trigger, MachineLayoutParser layoutParser) {
        boolean hasIcon = yaml.contains("display-icon");
        boolean hasBreaking = yaml.contains("breaking");
        // Without display-icon there is no placement, and a breaking section on its own is an
        // error.
        if (!hasIcon) {
            if (hasBreaking) {
                values.problem("breaking", "requires display-icon");
            }
            return null;
        }
        // display-icon needs an entity trigger from ModelEngine or BetterModel; the problem is
        // recorded but parsing continues, so icon errors are reported as well.
        if (trigger == null
                || trigger.type() != TriggerType.ENTITY
                || (trigger.provider() != TriggerProviderId.MODELENGINE
                && trigger.provider() != TriggerProviderId.BETTERMODEL)) {
            values.problem("display-icon", "is only supported by ModelEngine or BetterModel entity triggers");
        }
        ConfigurationSection iconSection = yaml.getConfigurationSection("display-icon");
        if (iconSection == null) {
            values.problem("display-icon", "must be a YAML section");
            return null;
        }
        Icon icon = layoutParser == null ? null : layoutParser.parseStandaloneIcon(iconSection, "display-icon");
        BreakingSettings breaking = readBreaking();
        // breaking.hits and breaking.animation take effect only together with a parsed icon, and
        // an unparseable icon yields no placement.
        return icon == null ? null : new MachinePlacement(icon, breaking.hits(), breaking.animation());
    }

    private BreakingSettings readBreaking() {
        if (!yaml.contains("breaking")) {
            return BreakingSettings.defaults();
        }
        ConfigurationSection breaking = yaml.getConfigurationSection("breaking");
        if (breaking == null) {
            values.problem("breaking", "must be a YAML section");
            return BreakingSettings.defaults();
        }
        for (String key : breaking.getKeys(false)) {
            if (!BREAKING_KEYS.contains(key)) {
                values.problem("breaking." + key, "unknown breaking setting");
            }
        }
        // Non-integer or out-of-range hits keep DEFAULT_BREAK_HITS, though the recorded problem
        // still rejects the file.
        int hits = MachinePlacement.DEFAULT_BREAK_HITS;
        if (breaking.contains("hits")) {
            Integer configuredHits = values.integer(breaking.get("hits"), "breaking.hits");
            if (configuredHits != null) {
                if (configuredHits < 1 || configuredHits > 100) {
                    values.problem("breaking.hits", "must be between 1 and 100");
                } else {
                    hits = configuredHits;
                }
            }
        }
        // An animation that is present must be a non-empty string; an absent one stays null.
        String animation = null;
        if (breaking.contains("animation")) {
            animation = values.requiredString(breaking, "animation", "breaking.animation");
        }
        return new BreakingSettings(hits, animation);
    }

    private SearchSettings readSearch() {
        // A missing search section enables search everywhere with the default input item.
        if (!yaml.contains("search")) {
            return SearchSettings.enabled();
        }
        ConfigurationSection search = yaml.getConfigurationSection("search");
        if (search == null) {
            values.problem("search", "must be a YAML section");
            return null;
        }
        for (String key : search.getKeys(false)) {
            if (!SEARCH_KEYS.contains(key)) {
                values.problem("search." + key, "unknown search setting");
            }
        }
        Boolean workstation = readSearchToggle(search, "workstation");
        Boolean recipeCatalog = readSearchToggle(search, "recipe-catalog");
        Boolean recipeDetails = readSearchToggle(search, "recipe-details");
        ItemReference inputItem = readSearchControl(search, "input", SearchSettings.defaultInputItem());
        // Any null part makes the whole search setting null, which parse treats as a failure.
        return workstation == null
                || recipeCatalog == null
                || recipeDetails == null
                || inputItem == null
                ? null
                : new SearchSettings(workstation, recipeCatalog, recipeDetails, inputItem);
    }

    /**
     * A missing control falls back to the given default; otherwise its id is parsed as an
     * ItemReference and checked against the default provider, and any IllegalArgumentException
     * message becomes a problem at the control's ".id" path.
     */
    private ItemReference readSearchControl(ConfigurationSection search, String key, ItemReference fallback) {
        if (!search.contains(key)) {
            return fallback;
        }
        String path = "search." + key;
        ConfigurationSection control = search.getConfigurationSection(key);
        if (control == null) {
            values.problem(path, "must be a YAML section");
            return null;
        }
        for (String setting : control.getKeys(false)) {
            if (!SEARCH_CONTROL_KEYS.contains(setting)) {
                values.problem(path + "." + setting, "unknown search control setting");
            }
        }
        String configured = values.requiredString(control, "id", path + ".id");
        if (configured == null) {
            return null;
        }
        try {
            ItemReference reference = ItemReference.parse(configured);
            reference.validateFor(defaultProvider);
            return reference;
        } catch (IllegalArgumentException exception) {
            values.problem(path + ".id", exception.getMessage());
            return null;
        }
    }

    /**
     * Returns the Boolean wrapper so that null can mean invalid; a missing toggle means enabled.
     */
    private Boolean readSearchToggle(ConfigurationSection search, String key) {
        if (!search.contains(key)) {
            return true;
        }
        if (!search.isBoolean(key)) {
            values.problem("search." + key, "must be true or false");
            return null;
        }
        return search.getBoolean(key);
    }

    private void rejectUnknownRootKeys() {
        for (String key : yaml.getKeys(false)) {
            if (!ROOT_KEYS.contains(key)) {
                values.problem(key, "unknown machine setting");
            }
        }
    }

    private MenuTitles readTitles() {
        // Unlike search and breaking, menus is required, and all four titles inside it must be
        // non-empty strings.
        ConfigurationSection menus = yaml.getConfigurationSection("menus");
        if (menus == null) {
            values.problem("menus", "must be a YAML section");
            return null;
        }
        for (String key : menus.getKeys(false)) {
            if (!MENU_KEYS.contains(key)) {
                values.problem("menus." + key, "unknown menu title");
            }
        }
        String workstation = readTitle(menus, "workstation");
        String recipeCatalog = readTitle(menus, "recipe-catalog");
        String recipeDetails = readTitle(menus, "recipe-details");
        String search = readTitle(menus, "search");
        return workstation == null
                || recipeCatalog == null
                || recipeDetails == null
                || search == null
                ? null
                : new MenuTitles(workstation, recipeCatalog, recipeDetails, search);
    }

    private String readTitle(ConfigurationSection menus, String key) {
        String path = "menus." + key;
        String title = values.requiredString(menus, key, path);
        if (title != null) {
            // Titles are checked with validateTitle rather than the validateMiniMessage used for
            // display-name.
            values.validateTitle(title, path);
        }
        return title;
    }

    /**
     * Pairs the definition with its layout, because the loader stores the layout separately in its
     * layouts map.
     */
    record ParsedMachine(MachineDefinition machine, Layout layout) {
    }

    /**
     * Carries hits and animation from readBreaking to readPlacement.
     */
    private record BreakingSettings(int hits, String animation) {
        private static BreakingSettings defaults() {
            return new BreakingSettings(MachinePlacement.DEFAULT_BREAK_HITS, null);
        }
    }
}
