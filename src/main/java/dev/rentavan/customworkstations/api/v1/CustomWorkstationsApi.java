package dev.rentavan.customworkstations.api.v1;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.bukkit.entity.Player;

/**
 * Main contract version 1 entrypoint.
 */
public interface CustomWorkstationsApi {
    /**
     * Contract version implemented by this interface.
     */
    int VERSION = 1;

    /**
     * Identifiers of the configured machines. These are the values that the machineId parameters
     * of the other methods take.
     */
    Set<String> machineIds();

    /**
     * Information for one configured machine. The Optional leaves room for an identifier that
     * matches no machine.
     */
    Optional<MachineInfo> machine(String machineId);

    /**
     * Recipes for one machine. Unlike machine and recipe, this returns a list rather than an
     * Optional.
     */
    List<RecipeInfo> recipes(String machineId);

    /**
     * One recipe, looked up by machine and recipe identifier together, the same pair that craft
     * takes.
     */
    Optional<RecipeInfo> recipe(String machineId, String recipeId);

    /**
     * Open a configured workstation menu for the player.
     *
     * @param player online actor
     * @param machineId configured machine identifier
     * @return result of the open request
     */
    CompletionStage<OpenResult> openWorkstation(Player player, String machineId);

    /**
     * Open a recipe catalog for the player.
     *
     * @param player online actor
     * @param machineId configured machine identifier
     * @return result of the open request
     */
    CompletionStage<OpenResult> openRecipeCatalog(Player player, String machineId);

    /**
     * Open details for one recipe for the player.
     *
     * @param player online actor
     * @param machineId configured machine identifier
     * @param ingredientId catalog category: a recipe input id, as {@link IngredientInfo#id()} gives it
     * @return result of the open request
     */
    CompletionStage<OpenResult> openRecipeDetails(Player player, String machineId, String ingredientId);

    /**
     * Open a recipe search for the player.
     *
     * @param player online actor
     * @return result of the open request
     */
    CompletionStage<OpenResult> openSearch(Player player);

    /**
     * Craft one recipe output for the player.
     *
     * @param player online actor
     * @param machineId configured machine identifier
     * @param recipeId configured recipe identifier
     * @param outputIndex zero-based output index within the recipe
     * @param amount single craft or maximum repeat mode
     * @return result of the craft request
     */
    CompletionStage<CraftResult> craft(
            Player player,
            String machineId,
            String recipeId,
            int outputIndex,
            CraftAmount amount);
}
