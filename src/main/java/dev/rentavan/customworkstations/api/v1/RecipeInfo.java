package dev.rentavan.customworkstations.api.v1;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable information about one configured recipe.
 *
 * @param id recipe identifier
 * @param input recipe input
 * @param outputs recipe outputs
 * @param permission required permission, if any
 */
public record RecipeInfo(
        String id,
        IngredientInfo input,
        List<OutputInfo> outputs,
        Optional<String> permission) {
    public RecipeInfo {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(input, "input");
        outputs = List.copyOf(outputs);
        permission = permission == null ? Optional.empty() : permission;
    }
}
