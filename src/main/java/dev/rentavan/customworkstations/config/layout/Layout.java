package dev.rentavan.customworkstations.config.layout;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable workstation layout.
 *
 * @param id general identifier
 * @param size inventory size
 * @param icons icon palette by key
 * @param workstation slots of the machine view
 * @param categories slots of the category view
 * @param recipes slots of the recipe view
 * @param source file that produced the layout
 */
public record Layout(
        String id,
        int size,
        Map<String, Icon> icons,
        WorkstationView workstation,
        CategoriesView categories,
        RecipesView recipes,
        Path source) {

    public Layout {
        Objects.requireNonNull(id, "id");
        icons = Collections.unmodifiableMap(new LinkedHashMap<>(icons));
        Objects.requireNonNull(workstation, "workstation");
        Objects.requireNonNull(categories, "categories");
        Objects.requireNonNull(recipes, "recipes");
        Objects.requireNonNull(source, "source");
    }
}
