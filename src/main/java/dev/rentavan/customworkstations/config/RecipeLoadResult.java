/*
 * Immutable outcome of a recipe load: recipes grouped by machine id, every recorded problem, and
 * whether all files could be read.
 */
package dev.rentavan.customworkstations.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record RecipeLoadResult(
        Map<String, List<RecipeDefinition>> recipesByMachine,
        List<ConfigurationProblem> problems,
        boolean complete) {

    public RecipeLoadResult {
        // Copies the outer map and each recipe list while keeping machine insertion order, so
        // later changes to the loader's collections do not show through.
        Map<String, List<RecipeDefinition>> copy = new LinkedHashMap<>();
        recipesByMachine.forEach((machine, recipes) -> copy.put(machine, List.copyOf(recipes)));
        recipesByMachine = Collections.unmodifiableMap(copy);
        problems = List.copyOf(problems);
    }

    public RecipeLoadResult(
            Map<String, List<RecipeDefinition>> recipesByMachine,
            List<ConfigurationProblem> problems) {
        // Callers that omit the flag get a result marked complete.
        this(recipesByMachine, problems, true);
    }

    static RecipeLoadResult from(
            Map<String, LinkedHashMap<String, RecipeDefinition>> indexed,
            List<ConfigurationProblem> problems) {
        return from(indexed, problems, true);
    }

    static RecipeLoadResult from(
            Map<String, LinkedHashMap<String, RecipeDefinition>> indexed,
            List<ConfigurationProblem> problems,
            boolean complete) {
        Map<String, List<RecipeDefinition>> recipes = new LinkedHashMap<>();
        // Flattens each machine's id index into its values in insertion order, which is the order
        // its recipes were first accepted.
        indexed.forEach((machine, definitions) -> recipes.put(machine, new ArrayList<>(definitions.values())));
        return new RecipeLoadResult(recipes, problems, complete);
    }
}
