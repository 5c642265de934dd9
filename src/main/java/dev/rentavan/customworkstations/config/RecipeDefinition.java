/*
 * Holds one validated recipe: its id, single input, outputs, permission string and source file.
 * The id, input and source are required, and the outputs are copied into an immutable list.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record RecipeDefinition(
        String id,
        IngredientDefinition input,
        List<OutputDefinition> outputs,
        String permission,
        Path source) {

    public RecipeDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(input, "input");
        outputs = List.copyOf(outputs);
        Objects.requireNonNull(source, "source");
    }

    public RecipeDefinition(
            String id,
            IngredientDefinition input,
            List<OutputDefinition> outputs,
            String permission) {
        // Lets callers omit the source, which is then set to the relative path recipes.yml.
        this(id, input, outputs, permission, Path.of("recipes.yml"));
    }
}
