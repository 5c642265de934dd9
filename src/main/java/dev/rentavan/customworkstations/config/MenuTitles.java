package dev.rentavan.customworkstations.config;

/**
 * Optional operator-defined titles for the workstation menu surfaces.
 *
 * <p>Every component may be {@code null}.</p>
 */
public record MenuTitles(
        String workstation,
        String recipeCatalog,
        String recipeDetails,
        String search) {
    public MenuTitles(String workstation, String recipeCatalog, String recipeDetails) {
        this(workstation, recipeCatalog, recipeDetails, null);
    }

    public static MenuTitles empty() {
        return new MenuTitles(null, null, null, null);
    }
}
