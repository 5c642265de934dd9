package dev.rentavan.customworkstations.permission;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.RecipeDefinition;
import dev.rentavan.customworkstations.config.RecipeOutput;

import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * Checks CustomWorkstations permissions: the wildcard and admin nodes bypass, otherwise every node
 * from the category down to the exact node is required.
 */
public final class Permissions {

    private Permissions() {
    }

    /** @return whether {@code player} may open {@code machine} */
    public static boolean canUse(Player player, MachineDefinition machine) {
        return canUse(player::hasPermission, machine);
    }

    /** @return whether {@code checker} grants use of {@code machine} */
    public static boolean canUse(Predicate<String> checker, MachineDefinition machine) {
        return bypass(checker)
                || all(checker, PermissionNodes.MACHINE_USE, PermissionNodes.machineUse(machine));
    }

    /** @return whether {@code checker} grants viewing {@code choice} in {@code machine} */
    public static boolean canView(
            Predicate<String> checker, MachineDefinition machine, RecipeOutput choice) {
        RecipeDefinition recipe = choice.recipe();
        return bypass(checker)
                || all(checker, PermissionNodes.RECIPE_VIEW,
                        PermissionNodes.recipeViewMachine(machine),
                        PermissionNodes.recipeViewGroup(machine, recipe),
                        PermissionNodes.recipeViewOutput(machine, recipe, choice.output()));
    }

    /** @return whether {@code player} may craft {@code choice} in {@code machine} */
    public static boolean canCraft(Player player, MachineDefinition machine,
            RecipeOutput choice) {
        Predicate<String> checker = player::hasPermission;
        RecipeDefinition recipe = choice.recipe();
        return bypass(checker)
                || all(checker, PermissionNodes.RECIPE_CRAFT,
                        PermissionNodes.recipeCraftMachine(machine),
                        PermissionNodes.recipeCraftGroup(machine, recipe),
                        PermissionNodes.recipeCraftOutput(machine, recipe, choice.output()));
    }

    /** @return whether {@code checker} grants the requested search {@code view} */
    public static boolean canSearch(
            Predicate<String> checker, MachineDefinition machine, PermissionNodes.SearchView view) {
        return bypass(checker)
                || all(checker, PermissionNodes.SEARCH_USE, PermissionNodes.searchMachine(machine),
                        PermissionNodes.searchView(machine, view));
    }

    private static boolean bypass(Predicate<String> checker) {
        Objects.requireNonNull(checker, "checker");
        return checker.test(PermissionNodes.ALL) || checker.test(PermissionNodes.ADMIN);
    }

    private static boolean all(Predicate<String> checker, String... nodes) {
        for (String node : nodes) {
            if (!checker.test(node)) {
                return false;
            }
        }
        return true;
    }
}
