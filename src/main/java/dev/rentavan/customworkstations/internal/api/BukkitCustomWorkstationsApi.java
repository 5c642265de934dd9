/*
 * Adapts the plugin's workstation, session and crafting services to the public v1 API. Read
 * queries look machines and recipes up by id and convert their definitions into API info objects.
 * Menu and craft requests return futures that report failures as result values rather than
 * completing exceptionally. Opening a machine menu is handed to the workstation service with a
 * callback. Search and craft instead run on the player's scheduler thread through schedule, where
 * the player's current session is checked before anything happens. Internal result enums are
 * translated into public result values by the static mappers.
 */
package dev.rentavan.customworkstations.internal.api;

import dev.rentavan.customworkstations.api.v1.CraftAmount;
import dev.rentavan.customworkstations.api.v1.CraftResult;
import dev.rentavan.customworkstations.api.v1.CustomWorkstationsApi;
import dev.rentavan.customworkstations.api.v1.IngredientInfo;
import dev.rentavan.customworkstations.api.v1.MachineInfo;
import dev.rentavan.customworkstations.api.v1.MenuType;
import dev.rentavan.customworkstations.api.v1.OpenResult;
import dev.rentavan.customworkstations.api.v1.OutputInfo;
import dev.rentavan.customworkstations.api.v1.RecipeInfo;
import dev.rentavan.customworkstations.api.v1.event.WorkstationOpenEvent;
import dev.rentavan.customworkstations.config.ItemTagReference;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.RecipeDefinition;
import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.machine.WorkstationOpenResult;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.menu.MenuView;
import dev.rentavan.customworkstations.menu.WorkstationSession;
import dev.rentavan.customworkstations.menu.WorkstationSessionManager;
import dev.rentavan.customworkstations.permission.PermissionNodes;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.recipe.CraftMode;
import dev.rentavan.customworkstations.recipe.CraftService;
import dev.rentavan.customworkstations.recipe.TransactionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Bukkit implementation of the CustomWorkstations API.
 */
public final class BukkitCustomWorkstationsApi implements CustomWorkstationsApi {

    /**
     * Collaborators, each required to be non-null by the constructor; the class keeps no other
     * state between calls.
     */
    private final WorkstationService workstations;
    private final WorkstationSessionManager sessions;
    private final CraftService crafting;
    private final PlatformScheduler scheduler;
    private final PluginManager pluginManager;
    private final Logger logger;

    public BukkitCustomWorkstationsApi(
            WorkstationService workstations,
            WorkstationSessionManager sessions,
            CraftService crafting,
            PlatformScheduler scheduler,
            PluginManager pluginManager,
            Logger logger) {
        // A null argument fails here with the parameter name as the message, instead of later
        // inside an API call.
        this.workstations = Objects.requireNonNull(workstations, "workstations");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.crafting = Objects.requireNonNull(crafting, "crafting");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    public Set<String> machineIds() {
        // Copying into a TreeSet gives callers the ids in natural string order. Wrapping the copy
        // makes it read-only, and it does not follow later changes in the service.
        return Collections.unmodifiableSet(new TreeSet<>(workstations.machineIds()));
    }

    @Override
    public Optional<MachineInfo> machine(String machineId) {
        Objects.requireNonNull(machineId, "machineId");
        // An unknown machine id gives an empty Optional, not an exception.
        return workstations.machine(machineId).map(BukkitCustomWorkstationsApi::machineInfo);
    }

    @Override
    public List<RecipeInfo> recipes(String machineId) {
        Objects.requireNonNull(machineId, "machineId");
        // An unknown machine gives an empty list rather than a failure. Recipes keep the order of
        // the machine definition's list.
        return workstations.machine(machineId)
                .map(machine -> machine.recipes().stream()
                        .map(recipe -> recipeInfo(machine, recipe))
                        .toList())
                .orElseGet(List::of);
    }

    @Override
    public Optional<RecipeInfo> recipe(String machineId, String recipeId) {
        Objects.requireNonNull(machineId, "machineId");
        Objects.requireNonNull(recipeId, "recipeId");
        // The result is empty if either the machine or the recipe id is unknown.
        return workstations.machine(machineId)
                .flatMap(machine -> findRecipe(machine, recipeId)
                        .map(recipe -> recipeInfo(machine, recipe)));
    }

    @Override
    public CompletionStage<OpenResult> openWorkstation(Player player, String machineId) {
        return open(player, machineId, MenuView.WORKSTATION, null);
    }

    @Override
    public CompletionStage<OpenResult> openRecipeCatalog(Player player, String machineId) {
        return open(player, machineId, MenuView.CATALOG_CATEGORIES, null);
    }

    @Override
    public CompletionStage<OpenResult> openRecipeDetails(
            Player player,
            String machineId,
            String ingredientId) {
        // Only this variant takes an ingredient; the other open methods pass null for it.
        Objects.requireNonNull(ingredientId, "ingredientId");
        return open(player, machineId, MenuView.CATALOG_RECIPES, ingredientId);
    }

    @Override
    public CompletionStage<OpenResult> openSearch(Player player) {
        // No machine id is needed because search acts on whatever session the player already has.
        // An offline player yields PLAYER_OFFLINE, and a scheduler refusal yields
        // SCHEDULING_FAILED.
        return schedule(
                player,
                OpenResult.PLAYER_OFFLINE,
                OpenResult.SCHEDULING_FAILED,
                future -> openSearchOnPlayerThread(player, future));
    }

    @Override
    public CompletionStage<CraftResult> craft(
            Player player,
            String machineId,
            String recipeId,
            int outputIndex,
            CraftAmount amount) {
        // The player is null-checked inside schedule. outputIndex is checked later, on the player
        // thread, against the resolved recipe.
        Objects.requireNonNull(machineId, "machineId");
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(amount, "amount");
        return schedule(
                player,
                CraftResult.PLAYER_OFFLINE,
                CraftResult.SCHEDULING_FAILED,
                future -> craftOnPlayerThread(
                        player,
                        machineId,
                        recipeId,
                        outputIndex,
                        amount,
                        future));
    }

    /**
     * Unlike search and craft, this path does not use schedule. The workstation service runs its
     * own checks and reports through the callback, whose internal result openResult translates.
     */
    private CompletionStage<OpenResult> open(
            Player player,
            String machineId,
            MenuView view,
            String ingredientId) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(machineId, "machineId");
        var future = new CompletableFuture<OpenResult>();
        try {
            workstations.requestOpen(
                    player,
                    machineId,
                    view,
                    ingredientId,
                    false,
                    result -> future.complete(openResult(result)));
        } catch (RuntimeException | LinkageError exception) {
            // Only an exception thrown while making the request is caught here. The future is
            // completed with FAILED so the caller does not wait forever.
            logger.log(
                    Level.SEVERE,
                    "Could not schedule an API menu request for '" + machineId + "'.",
                    exception);
            future.complete(OpenResult.FAILED);
        }
        return future;
    }

    /**
     * Runs on the player's thread. It checks, in order, that a session exists, that it is current
     * and open, and that search is enabled and then available. It fires the event last, and each
     * failed check completes the future with its own result.
     */
    private void openSearchOnPlayerThread(
            Player player,
            CompletableFuture<OpenResult> future) {
        WorkstationSession session = sessions.current(player);
        if (session == null) {
            future.complete(OpenResult.NO_ACTIVE_SESSION);
            return;
        }
        // A session that is stale or already closed is reported as BUSY.
        if (!workstations.isCurrent(player, session) || !session.isOpen()) {
            future.complete(OpenResult.BUSY);
            return;
        }
        if (!sessions.searchEnabled(session)) {
            future.complete(OpenResult.SEARCH_DISABLED);
            return;
        }
        if (!sessions.searchAvailable(session)) {
            future.complete(OpenResult.SEARCH_UNAVAILABLE);
            return;
        }
        // The event fires before anything opens, so a listener can cancel the search. The event
        // carries the session's machine and its selected input.
        var event = new WorkstationOpenEvent(
                player,
                session.machine().id(),
                MenuType.SEARCH,
                session.selectedInputId());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            future.complete(OpenResult.CANCELLED);
            return;
        }
        // Opening finishes later through the callback, whose boolean becomes OPENED or FAILED.
        sessions.openSearch(
                player,
                session,
                opened -> future.complete(opened ? OpenResult.OPENED : OpenResult.FAILED));
    }

    /**
     * Runs on the player's thread and validates the request step by step against the player's live
     * session before handing the chosen output to the craft service.
     */
    private void craftOnPlayerThread(
            Player player,
            String machineId,
            String recipeId,
            int outputIndex,
            CraftAmount amount,
            CompletableFuture<CraftResult> future) {
        WorkstationSession session = sessions.current(player);
        if (session == null) {
            future.complete(CraftResult.NO_ACTIVE_SESSION);
            return;
        }
        // A caller can only craft for the machine the player currently has open. A different id
        // gives WRONG_MACHINE even if that machine exists.
        if (!session.machine().id().equals(machineId)) {
            future.complete(CraftResult.WRONG_MACHINE);
            return;
        }
        if (!workstations.isCurrent(player, session)) {
            future.complete(CraftResult.STALE_SESSION);
            return;
        }
        RecipeDefinition recipe = findRecipe(session.machine(), recipeId).orElse(null);
        if (recipe == null) {
            future.complete(CraftResult.UNKNOWN_RECIPE);
            return;
        }
        // For a recipe with two outputs, indexes 0 and 1 are accepted, while -1 or 2 give
        // UNKNOWN_OUTPUT. This keeps the list lookup below from throwing.
        if (outputIndex < 0 || outputIndex >= recipe.outputs().size()) {
            future.complete(CraftResult.UNKNOWN_OUTPUT);
            return;
        }
        // MAXIMUM maps to MAX_TO_INVENTORY, and every other CraftAmount maps to SINGLE_TO_CURSOR.
        TransactionResult result = crafting.execute(
                player,
                session,
                new RecipeOutput(recipe, recipe.outputs().get(outputIndex)),
                amount == CraftAmount.MAXIMUM
                        ? CraftMode.MAX_TO_INVENTORY
                        : CraftMode.SINGLE_TO_CURSOR);
        future.complete(craftResult(result));
    }

    /**
     * Runs a task on the player's scheduler and gives it a future to complete. retiredResult
     * covers a player who is offline now or whose task is retired. rejectedResult covers a
     * scheduler that refuses or throws, and a task that throws.
     */
    private <T> CompletionStage<T> schedule(
            Player player,
            T retiredResult,
            T rejectedResult,
            Consumer<CompletableFuture<T>> task) {
        Objects.requireNonNull(player, "player");
        var future = new CompletableFuture<T>();
        // An offline player is answered at once with retiredResult, and nothing is scheduled.
        if (!player.isOnline()) {
            future.complete(retiredResult);
            return future;
        }
        boolean scheduled;
        try {
            // The task may be retired after this online check. Always provide a
            // retired callback so API futures cannot be stranded.
            scheduled = scheduler.player(
                    player,
                    () -> {
                        try {
                            task.accept(future);
                        } catch (RuntimeException | LinkageError exception) {
                            logger.log(
                                    Level.SEVERE,
                                    "A CustomWorkstations API player task failed for "
                                            + player.getName() + '.',
                                    exception);
                            future.complete(rejectedResult);
                        }
                    },
                    () -> future.complete(retiredResult));
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.SEVERE,
                    "Could not schedule a CustomWorkstations API task for "
                            + player.getName() + '.',
                    exception);
            future.complete(rejectedResult);
            return future;
        }
        // A false return means the scheduler declined the task without throwing, and it is
        // reported the same way as a scheduling exception.
        if (!scheduled) {
            future.complete(rejectedResult);
        }
        return future;
    }

    /**
     * The permission node is always present. The recipe count is the size of the machine's recipe
     * list.
     */
    static MachineInfo machineInfo(MachineDefinition machine) {
        return new MachineInfo(
                machine.id(),
                machine.displayName(),
                machine.provider().configId(),
                Optional.of(PermissionNodes.machineUse(machine)),
                machine.recipes().size());
    }

    /**
     * Each output's index is its position in the recipe's list, the same index that craft accepts.
     * For example, the second output is reported with index 1.
     */
    static RecipeInfo recipeInfo(MachineDefinition machine, RecipeDefinition recipe) {
        List<OutputInfo> outputs = new ArrayList<>(recipe.outputs().size());
        for (int index = 0; index < recipe.outputs().size(); index++) {
            OutputDefinition output = recipe.outputs().get(index);
            outputs.add(new OutputInfo(
                    index,
                    output.itemId(),
                    output.amount()));
        }
        return new RecipeInfo(
                recipe.id(),
                new IngredientInfo(
                        recipe.input().itemId(),
                        recipe.input().amount(),
                        recipe.input().reference() instanceof ItemTagReference),
                outputs,
                Optional.of(PermissionNodes.recipeCraftGroup(machine, recipe)));
    }

    static OpenResult openResult(WorkstationOpenResult result) {
        // The switch has no default, so every WorkstationOpenResult constant must be mapped here
        // or the code does not compile.
        return switch (result) {
            case OPENED -> OpenResult.OPENED;
            case PLAYER_OFFLINE -> OpenResult.PLAYER_OFFLINE;
            case UNKNOWN_MACHINE -> OpenResult.UNKNOWN_MACHINE;
            case UNKNOWN_INGREDIENT -> OpenResult.UNKNOWN_INGREDIENT;
            case NO_PERMISSION -> OpenResult.NO_PERMISSION;
            case BUSY -> OpenResult.BUSY;
            case CANCELLED -> OpenResult.CANCELLED;
            case UNAVAILABLE -> OpenResult.UNAVAILABLE;
            case SCHEDULING_FAILED -> OpenResult.SCHEDULING_FAILED;
            case FAILED -> OpenResult.FAILED;
        };
    }

    static CraftResult craftResult(TransactionResult result) {
        // Most names carry over directly. SUCCESS becomes CRAFTED, PROVIDER_ERROR becomes
        // UNAVAILABLE, and INTERNAL_ERROR becomes FAILED.
        return switch (result) {
            case SUCCESS -> CraftResult.CRAFTED;
            case BUSY -> CraftResult.BUSY;
            case STALE_SESSION -> CraftResult.STALE_SESSION;
            case NO_PERMISSION -> CraftResult.NO_PERMISSION;
            case INVALID_INPUT -> CraftResult.INVALID_INPUT;
            case CURSOR_BLOCKED -> CraftResult.CURSOR_BLOCKED;
            case INVENTORY_FULL -> CraftResult.INVENTORY_FULL;
            case CANCELLED -> CraftResult.CANCELLED;
            case PROVIDER_ERROR -> CraftResult.UNAVAILABLE;
            case INTERNAL_ERROR -> CraftResult.FAILED;
        };
    }

    private static Optional<RecipeDefinition> findRecipe(
            MachineDefinition machine,
            String recipeId) {
        // Scans the recipes in list order with a case-sensitive match. If two recipes share an id,
        // the first one wins.
        return machine.recipes().stream()
                .filter(recipe -> recipe.id().equals(recipeId))
                .findFirst();
    }
}
