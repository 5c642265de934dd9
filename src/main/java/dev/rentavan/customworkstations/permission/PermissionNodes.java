package dev.rentavan.customworkstations.permission;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.RecipeDefinition;

import java.util.Locale;
import java.util.Objects;

/** Builds the permission node names used by CustomWorkstations. */
public final class PermissionNodes {

    /** Root of every CustomWorkstations permission node. */
    public static final String ROOT = "customworkstations";
    /** Wildcard accepted by the permission checker for full access. */
    public static final String ALL = ROOT + ".*";
    /** Administrative permission that bypasses all other checks. */
    public static final String ADMIN = ROOT + ".admin";
    /** Permission required to use any configured machine. */
    public static final String MACHINE_USE = ROOT + ".machine.use";
    /** Permission prefix for recipe visibility. */
    public static final String RECIPE_VIEW = ROOT + ".recipe.view";
    /** Permission prefix for recipe crafting. */
    public static final String RECIPE_CRAFT = ROOT + ".recipe.craft";
    /** Permission required before using the machine search action. */
    public static final String SEARCH_USE = ROOT + ".search.use";

    /** Search views that each get their own permission node. */
    public enum SearchView {
        WORKSTATION("workstation"),
        CATALOG("catalog"),
        DETAILS("details");

        private final String id;

        SearchView(String id) {
            this.id = id;
        }

        /** @return permission segment for this view */
        public String id() {
            return id;
        }
    }

    private PermissionNodes() {
    }

    /** @return use permission for {@code machine} */
    public static String machineUse(MachineDefinition machine) {
        return machineUse(machine.id());
    }

    /** @param machineId machine id @return use permission for the machine */
    public static String machineUse(String machineId) {
        return MACHINE_USE + '.' + id(machineId);
    }

    /** @return view permission used for every recipe group in {@code machine} */
    public static String recipeViewMachine(MachineDefinition machine) {
        return RECIPE_VIEW + '.' + id(machine.id());
    }

    /** @return view permission for one recipe group in {@code machine} */
    public static String recipeViewGroup(MachineDefinition machine, RecipeDefinition recipe) {
        return recipeViewMachine(machine) + '.' + id(recipe.id());
    }

    /** @return view permission for one displayable output of {@code recipe} */
    public static String recipeViewOutput(
            MachineDefinition machine, RecipeDefinition recipe, OutputDefinition output) {
        return recipeViewGroup(machine, recipe) + '.' + outputId(output);
    }

    /** @return craft permission used for every recipe group in {@code machine} */
    public static String recipeCraftMachine(MachineDefinition machine) {
        return RECIPE_CRAFT + '.' + id(machine.id());
    }

    /** @return craft permission for one recipe group in {@code machine} */
    public static String recipeCraftGroup(MachineDefinition machine, RecipeDefinition recipe) {
        return recipeCraftMachine(machine) + '.' + id(recipe.id());
    }

    /** @return craft permission for one recipe group, given by machine and recipe ids */
    public static String recipeCraftGroup(String machineId, String recipeId) {
        return RECIPE_CRAFT + '.' + id(machineId) + '.' + id(recipeId);
    }

    /** @return craft permission for one output of {@code recipe} */
    public static String recipeCraftOutput(
            MachineDefinition machine, RecipeDefinition recipe, OutputDefinition output) {
        return recipeCraftGroup(machine, recipe) + '.' + outputId(output);
    }

    /** @return search permission for {@code machine} */
    public static String searchMachine(MachineDefinition machine) {
        return SEARCH_USE + '.' + id(machine.id());
    }

    /** @return permission for one search view */
    public static String searchView(MachineDefinition machine, SearchView view) {
        return searchMachine(machine) + '.' + view.id();
    }

    /** Permission segment for an output item; an explicit pack provider's prefix is stripped. */
    static String outputId(OutputDefinition output) {
        Objects.requireNonNull(output, "output");
        String portableId = output.item().configuredId();
        ProviderId explicitProvider = output.item().providerOverride();
        if (explicitProvider != null && explicitProvider.isPackProvider()) {
            portableId = portableId.substring(explicitProvider.configId().length() + 1);
        }
        return id(portableId);
    }

    /**
     * Lower-cases an id, replaces runs of other characters with underscores and trims them;
     * rejects ids that end up empty.
     */
    private static String id(String value) {
        Objects.requireNonNull(value, "value");
        String normalized = value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "_")
                .replaceAll("^_+|_+$", "");
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Permission id must contain a letter or number");
        }
        return normalized;
    }
}
