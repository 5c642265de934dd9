/*
 * Pairs one output with the recipe that produces it; both are required.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

public record RecipeOutput(RecipeDefinition recipe, OutputDefinition output) {

    public RecipeOutput {
        Objects.requireNonNull(recipe, "recipe");
        Objects.requireNonNull(output, "output");
    }
}
