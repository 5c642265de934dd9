/*
 * Holds one machine's settings as a record whose canonical constructor checks the required parts
 * and fills defaults for the optional ones. The shorter constructors all delegate to it with no
 * placement and, where omitted, the default search and sound settings. withRecipes rebuilds the
 * record with a new recipe list while keeping every other component.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Immutable configuration for one workstation machine.
 */
public record MachineDefinition(
        String id,
        String displayName,
        ProviderId provider,
        MachineTrigger trigger,
        MachinePlacement placement,
        MenuTitles menuTitles,
        SearchSettings search,
        MachineSounds sounds,
        String layoutId,
        String permission,
        List<RecipeDefinition> recipes,
        Path source) {

    /**
     * id, provider, trigger, layoutId and source must be non-null; placement and permission may
     * stay null.
     */
    public MachineDefinition {
        Objects.requireNonNull(id, "id");
        // A missing display name falls back to the id.
        displayName = displayName == null ? id : displayName;
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(trigger, "trigger");
        // Null menu titles, search settings and sounds become MenuTitles.empty(), search enabled
        // everywhere and the default sounds.
        menuTitles = menuTitles == null ? MenuTitles.empty() : menuTitles;
        search = search == null ? SearchSettings.enabled() : search;
        sounds = sounds == null ? MachineSounds.defaults() : sounds;
        Objects.requireNonNull(layoutId, "layoutId");
        // List.copyOf takes an unmodifiable snapshot and throws on a null list or a null recipe.
        recipes = List.copyOf(recipes);
        Objects.requireNonNull(source, "source");
    }

    /**
     * Same as the canonical form but without a placement, which is left null.
     */
    public MachineDefinition(
            String id,
            String displayName,
            ProviderId provider,
            MachineTrigger trigger,
            MenuTitles menuTitles,
            SearchSettings search,
            MachineSounds sounds,
            String layoutId,
            String permission,
            List<RecipeDefinition> recipes,
            Path source) {
        this(id, displayName, provider, trigger, null, menuTitles, search, sounds,
                layoutId, permission, recipes, source);
    }

    public MachineDefinition(
            String id,
            String displayName,
            ProviderId provider,
            MachineTrigger trigger,
            MenuTitles menuTitles,
            String layoutId,
            String permission,
            List<RecipeDefinition> recipes,
            Path source) {
        this(id, displayName, provider, trigger, null, menuTitles, SearchSettings.enabled(),
                MachineSounds.defaults(), layoutId, permission, recipes, source);
    }

    public MachineDefinition(
            String id,
            ProviderId provider,
            MachineTrigger trigger,
            MenuTitles menuTitles,
            String layoutId,
            String permission,
            List<RecipeDefinition> recipes,
            Path source) {
        this(id, id, provider, trigger, null, menuTitles, SearchSettings.enabled(), MachineSounds.defaults(), layoutId,
                permission, recipes, source);
    }

    /**
     * Only the workstation title is set here; the other three menu titles are null.
     */
    public MachineDefinition(
            String id,
            ProviderId provider,
            MachineTrigger trigger,
            String title,
            String layoutId,
            String permission,
            List<RecipeDefinition> recipes,
            Path source) {
        this(id, id, provider, trigger, null, new MenuTitles(title, null, null, null), SearchSettings.enabled(),
                MachineSounds.defaults(), layoutId, permission, recipes, source);
    }

    /** Returns a copy of this machine with the given recipes. */
    public MachineDefinition withRecipes(List<RecipeDefinition> replacements) {
        // Goes through the canonical constructor, so the replacement list is copied and checked
        // for nulls in the same way.
        return new MachineDefinition(
                id,
                displayName,
                provider,
                trigger,
                placement,
                menuTitles,
                search,
                sounds,
                layoutId,
                permission,
                replacements,
                source);
    }

}
