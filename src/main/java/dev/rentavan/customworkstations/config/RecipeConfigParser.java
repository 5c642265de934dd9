/*
 * Turns one loaded recipe YAML tree into a machine id and a list of validated recipe definitions,
 * recording each issue in the shared problem list instead of throwing. parse checks the root keys,
 * the machine and the recipes section, then reads each recipe through readRecipe. readRecipe
 * combines readInput and readOutputs, and both use readScalarAmount to split an optional 'Nx '
 * prefix from the reference. Each stage compares the problem count before and after, so any
 * problem recorded during a stage discards that stage's result even though checking went on.
 */
package dev.rentavan.customworkstations.config;

import dev.rentavan.customworkstations.permission.PermissionNodes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

final class RecipeConfigParser {

    /**
     * Recipe ids start with a lowercase letter or digit, followed by lowercase letters, digits,
     * underscores or hyphens: 'steel_plate' passes, but 'Steel' and '_plate' fail.
     */
    private static final Pattern RECIPE_ID = Pattern.compile("[a-z0-9][a-z0-9_-]*");
    /**
     * Splits an optional count, followed by x and whitespace, from the rest. '3x
     * #minecraft:planks' gives '3' and '#minecraft:planks'; 'minecraft:paper' leaves the count
     * group null.
     */
    private static final Pattern ITEM_AMOUNT = Pattern.compile("^(?:(\\d+)x\\s+)?(.+)$");
    private static final Set<String> ROOT_KEYS = Set.of("enabled", "machine", "recipes");
    private static final Set<String> RECIPE_KEYS = Set.of("input", "outputs");

    private final Path file;
    private final List<ConfigurationProblem> problems;
    private final MachineConfigValues values;
    private final ProviderId defaultProvider;

    RecipeConfigParser(Path file, List<ConfigurationProblem> problems, ProviderId defaultProvider) {
        this.file = file;
        this.problems = problems;
        // Given the same file and problem list that the size checks below compare against.
        this.values = new MachineConfigValues(file, problems);
        this.defaultProvider = defaultProvider;
    }

    Optional<ParsedRecipeFile> parse(ConfigurationSection root) {
        // The problem list is shared across files, so only problems added after this count belong
        // to this file's root.
        int rootProblemStart = problems.size();
        for (String key : root.getKeys(false)) {
            if (!ROOT_KEYS.contains(key)) {
                values.problem(key, "unknown recipe file setting");
            }
        }

        // Read before the recipes check so a bad machine value is still reported when recipes are
        // missing.
        String machineId = values.requiredId(root, "machine", "machine");
        ConfigurationSection recipes = root.getConfigurationSection("recipes");
        if (recipes == null || recipes.getKeys(false).isEmpty()) {
            values.problem("recipes", "must contain at least one recipe");
            return Optional.empty();
        }

        // Any root-level problem, including an unknown top-level key, rejects the whole file
        // before any recipe is read.
        if (problems.size() != rootProblemStart || machineId == null) {
            return Optional.empty();
        }

        List<RecipeDefinition> parsed = new ArrayList<>();
        // Invalid recipes are dropped one at a time; the file is still returned with whatever
        // recipes parsed, possibly none.
        for (String recipeId : recipes.getKeys(false)) {
            readRecipe(machineId, recipes, recipeId).ifPresent(parsed::add);
        }
        return Optional.of(new ParsedRecipeFile(machineId, parsed));
    }

    private Optional<RecipeDefinition> readRecipe(
            String machineId,
            ConfigurationSection recipes,
            String recipeId) {
        String base = "recipes." + recipeId;
        int problemStart = problems.size();
        // A bad id is reported, but reading continues so input and output problems of the same
        // recipe are also reported; the count check below still rejects the recipe.
        if (!RECIPE_ID.matcher(recipeId).matches()) {
            values.problem(base, "recipe id must match " + RECIPE_ID.pattern());
        }
        ConfigurationSection recipe = recipes.getConfigurationSection(recipeId);
        if (recipe == null) {
            values.problem(base, "must be a YAML section");
            return Optional.empty();
        }
        for (String key : recipe.getKeys(false)) {
            if (!RECIPE_KEYS.contains(key)) {
                values.problem(base + "." + key, "unknown recipe setting");
            }
        }
        IngredientDefinition input = readInput(recipe, base + ".input");
        List<OutputDefinition> outputs = readOutputs(recipe, base + ".outputs");
        // Any problem recorded for this recipe rejects it, as does a missing input or an empty
        // output list.
        if (problems.size() != problemStart || input == null || outputs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new RecipeDefinition(
                recipeId,
                input,
                outputs,
                PermissionNodes.recipeCraftGroup(machineId, recipeId),
                file));
    }

    private IngredientDefinition readInput(ConfigurationSection recipe, String path) {
        // Only a single string is accepted here; a list or a section fails.
        if (!recipe.isString("input")) {
            values.problem(path, "must be an item or item-tag reference such as "
                    + "'3x customworkstations:steel_ingot' or '3x #minecraft:planks'");
            return null;
        }
        ScalarAmount parsed = readScalarAmount(recipe.getString("input"), path);
        if (parsed == null) {
            return null;
        }
        try {
            // The input may be an item or an item tag, and only item references are checked
            // against the default provider.
            IngredientReference reference = IngredientReference.parse(parsed.reference());
            if (reference instanceof ItemReference item) {
                item.validateFor(defaultProvider);
            }
            return new IngredientDefinition(reference, parsed.amount());
        } catch (IllegalArgumentException exception) {
            values.problem(path, "invalid ingredient reference '" + parsed.reference() + "': "
                    + exception.getMessage());
            return null;
        }
    }

    private List<OutputDefinition> readOutputs(ConfigurationSection recipe, String path) {
        if (!recipe.isList("outputs")) {
            values.problem(path, "must be a YAML list of item references");
            return List.of();
        }
        List<?> entries = recipe.getList("outputs", List.of());
        if (entries.isEmpty()) {
            values.problem(path, "must contain at least one output");
            return List.of();
        }
        List<OutputDefinition> outputs = new ArrayList<>();
        for (int index = 0; index < entries.size(); index++) {
            String entryPath = path + "[" + index + "]";
            Object entry = entries.get(index);
            // A non-string entry, such as a nested map, is reported with its index, for example
            // recipes.plate.outputs[1]. It is then skipped so the remaining entries still parse.
            if (!(entry instanceof String text)) {
                values.problem(entryPath, "must be an item reference such as '4x minecraft:oak_planks'");
                continue;
            }
            ItemAmount parsed = readItemAmount(text, entryPath);
            if (parsed != null) {
                outputs.add(new OutputDefinition(parsed.item(), parsed.amount()));
            }
        }
        return outputs;
    }

    private ItemAmount readItemAmount(String configured, String path) {
        ScalarAmount parsed = readScalarAmount(configured, path);
        if (parsed == null) {
            return null;
        }
        String itemId = parsed.reference();
        try {
            ItemReference item = ItemReference.parse(itemId);
            // Outputs must be concrete items; unlike the input, a tag reference is not accepted
            // here.
            item.validateFor(defaultProvider);
            return new ItemAmount(item, parsed.amount());
        } catch (IllegalArgumentException exception) {
            values.problem(path, "invalid item reference '" + itemId + "': "
                    + exception.getMessage());
            return null;
        }
    }

    private ScalarAmount readScalarAmount(String configured, String path) {
        // Null and surrounding spaces are normalized, so a blank value fails the match because the
        // reference part needs at least one character.
        String scalar = configured == null ? "" : configured.trim();
        Matcher matcher = ITEM_AMOUNT.matcher(scalar);
        if (!matcher.matches()) {
            values.problem(path, "must be a non-empty item reference, optionally prefixed with '<amount>x '");
            return null;
        }
        int amount = 1;
        if (matcher.group(1) != null) {
            try {
                // A digit run too large for an int, such as 99999999999, throws
                // NumberFormatException and is reported as too large.
                amount = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException exception) {
                values.problem(path, "amount is too large");
                return null;
            }
        }
        // Amounts run from 1 to 64 inclusive: '0x minecraft:stone' and '65x minecraft:stone' are
        // both rejected, and no prefix means 1.
        if (amount < 1 || amount > 64) {
            values.problem(path, "amount must be between 1 and 64");
            return null;
        }
        return new ScalarAmount(matcher.group(2).trim(), amount);
    }

    record ParsedRecipeFile(String machineId, List<RecipeDefinition> recipes) {
        /**
         * Copies the recipe list so the record cannot be changed through the caller's list.
         */
        ParsedRecipeFile {
            recipes = List.copyOf(recipes);
        }
    }

    private record ScalarAmount(String reference, int amount) {
    }

    private record ItemAmount(ItemReference item, int amount) {
    }
}
