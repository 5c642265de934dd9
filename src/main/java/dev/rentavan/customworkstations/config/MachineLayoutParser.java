/*
 * Turns a machine's menu layout YAML into a Layout: three nine-column character grids
 * (workstation, recipe-catalog, recipe-details) plus a symbols section that gives each character
 * an action, an item icon, or both. parse reads each grid into per-symbol slot lists, turns symbol
 * definitions into named icons, projects each grid into decoration slots and action placements,
 * then checks per-view action counts and any scrollbar column. Errors are appended to the shared
 * problems list instead of thrown, so a single pass reports every mistake, and parse returns null
 * when that pass added any problem. parseStandaloneIcon reuses the same icon reading for single
 * display icons outside the grids.
 */
package dev.rentavan.customworkstations.config;

import dev.rentavan.customworkstations.config.layout.Button;
import dev.rentavan.customworkstations.config.layout.CategoriesView;
import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.config.layout.Layout;
import dev.rentavan.customworkstations.config.layout.RecipesView;
import dev.rentavan.customworkstations.config.layout.Scrollbar;
import dev.rentavan.customworkstations.config.layout.WorkstationView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Bound to one machine's YAML and inventory size; both entry points detect failure by comparing
 * the problems list size before and after their own work.
 */
final class MachineLayoutParser {
    /**
     * The only keys accepted under patterns; each matches a PatternView config id, and
     * readPatterns reports any other key.
     */
    private static final Set<String> PATTERN_KEYS = Set.of(
        "workstation",
        "recipe-catalog",
        "recipe-details"
    );
    /**
     * Every key a symbol section may hold; rejectUnknownKeys reports anything else, while whether
     * a key fits the symbol's action is checked later in readSymbols and readIconSource.
     */
    private static final Set<String> SYMBOL_KEYS = Set.of(
        "action",
        "material",
        "id",
        "model",
        "inactive-id",
        "display-name",
        "lore"
    );
    // Standalone display icons reuse the symbol shape but reject actions and
    // inactive variants, which only make sense for slots in a pattern.
    private static final Set<String> STANDALONE_ICON_KEYS = Set.of(
        "material",
        "id",
        "model",
        "display-name",
        "lore"
    );

    private final Path file;
    private final YamlConfiguration yaml;
    /**
     * Shared with the caller and with values; new entries here are what make parse and
     * parseStandaloneIcon return null.
     */
    private final List<ConfigurationProblem> problems;
    private final MachineConfigValues values;
    /**
     * Last filter in validMaterial, applied after the built-in rejection of air and legacy
     * materials.
     */
    private final Predicate<Material> itemMaterial;
    /**
     * Passed to ItemReference validation and resolution, so the same reference text can resolve
     * differently per configuration.
     */
    private final ProviderId defaultProvider;
    private final String machineId;
    /**
     * Slot count of the menu inventory; the row count of every pattern is size / 9.
     */
    private final int size;

    MachineLayoutParser(
        Path file,
        YamlConfiguration yaml,
        List<ConfigurationProblem> problems,
        Predicate<Material> itemMaterial,
        ProviderId defaultProvider,
        String machineId,
        int size
    ) {
        this.file = file;
        this.yaml = yaml;
        this.problems = problems;
        this.values = new MachineConfigValues(file, problems);
        this.itemMaterial = itemMaterial;
        this.defaultProvider = defaultProvider;
        this.machineId = machineId;
        this.size = size;
    }

    Layout parse() {
        // Problems already in the list belong to other work, so only those added from here on
        // decide the result.
        int problemStart = problems.size();
        Map<PatternView, PatternDefinition> patterns = readPatterns();
        ParsedSymbols symbols = readSymbols(patterns.values());
        // get returns null when the patterns section is missing, and project turns that into an
        // empty projection.
        ProjectedPattern workstation = project(patterns.get(PatternView.WORKSTATION), symbols);
        ProjectedPattern categories = project(patterns.get(PatternView.RECIPE_CATALOG), symbols);
        ProjectedPattern recipes = project(patterns.get(PatternView.RECIPE_DETAILS), symbols);

        // Validation and scrollbar checks run even after earlier problems, so one parse reports
        // every independent mistake.
        validateWorkstation(workstation);
        validateCategories(categories);
        validateRecipes(recipes);
        Scrollbar workstationScrollbar = scrollbar(
            patterns.get(PatternView.WORKSTATION),
            workstation
        );
        Scrollbar categoryScrollbar = scrollbar(
            patterns.get(PatternView.RECIPE_CATALOG),
            categories
        );
        Scrollbar recipeScrollbar = scrollbar(
            patterns.get(PatternView.RECIPE_DETAILS),
            recipes
        );

        // From here on the counts enforced by the validators hold, which is what makes the
        // firstSlot calls below safe.
        if (problems.size() != problemStart) {
            return null;
        }

        // Button ids are fixed per view; putButton leaves out any control the pattern doesn't
        // place with an icon, so these maps can be partial.
        Map<String, Button> workstationButtons = new LinkedHashMap<>();
        putButton(workstationButtons, "previous-page", MachineSymbolAction.PREVIOUS, workstation);
        putButton(workstationButtons, "open-catalog", MachineSymbolAction.RECIPE_CATALOG, workstation);
        putButton(workstationButtons, "search", MachineSymbolAction.SEARCH, workstation);
        putButton(workstationButtons, "next-page", MachineSymbolAction.NEXT, workstation);

        Map<String, Button> categoryButtons = new LinkedHashMap<>();
        putButton(categoryButtons, "previous-page", MachineSymbolAction.PREVIOUS, categories);
        putButton(categoryButtons, "back", MachineSymbolAction.BACK, categories);
        putButton(categoryButtons, "search", MachineSymbolAction.SEARCH, categories);
        putButton(categoryButtons, "next-page", MachineSymbolAction.NEXT, categories);

        Map<String, Button> recipeButtons = new LinkedHashMap<>();
        putButton(recipeButtons, "previous-page", MachineSymbolAction.PREVIOUS, recipes);
        putButton(recipeButtons, "back", MachineSymbolAction.BACK, recipes);
        putButton(recipeButtons, "search", MachineSymbolAction.SEARCH, recipes);
        putButton(recipeButtons, "next-page", MachineSymbolAction.NEXT, recipes);

        // Categories get no input slot because validateCategories forbids the input action there.
        return new Layout(
            machineId,
            size,
            symbols.icons(),
            new WorkstationView(
                workstation.firstSlot(MachineSymbolAction.INPUT),
                workstation.slots(MachineSymbolAction.OUTPUT),
                workstationButtons,
                workstation.decorations(),
                workstationScrollbar
            ),
            new CategoriesView(
                categories.slots(MachineSymbolAction.OUTPUT),
                categoryButtons,
                categories.decorations(),
                categoryScrollbar
            ),
            new RecipesView(
                recipes.firstSlot(MachineSymbolAction.INPUT),
                recipes.slots(MachineSymbolAction.OUTPUT),
                recipeButtons,
                recipes.decorations(),
                recipeScrollbar
            ),
            file
        );
    }

    /**
     * Validates one display icon section; unlike symbols it rejects action, inactive-id and the
     * active/inactive model or id sections.
     */
    Icon parseStandaloneIcon(ConfigurationSection section, String path) {
        int problemStart = problems.size();
        for (String key : section.getKeys(false)) {
            if (!STANDALONE_ICON_KEYS.contains(key)) {
                values.problem(path + "." + key, "unknown display icon setting");
            }
        }
        // A null action makes readIconSource treat the section as non-search, so model or id
        // sections are reported instead of read.
        Icon icon = readIcon(section, path, null);
        // A null icon with no new problem means none of material, id or model was present, which
        // readIconSource leaves for the caller to report.
        if (icon == null && problems.size() == problemStart) {
            values.problem(path, "needs an id or a vanilla material item source");
        }
        // Any problem found here, such as an unknown key or a bad lore line, discards the icon
        // even when one was built.
        return problems.size() == problemStart ? icon : null;
    }

    /**
     * Returns one PatternDefinition per view whenever the section exists, using an empty one for a
     * view that is missing or not a list.
     */
    private Map<PatternView, PatternDefinition> readPatterns() {
        ConfigurationSection section = yaml.getConfigurationSection("patterns");
        if (section == null) {
            values.problem("patterns", "must be a YAML section containing workstation, recipe-catalog and recipe-details");
            // With no section every view lookup in parse yields null; the empty map keeps later
            // steps running so they can add their own problems.
            return Map.of();
        }
        for (String key : section.getKeys(false)) {
            if (!PATTERN_KEYS.contains(key)) {
                values.problem("patterns." + key, "unknown menu pattern");
            }
        }
        Map<PatternView, PatternDefinition> patterns = new EnumMap<>(PatternView.class);
        for (PatternView view : PatternView.values()) {
            patterns.put(view, readPattern(section, view));
        }
        return patterns;
    }

    /**
     * Lays the rows onto a flat grid of size cells; malformed rows are reported and stay all '.',
     * so the grid is always full length.
     */
    private PatternDefinition readPattern(ConfigurationSection section, PatternView view) {
        String path = "patterns." + view.configId();
        if (!section.isList(view.configId())) {
            // For a 54-slot inventory this asks for 6 rows.
            values.problem(path, "must be a YAML list of " + (size / 9) + " rows");
            return PatternDefinition.empty(path, size);
        }
        List<?> rows = section.getList(view.configId(), List.of());
        // A wrong row count is reported but the available rows are still read, so their symbol
        // problems surface in the same pass.
        if (rows.size() != size / 9) {
            values.problem(path, "must contain exactly " + (size / 9) + " rows for an inventory of size " + size);
        }

        Map<Character, List<Integer>> slots = new LinkedHashMap<>();
        char[] cells = new char[size];
        // '.' marks an empty cell; it is never recorded as a symbol and is what the scrollbar
        // column check looks for.
        Arrays.fill(cells, '.');
        // Extra rows beyond size / 9 are ignored; missing ones leave their cells '.'.
        int rowCount = Math.min(rows.size(), size / 9);
        for (int row = 0; row < rowCount; row++) {
            Object raw = rows.get(row);
            String rowPath = path + "[" + row + "]";
            if (!(raw instanceof String line)) {
                values.problem(rowPath, "must be a string containing exactly 9 symbols");
                continue;
            }
            if (line.length() != 9) {
                values.problem(rowPath, "must contain exactly 9 symbols");
                continue;
            }
            for (int column = 0; column < 9; column++) {
                // Slots count left to right, top to bottom, so row 2, column 4 is slot 22.
                int slot = row * 9 + column;
                char symbol = line.charAt(column);
                cells[slot] = symbol;
                if (symbol != '.') {
                    // Each symbol keeps its slots in reading order, which makes the first entry
                    // its top-left-most cell.
                    slots.computeIfAbsent(symbol, ignored -> new ArrayList<>()).add(slot);
                }
            }
        }
        return new PatternDefinition(path, slots, cells);
    }

    /**
     * Builds icons keyed by generated ids and a definition per usable symbol, then reports grid
     * symbols that no section declares.
     */
    private ParsedSymbols readSymbols(Iterable<PatternDefinition> patterns) {
        ConfigurationSection symbols = yaml.getConfigurationSection("symbols");
        if (symbols == null) {
            values.problem("symbols", "must be a YAML section");
            return ParsedSymbols.empty();
        }
        // Symbols from all three patterns are pooled, so a symbol only needs to appear in one of
        // them to be allowed.
        Set<Character> usedSymbols = new HashSet<>();
        for (PatternDefinition pattern : patterns) {
            usedSymbols.addAll(pattern.slotsBySymbol().keySet());
        }

        Set<Character> declared = new HashSet<>();
        Map<String, Icon> icons = new LinkedHashMap<>();
        Map<Character, SymbolDefinition> definitions = new LinkedHashMap<>();
        for (String key : symbols.getKeys(false)) {
            String path = "symbols." + key;
            // Keys must be a single character because grid cells are single characters; '.' is
            // reserved for empty cells.
            if (key.length() != 1 || key.charAt(0) == '.') {
                values.problem(path, "symbol keys must contain exactly one character and cannot be '.'");
                continue;
            }
            char symbol = key.charAt(0);
            // Recorded before the remaining checks so a symbol whose section is rejected isn't
            // also reported as undeclared in the grid.
            declared.add(symbol);
            if (!usedSymbols.contains(symbol)) {
                values.problem(path, "declares a symbol that is not used by any pattern");
                continue;
            }
            ConfigurationSection definition = symbols.getConfigurationSection(key);
            if (definition == null) {
                values.problem(path, "must be a YAML section");
                continue;
            }

            // Unknown keys are reported but do not stop the symbol from being read.
            rejectUnknownKeys(definition, path);
            MachineSymbolAction action = readAction(definition, path);
            // A misplaced inactive-id is reported and the rest of the definition is still read.
            if (definition.contains("inactive-id") && action != MachineSymbolAction.SEARCH) {
                values.problem(path + ".inactive-id", "is only valid for the search action");
            }
            boolean hasSource = definition.contains("material")
                || definition.contains("id")
                || definition.contains("model");
            // Symbols whose action has dynamicContent carry no icon ids; any item, name or lore
            // settings are reported and the definition is stored with null icons.
            if (action != null && action.dynamicContent()) {
                if (hasSource
                    || definition.contains("inactive-id")
                    || definition.contains("display-name")
                    || definition.contains("lore")) {
                    values.problem(path, "dynamic action '" + action.configId() + "' cannot define an item, display-name or lore");
                }
                // These null icon ids are why putButton and scrollbar skip such placements.
                definitions.put(symbol, new SymbolDefinition(action, null, null));
                continue;
            }
            // Decorations and non-dynamic buttons both need an item source; model alone passes
            // this check and is later reported by readIconSource for lacking a material.
            if (!hasSource) {
                values.problem(
                    path,
                    action == null
                        ? "decorations must define material or id"
                        : "button action '" + action.configId() + "' must define material or id"
                );
                continue;
            }

            // A null icon leaves the symbol without a definition, so project skips its slots.
            Icon icon = readIcon(definition, path, action);
            if (icon == null) {
                continue;
            }
            // The id is derived from the character, so the same symbol gets the same id in every
            // view that uses it.
            String iconId = iconId(symbol);
            icons.put(iconId, icon);
            String inactiveIconId = null;
            // Only the search action may have an inactive variant; its id is the active id with an
            // -inactive suffix, e.g. symbol-u0023-inactive.
            if (action == MachineSymbolAction.SEARCH) {
                Icon inactive = readInactiveIcon(definition, path, icon);
                if (inactive != null) {
                    inactiveIconId = iconId + "-inactive";
                    icons.put(inactiveIconId, inactive);
                }
            }
            definitions.put(
                symbol,
                new SymbolDefinition(action, iconId, inactiveIconId)
            );
        }

        // Each undeclared symbol is reported once per pattern that uses it, at the first cell
        // where it appears.
        for (PatternDefinition pattern : patterns) {
            for (Map.Entry<Character, List<Integer>> entry : pattern.slotsBySymbol().entrySet()) {
                if (!declared.contains(entry.getKey())) {
                    int slot = entry.getValue().getFirst();
                    values.problem(
                        pattern.cellPath(slot),
                        "uses undeclared symbol '" + entry.getKey() + "'"
                    );
                }
            }
        }
        return new ParsedSymbols(icons, definitions);
    }

    /**
     * Splits a pattern's slots into decoration slots mapped to icon ids and per-action placement
     * lists.
     */
    private ProjectedPattern project(PatternDefinition pattern, ParsedSymbols symbols) {
        if (pattern == null) {
            // A null pattern only happens when the patterns section is missing; the empty
            // projection makes every required-action check fail at path patterns.
            return ProjectedPattern.empty("patterns");
        }
        Map<Integer, String> decorations = new LinkedHashMap<>();
        Map<MachineSymbolAction, List<ActionPlacement>> actions = new EnumMap<>(MachineSymbolAction.class);
        for (Map.Entry<Character, List<Integer>> entry : pattern.slotsBySymbol().entrySet()) {
            SymbolDefinition definition = symbols.definitions().get(entry.getKey());
            // Undeclared or rejected symbols have no definition; their problem is already
            // recorded, so their slots are dropped.
            if (definition == null) {
                continue;
            }
            // A symbol without an action is a decoration, so each of its slots shows its icon.
            if (definition.action() == null) {
                for (int slot : entry.getValue()) {
                    decorations.put(slot, definition.icon());
                }
            } else {
                List<ActionPlacement> placements = actions.computeIfAbsent(
                    definition.action(),
                    ignored -> new ArrayList<>()
                );
                for (int slot : entry.getValue()) {
                    placements.add(new ActionPlacement(
                        slot,
                        definition.icon(),
                        definition.inactiveIcon()
                    ));
                }
            }
        }
        return new ProjectedPattern(pattern.path(), decorations, actions);
    }

    /**
     * The workstation needs one input, at least one output and one recipe-catalog control, and
     * cannot have back.
     */
    private void validateWorkstation(ProjectedPattern pattern) {
        requireExactly(pattern, MachineSymbolAction.INPUT, 1);
        requireAtLeastOne(pattern, MachineSymbolAction.OUTPUT);
        requireExactly(pattern, MachineSymbolAction.RECIPE_CATALOG, 1);
        forbid(pattern, MachineSymbolAction.BACK);
        validateOptionalControls(pattern);
    }

    /**
     * The catalog view has outputs and exactly one back control, but no input or recipe-catalog
     * control.
     */
    private void validateCategories(ProjectedPattern pattern) {
        forbid(pattern, MachineSymbolAction.INPUT);
        requireAtLeastOne(pattern, MachineSymbolAction.OUTPUT);
        forbid(pattern, MachineSymbolAction.RECIPE_CATALOG);
        requireExactly(pattern, MachineSymbolAction.BACK, 1);
        validateOptionalControls(pattern);
    }

    /**
     * The details view needs one input, at least one output and one back control, and cannot open
     * the catalog.
     */
    private void validateRecipes(ProjectedPattern pattern) {
        requireExactly(pattern, MachineSymbolAction.INPUT, 1);
        requireAtLeastOne(pattern, MachineSymbolAction.OUTPUT);
        forbid(pattern, MachineSymbolAction.RECIPE_CATALOG);
        requireExactly(pattern, MachineSymbolAction.BACK, 1);
        validateOptionalControls(pattern);
    }

    /**
     * Paging, search and scrollbar are optional in every view, but more than one would leave
     * putButton and scrollbar unable to pick a slot.
     */
    private void validateOptionalControls(ProjectedPattern pattern) {
        atMostOne(pattern, MachineSymbolAction.PREVIOUS);
        atMostOne(pattern, MachineSymbolAction.NEXT);
        atMostOne(pattern, MachineSymbolAction.SEARCH);
        atMostOne(pattern, MachineSymbolAction.SCROLLBAR);
    }

    /**
     * Counts slots, not symbols, so one symbol placed twice fails just like two symbols with the
     * same action.
     */
    private void requireExactly(ProjectedPattern pattern, MachineSymbolAction action, int count) {
        if (pattern.slots(action).size() != count) {
            values.problem(
                pattern.path(),
                "must contain exactly one symbol with action '" + action.configId() + "'"
            );
        }
    }

    private void requireAtLeastOne(ProjectedPattern pattern, MachineSymbolAction action) {
        if (pattern.slots(action).isEmpty()) {
            values.problem(
                pattern.path(),
                "must contain at least one symbol with action '" + action.configId() + "'"
            );
        }
    }

    private void forbid(ProjectedPattern pattern, MachineSymbolAction action) {
        if (!pattern.slots(action).isEmpty()) {
            values.problem(
                pattern.path(),
                "cannot contain a symbol with action '" + action.configId() + "'"
            );
        }
    }

    private void atMostOne(ProjectedPattern pattern, MachineSymbolAction action) {
        if (pattern.slots(action).size() > 1) {
            values.problem(
                pattern.path(),
                "can contain at most one symbol with action '" + action.configId() + "'"
            );
        }
    }

    /**
     * A scrollbar takes its own slot and the two cells directly below it, which must be '.' in the
     * raw pattern.
     */
    private Scrollbar scrollbar(PatternDefinition pattern, ProjectedPattern projected) {
        List<ActionPlacement> placements = projected.placements(MachineSymbolAction.SCROLLBAR);
        if (pattern == null) {
            return null;
        }
        // Zero scrollbars means none; several were already reported by atMostOne, so none is built
        // either way.
        if (placements.size() != 1) {
            return null;
        }

        ActionPlacement placement = placements.getFirst();
        int first = placement.slot();
        // In a 54-slot menu a scrollbar at slot 8 uses slots 17 and 26.
        int middle = first + 9;
        int last = first + 18;
        // A scrollbar in the last two rows has no room: slot 36 in a 54-slot menu gives last = 54.
        if (last >= size) {
            values.problem(
                pattern.cellPath(first),
                "scrollbar needs two empty slots directly below it"
            );
            return null;
        }
        if (pattern.symbolAt(middle) != '.') {
            values.problem(
                pattern.cellPath(middle),
                "must be '.' because it is reserved for the scrollbar on intermediate pages"
            );
        }
        if (pattern.symbolAt(last) != '.') {
            values.problem(
                pattern.cellPath(last),
                "must be '.' because it is reserved for the scrollbar on the last page"
            );
        }
        // A placement with no icon id gets no Scrollbar, though its column was still checked.
        if (placement.icon() == null) {
            return null;
        }
        return new Scrollbar(first, middle, last, placement.icon());
    }

    /**
     * Adds a button only for a single placement that has an icon id; otherwise the control is left
     * out of this view's map.
     */
    private void putButton(
        Map<String, Button> buttons,
        String buttonId,
        MachineSymbolAction action,
        ProjectedPattern pattern
    ) {
        List<ActionPlacement> placements = pattern.placements(action);
        // Dynamic symbols carry no icon id, so they never become buttons here.
        if (placements.size() == 1 && placements.getFirst().icon() != null) {
            ActionPlacement placement = placements.getFirst();
            buttons.put(buttonId, new Button(
                placement.slot(),
                placement.icon(),
                placement.inactiveIcon()
            ));
        }
    }

    private void rejectUnknownKeys(ConfigurationSection section, String path) {
        for (String key : section.getKeys(false)) {
            if (!SYMBOL_KEYS.contains(key)) {
                values.problem(path + "." + key, "unknown symbol setting");
            }
        }
    }

    /**
     * Returns null both for decorations with no action and for an action value that cannot be read
     * or matched, after reporting the latter.
     */
    private MachineSymbolAction readAction(ConfigurationSection section, String path) {
        if (!section.contains("action")) {
            return null;
        }
        String configured = values.requiredString(section, "action", path + ".action");
        // When requiredString yields null, action stays null and no second message is added.
        MachineSymbolAction action = configured == null
            ? null
            : MachineSymbolAction.fromConfig(configured).orElse(null);
        if (configured != null && action == null) {
            values.problem(
                path + ".action",
                "unknown action '" + configured + "'; expected input, output, previous, next, recipe-catalog, search, scrollbar or back"
            );
        }
        return action;
    }

    /**
     * Builds the search button's inactive look from whichever inactive setting is present; returns
     * null when there is none or it fails.
     */
    private Icon readInactiveIcon(
        ConfigurationSection section,
        String path,
        Icon active
    ) {
        IconSource source = null;
        ConfigurationSection models = section.getConfigurationSection("model");
        ConfigurationSection ids = section.getConfigurationSection("id");
        // The conflict is reported, but the branches below still run, with the model and id
        // sections taking precedence over inactive-id.
        if ((models != null || ids != null) && section.contains("inactive-id")) {
            values.problem(
                path + ".inactive-id",
                "cannot be combined with active/inactive model or id sections"
            );
        }
        // The inactive model reuses the active icon's material, so only the item model key
        // changes.
        if (models != null && models.contains("inactive")) {
            Material material = active.material();
            NamespacedKey model = readItemModel(
                values.requiredString(models, "inactive", path + ".model.inactive"),
                path + ".model.inactive"
            );
            if (material != null && model != null) {
                source = new IconSource(material, null, null, null, model);
            }
        } else if (ids != null && ids.contains("inactive")) {
            String configured = values.requiredString(ids, "inactive", path + ".id.inactive");
            source = readReferenceSource(configured, path + ".id.inactive");
        } else if (section.contains("inactive-id") && section.contains("material")) {
            // With material present, inactive-id is a CustomModelData number applied to the active
            // material.
            Integer customModelData = values.integer(
                section.get("inactive-id"),
                path + ".inactive-id"
            );
            if (customModelData != null && customModelData < 0) {
                values.problem(path + ".inactive-id", "CustomModelData must be zero or positive");
                customModelData = null;
            }
            source = customModelData == null
                ? null
                : new IconSource(active.material(), null, null, customModelData, null);
        } else if (section.contains("inactive-id")) {
            // Without material, inactive-id must be a string item reference, read like a flat id.
            if (!section.isString("inactive-id")) {
                values.problem(path + ".inactive-id", "must be an item reference");
                return null;
            }
            String configured = values.requiredString(section, "inactive-id", path + ".inactive-id");
            source = readReferenceSource(configured, path + ".inactive-id");
        }
        // No usable inactive source means the button simply has no inactive icon.
        if (source == null) {
            return null;
        }
        // Only the item source differs; the inactive icon keeps the active display name and lore.
        return new Icon(
            source.material(),
            source.provider(),
            source.itemId(),
            source.customModelData(),
            source.itemModel(),
            active.name(),
            active.lore()
        );
    }

    /**
     * Combines an item source with the optional display name and lore into an Icon.
     */
    private Icon readIcon(ConfigurationSection section, String path, MachineSymbolAction action) {
        IconSource source = readIconSource(section, path, action == MachineSymbolAction.SEARCH);
        // Name and lore are read before the null check so their problems are reported even when
        // the source fails.
        String displayName = values.optionalText(section, "display-name", path + ".display-name");
        List<String> lore = readLore(section, path + ".lore");
        if (source == null) {
            return null;
        }
        return new Icon(
            source.material(),
            source.provider(),
            source.itemId(),
            source.customModelData(),
            source.itemModel(),
            displayName,
            lore
        );
    }

    /**
     * Model and id sections, used for active/inactive states, are checked first and only allowed
     * for search; otherwise flat material, id and model values are read.
     */
    private IconSource readIconSource(ConfigurationSection section, String path, boolean search) {
        ConfigurationSection modelStates = section.getConfigurationSection("model");
        if (modelStates != null) {
            if (!search) {
                values.problem(path + ".model", "active/inactive models are only valid for search");
                return null;
            }
            return readStateModelSource(section, modelStates, path);
        }
        ConfigurationSection idStates = section.getConfigurationSection("id");
        if (idStates != null) {
            if (!search) {
                values.problem(path + ".id", "active/inactive ids are only valid for search");
                return null;
            }
            return readStateReferenceSource(section, idStates, path);
        }

        // Past the section checks, any model or id here is a plain value, not an active/inactive
        // section.
        boolean hasMaterial = section.contains("material");
        boolean hasId = section.contains("id");
        boolean hasModel = section.contains("model");
        // With a material, id means CustomModelData and model means an item model key, each
        // applied to that material.
        if (hasMaterial) {
            String materialName = values.requiredString(section, "material", path + ".material");
            Material material = validMaterial(materialName, path + ".material");
            Integer customModelData = null;
            NamespacedKey itemModel = null;
            // The two styles of custom look are mutually exclusive.
            if (hasId && hasModel) {
                values.problem(path, "cannot combine legacy CustomModelData id with model");
                return null;
            }
            if (hasId) {
                Object rawId = section.get("id");
                // A value such as 7 becomes CustomModelData 7; negative values are reported and
                // discarded.
                customModelData = values.integer(rawId, path + ".id");
                if (customModelData != null && customModelData < 0) {
                    values.problem(path + ".id", "CustomModelData must be zero or positive");
                    customModelData = null;
                }
            }
            if (hasModel) {
                itemModel = readItemModel(
                    values.requiredString(section, "model", path + ".model"),
                    path + ".model"
                );
            }
            // Any part that failed discards the whole source, so an icon never silently loses its
            // custom look.
            return material == null
                || (hasId && customModelData == null)
                || (hasModel && itemModel == null)
                ? null
                : new IconSource(material, null, null, customModelData, itemModel);
        }
        // An item model needs a material to apply to.
        if (hasModel) {
            values.problem(path + ".material", "is required when model is configured");
            return null;
        }
        // Nothing to build from; the caller decides whether that is an error.
        if (!hasId) {
            return null;
        }
        // Without a material, id names the item itself, so a number here is reported.
        if (!section.isString("id")) {
            values.problem(path + ".id", "must be an item reference when material is omitted");
            return null;
        }
        String configured = values.requiredString(section, "id", path + ".id");
        return readReferenceSource(configured, path + ".id");
    }

    /**
     * Parses an item reference and turns it into either a vanilla material source or a provider
     * item source.
     */
    private IconSource readReferenceSource(String configured, String path) {
        ItemReference reference = parseReference(configured, path);
        if (reference == null) {
            return null;
        }
        // Resolution is done by the reference given defaultProvider.
        ProviderId provider = reference.provider(defaultProvider);
        // Vanilla references become a Material, checked like a material setting, and keep the
        // reference's CustomModelData.
        if (provider == ProviderId.VANILLA) {
            Material material = validMaterial(reference.providerItemId(), path);
            return material == null
                ? null
                : new IconSource(
                    material,
                    null,
                    null,
                    reference.customModelData(),
                    null
                );
        }
        // Non-vanilla items keep only the provider and its item id; material stays null.
        return new IconSource(null, provider, reference.providerItemId(), null, null);
    }

    /**
     * Reads the search button's active look from a model section: the flat material plus
     * model.active.
     */
    private IconSource readStateModelSource(
        ConfigurationSection section,
        ConfigurationSection models,
        String path
    ) {
        // The section may hold only active and inactive.
        rejectStateKeys(models, path + ".model");
        if (section.contains("id")) {
            values.problem(path + ".id", "cannot be combined with active/inactive models");
        }
        String materialName = values.requiredString(section, "material", path + ".material");
        Material material = validMaterial(materialName, path + ".material");
        NamespacedKey model = readItemModel(
            values.requiredString(models, "active", path + ".model.active"),
            path + ".model.active"
        );
        // A conflicting id fails the source only after every problem has been reported.
        return material == null || model == null || section.contains("id")
            ? null
            : new IconSource(material, null, null, null, model);
    }

    /**
     * Reads the search button's active look from an id section whose active entry is an item
     * reference.
     */
    private IconSource readStateReferenceSource(
        ConfigurationSection section,
        ConfigurationSection ids,
        String path
    ) {
        rejectStateKeys(ids, path + ".id");
        if (section.contains("material")) {
            values.problem(path + ".material", "cannot be combined with active/inactive provider ids");
        }
        if (section.contains("model")) {
            values.problem(path + ".model", "cannot be combined with active/inactive provider ids");
        }
        String configured = values.requiredString(ids, "active", path + ".id.active");
        // Material or model alongside the id section has already been reported, so the source is
        // dropped instead of mixing the two.
        return section.contains("material") || section.contains("model")
            ? null
            : readReferenceSource(configured, path + ".id.active");
    }

    /**
     * Reports any key in a state section other than active and inactive.
     */
    private void rejectStateKeys(ConfigurationSection section, String path) {
        for (String key : section.getKeys(false)) {
            if (!key.equals("active") && !key.equals("inactive")) {
                values.problem(path + "." + key, "unknown active/inactive item setting");
            }
        }
    }

    /**
     * Returns null and reports when a model value is not a valid namespaced key; a null input is
     * passed through with no new message.
     */
    private NamespacedKey readItemModel(String configured, String path) {
        if (configured == null) {
            return null;
        }
        // Requiring ':' rejects a bare id such as gear here, whatever fromString would make of it;
        // fromString gives null for invalid text.
        NamespacedKey model = configured.contains(":")
            ? NamespacedKey.fromString(configured)
            : null;
        if (model == null) {
            values.problem(path, "must be a valid lowercase namespace:id");
        }
        return model;
    }

    /**
     * Both parsing and provider validation signal bad input with IllegalArgumentException, whose
     * message becomes the problem text.
     */
    private ItemReference parseReference(String configured, String path) {
        if (configured == null) {
            return null;
        }
        try {
            ItemReference reference = ItemReference.parse(configured);
            reference.validateFor(defaultProvider);
            return reference;
        } catch (IllegalArgumentException exception) {
            values.problem(path, exception.getMessage());
            return null;
        }
    }

    /**
     * Returns the matching Material or null after one problem; null input adds no message.
     */
    private Material validMaterial(String configured, String path) {
        if (configured == null) {
            return null;
        }
        Material material = Material.matchMaterial(configured);
        // Legacy constants and the three air materials are excluded before the itemMaterial
        // predicate is applied.
        if (material == null
            || material.isLegacy()
            || material == Material.AIR
            || material == Material.CAVE_AIR
            || material == Material.VOID_AIR
            || !itemMaterial.test(material)) {
            values.problem(path, "unknown or unusable item material '" + configured + "'");
            return null;
        }
        return material;
    }

    /**
     * Missing lore gives an empty list; a non-list is reported and also gives an empty list.
     */
    private List<String> readLore(ConfigurationSection section, String path) {
        if (!section.contains("lore")) {
            return List.of();
        }
        if (!section.isList("lore")) {
            values.problem(path, "must be a YAML list of strings");
            return List.of();
        }
        List<?> raw = section.getList("lore", List.of());
        List<String> lore = new ArrayList<>();
        for (int index = 0; index < raw.size(); index++) {
            Object line = raw.get(index);
            // Bad entries are reported by index and skipped, so the remaining lines keep their
            // order.
            if (!(line instanceof String text)) {
                values.problem(path + "[" + index + "]", "must be a string");
                continue;
            }
            // Each line is still added after this check; any markup problem is recorded by values.
            values.validateMiniMessage(text, path + "[" + index + "]");
            lore.add(text);
        }
        return lore;
    }

    /**
     * Encodes the symbol as four hex digits of its char value, e.g. '#' gives symbol-u0023, so any
     * character yields a plain ASCII id.
     */
    private String iconId(char symbol) {
        return "symbol-u" + String.format(Locale.ROOT, "%04x", (int) symbol);
    }

    /**
     * Declaration order sets the order in which patterns are read and therefore the order of their
     * problems.
     */
    private enum PatternView {
        WORKSTATION("workstation"),
        RECIPE_CATALOG("recipe-catalog"),
        RECIPE_DETAILS("recipe-details");

        private final String configId;

        PatternView(String configId) {
            this.configId = configId;
        }

        String configId() {
            return configId;
        }
    }

    /**
     * slotsBySymbol holds only non-'.' symbols; cells holds every slot's character, including '.',
     * for the scrollbar checks.
     */
    private record PatternDefinition(
        String path,
        Map<Character, List<Integer>> slotsBySymbol,
        char[] cells
    ) {
        /**
         * Copies the map, its lists and the array so later changes to the builder's collections
         * cannot reach the record.
         */
        PatternDefinition {
            Map<Character, List<Integer>> copied = new LinkedHashMap<>();
            slotsBySymbol.forEach((symbol, slots) -> copied.put(symbol, List.copyOf(slots)));
            slotsBySymbol = Map.copyOf(copied);
            cells = cells.clone();
        }

        /**
         * Keeps full size so symbolAt and cellPath still work for a pattern that failed to read.
         */
        static PatternDefinition empty(String path, int size) {
            char[] cells = new char[size];
            Arrays.fill(cells, '.');
            return new PatternDefinition(path, Map.of(), cells);
        }

        char symbolAt(int slot) {
            return cells[slot];
        }

        /**
         * Turns a slot back into row and column, e.g. slot 22 gives patterns.workstation[2][4].
         */
        String cellPath(int slot) {
            return path + "[" + (slot / 9) + "][" + (slot % 9) + "]";
        }
    }

    /**
     * Either a vanilla material with an optional CustomModelData or item model, or a provider with
     * an item id and null material.
     */
    private record IconSource(
        Material material,
        ProviderId provider,
        String itemId,
        Integer customModelData,
        NamespacedKey itemModel
    ) {}

    /**
     * A null action means a decoration; icon ids are keys in the icons map and are null for
     * dynamic actions.
     */
    private record SymbolDefinition(MachineSymbolAction action, String icon, String inactiveIcon) {}

    private record ParsedSymbols(
        Map<String, Icon> icons,
        Map<Character, SymbolDefinition> definitions
    ) {
        static ParsedSymbols empty() {
            return new ParsedSymbols(Map.of(), Map.of());
        }
    }

    /**
     * One cell of an action symbol, carrying that symbol's icon ids.
     */
    private record ActionPlacement(int slot, String icon, String inactiveIcon) {}

    /**
     * A pattern reduced to decoration icon ids by slot and, per action, every slot that uses it.
     */
    private record ProjectedPattern(
        String path,
        Map<Integer, String> decorations,
        Map<MachineSymbolAction, List<ActionPlacement>> actions
    ) {
        /**
         * Copies the inputs so the projection cannot change after it is built.
         */
        ProjectedPattern {
            decorations = Map.copyOf(decorations);
            Map<MachineSymbolAction, List<ActionPlacement>> copied = new EnumMap<>(MachineSymbolAction.class);
            actions.forEach((action, placements) -> copied.put(action, List.copyOf(placements)));
            actions = Map.copyOf(copied);
        }

        static ProjectedPattern empty(String path) {
            return new ProjectedPattern(path, Map.of(), Map.of());
        }

        /**
         * An action that is absent gives an empty list, so the validators count it as zero.
         */
        List<ActionPlacement> placements(MachineSymbolAction action) {
            return actions.getOrDefault(action, List.of());
        }

        List<Integer> slots(MachineSymbolAction action) {
            return placements(action).stream().map(ActionPlacement::slot).toList();
        }

        /**
         * Throws on an empty list; parse only calls it after validation has ensured exactly one
         * placement.
         */
        int firstSlot(MachineSymbolAction action) {
            return placements(action).getFirst().slot();
        }
    }
}
