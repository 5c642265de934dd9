/*
 * Performs one craft as an all-or-nothing change. execute takes the session's mutation lock and
 * rechecks the session, permissions and input. It then builds one output stack through the
 * ProviderRegistry and dispatches by mode. Both modes plan against snapshots first and only then
 * mutate, in a fixed order: session input, escrow, then cursor or storage. If anything throws
 * after the input has changed, the rollback restores input, escrow and the cursor or storage from
 * the snapshots, and any restore failures are attached as suppressed exceptions. Provider errors
 * become PROVIDER_ERROR and other runtime failures INTERNAL_ERROR.
 */
package dev.rentavan.customworkstations.recipe;

import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.menu.InputEscrow;
import dev.rentavan.customworkstations.menu.StackMove;
import dev.rentavan.customworkstations.menu.StorageTransfer;
import dev.rentavan.customworkstations.menu.WorkstationSession;
import dev.rentavan.customworkstations.permission.Permissions;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Validates one recipe against the live input and performs all resulting mutations. */
public final class RecipeTransaction {

    private final ProviderRegistry providers;
    /**
     * Persists the player's current workstation input and returns false when that fails. The
     * package-private constructor lets it be supplied directly instead of via InputEscrow.
     */
    private final BiPredicate<Player, ItemStack> escrowStore;
    private final Logger logger;

    public RecipeTransaction(ProviderRegistry providers, InputEscrow escrow, Logger logger) {
        this(providers, escrow::store, logger);
    }

    RecipeTransaction(
            ProviderRegistry providers,
            BiPredicate<Player, ItemStack> escrowStore,
            Logger logger
    ) {
        this.providers = providers;
        this.escrowStore = escrowStore;
        this.logger = logger;
    }

    public TransactionResult execute(
            Player player,
            WorkstationSession session,
            RecipeOutput choice,
            CraftMode mode,
            BiPredicate<Player, WorkstationSession> sessionValidator
    ) {
        // Returns before the try block so that endMutation is never called for a lock this call
        // did not take.
        if (!session.beginMutation()) {
            return TransactionResult.BUSY;
        }
        try {
            // Checked again under the lock because CraftService's own check ran before the event,
            // and listeners may have changed state since then.
            if (!sessionValidator.test(player, session)
                    || player.getOpenInventory().getTopInventory() != session.inventory()) {
                return TransactionResult.STALE_SESSION;
            }
            if (!Permissions.canUse(player, session.machine())
                    || !Permissions.canCraft(player, session.machine(), choice)) {
                return TransactionResult.NO_PERMISSION;
            }
            ItemStack input = session.input();
            int requiredInput = choice.recipe().input().amount();
            // The input must match the recipe's reference and hold a usable amount, as defined by
            // validInputAmount.
            if (input == null
                    || !providers.matches(
                    session.machine().provider(),
                    input,
                    choice.recipe().input().reference()
            )
                    || !validInputAmount(input, requiredInput)) {
                return TransactionResult.INVALID_INPUT;
            }
            // Built once with the per-craft output amount. In MAX_TO_INVENTORY mode it serves as
            // the template for the planned total.
            ItemStack output = providers.createItem(
                    session.machine().provider(),
                    choice.output().item(),
                    choice.output().amount()
            );
            return switch (mode) {
                case SINGLE_TO_CURSOR -> craftToCursor(player, session, choice, input, output);
                case MAX_TO_INVENTORY -> craftToInventory(player, session, choice, input, output);
            };
        } catch (ProviderItemException exception) {
            // Provider failures are logged as a warning without a stack trace, while unexpected
            // errors below are logged as severe with one.
            logger.log(Level.WARNING,
                    "Provider transaction failed for workstation '" + session.machine().id()
                            + "': " + exception.getMessage());
            return TransactionResult.PROVIDER_ERROR;
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.SEVERE,
                    "Craft transaction failed for workstation '" + session.machine().id() + "'",
                    exception
            );
            return TransactionResult.INTERNAL_ERROR;
        } finally {
            // Releases the lock on every path, including the early returns inside the try.
            session.endMutation();
        }
    }

    private TransactionResult craftToCursor(
            Player player,
            WorkstationSession session,
            RecipeOutput choice,
            ItemStack input,
            ItemStack output
    ) {
        // Snapshots are taken before any mutation so that a rollback can restore the exact prior
        // state.
        ItemStack inputSnapshot = input.clone();
        ItemStack cursorSnapshot = copy(player.getItemOnCursor());
        // Plans moving the whole output onto a copy of the cursor. If any of it would be left in
        // the source, the craft is blocked instead of dropping or splitting output.
        Optional<StackMove> planned = StackMove.into(output, cursorSnapshot);
        if (planned.isEmpty() || !empty(planned.orElseThrow().source())) {
            return TransactionResult.CURSOR_BLOCKED;
        }
        StackMove transfer = planned.orElseThrow();
        // A single craft consumes exactly the recipe's input amount. The result is null when the
        // input is used up.
        ItemStack remaining = remaining(input, choice.recipe().input().amount());
        boolean mutated = false;
        try {
            // A rejected replacement returns STALE_SESSION with nothing changed, because mutated
            // is still false.
            if (!session.replaceInputAfterCraft(remaining)) {
                return TransactionResult.STALE_SESSION;
            }
            // Set only after the input has actually changed, so rollback runs only when there is
            // something to undo.
            mutated = true;
            if (!escrowStore.test(player, remaining)) {
                throw new IllegalStateException("Could not persist the updated workstation input");
            }
            // The cursor is written last, so an escrow failure throws before the cursor changes.
            player.setItemOnCursor(transfer.target());
            return TransactionResult.SUCCESS;
        } catch (RuntimeException | LinkageError exception) {
            if (mutated) {
                rollbackCursor(player, session, inputSnapshot, cursorSnapshot, exception);
            }
            // Rethrown after rollback so that execute logs it and returns INTERNAL_ERROR.
            throw exception;
        }
    }

    private TransactionResult craftToInventory(
            Player player,
            WorkstationSession session,
            RecipeOutput choice,
            ItemStack input,
            ItemStack output
    ) {
        ItemStack inputSnapshot = input.clone();
        ItemStack[] storageSnapshot = copy(player.getInventory().getStorageContents());
        // For example, input 10, 2 per craft, 3 output per craft and 20 free capacity give min(5,
        // 6) = 5 crafts, consuming 10 and producing 15.
        Optional<CraftBatchPlan> planned = CraftBatchPlan.maximum(
                input.getAmount(),
                choice.recipe().input().amount(),
                choice.output().amount(),
                StorageTransfer.capacity(storageSnapshot, output)
        );
        // The input amount was already validated as enough for one craft, so an empty plan means
        // not even one craft's output fits.
        if (planned.isEmpty()) {
            return TransactionResult.INVENTORY_FULL;
        }
        CraftBatchPlan plan = planned.orElseThrow();
        StorageTransfer transfer = StorageTransfer.into(
                        storageSnapshot,
                        output,
                        plan.producedOutput()
                )
                .orElseThrow(() -> new IllegalStateException(
                        "The planned craft output no longer fits"
                ));
        // A partial fit is treated as an internal error, raised before anything is mutated.
        if (transfer.movedAmount() != plan.producedOutput()) {
            throw new IllegalStateException(
                    "The storage transfer accepted only part of the planned craft output"
            );
        }
        ItemStack remaining = remaining(input, plan.consumedInput());
        boolean mutated = false;
        try {
            if (!session.replaceInputAfterCraft(remaining)) {
                return TransactionResult.STALE_SESSION;
            }
            mutated = true;
            if (!escrowStore.test(player, remaining)) {
                throw new IllegalStateException("Could not persist the updated workstation input");
            }
            // The whole storage is replaced with the planned contents computed from the snapshot.
            player.getInventory().setStorageContents(transfer.contents());
            return TransactionResult.SUCCESS;
        } catch (RuntimeException | LinkageError exception) {
            if (mutated) {
                rollbackStorage(player, session, inputSnapshot, storageSnapshot, exception);
            }
            throw exception;
        }
    }

    private void rollbackCursor(
            Player player,
            WorkstationSession session,
            ItemStack input,
            ItemStack cursor,
            Throwable failure
    ) {
        restoreInput(player, session, input, failure);
        try {
            // A failure here is attached to the original exception so that the original is still
            // the one rethrown.
            player.setItemOnCursor(cursor);
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    private void rollbackStorage(
            Player player,
            WorkstationSession session,
            ItemStack input,
            ItemStack[] storage,
            Throwable failure
    ) {
        restoreInput(player, session, input, failure);
        try {
            // Sets a fresh copy of the snapshot rather than the snapshot array itself.
            player.getInventory().setStorageContents(copy(storage));
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    private void restoreInput(
            Player player,
            WorkstationSession session,
            ItemStack input,
            Throwable failure
    ) {
        try {
            // Each restore failure is recorded as suppressed rather than thrown, so the escrow and
            // the cursor or storage are still restored afterwards.
            if (!session.replaceInputAfterCraft(input)) {
                failure.addSuppressed(new IllegalStateException(
                        "The workstation input rejected its snapshot"
                ));
            }
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
        if (!escrowStore.test(player, input)) {
            failure.addSuppressed(new IllegalStateException(
                    "Could not restore the workstation escrow snapshot"
            ));
        }
    }

    /**
     * For example, amount 5 with 2 consumed gives a clone of 3. Consuming 5 gives null, meaning an
     * empty input slot.
     */
    private ItemStack remaining(ItemStack input, int consumed) {
        int amount = input.getAmount() - consumed;
        if (amount <= 0) {
            return null;
        }
        ItemStack remaining = input.clone();
        remaining.setAmount(amount);
        return remaining;
    }

    private ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            result[index] = copy(contents[index]);
        }
        return result;
    }

    /**
     * Treats null, air and non-positive amounts alike as empty.
     */
    private boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /**
     * With a maximum stack size of 64 and 4 required, amount 3 is rejected and 4 through 64 are
     * accepted. A requirement above 64, or a maximum of 0, is always rejected.
     */
    static boolean validInputAmount(ItemStack input, int required) {
        if (input == null || required < 1) {
            return false;
        }
        int maximum = input.getMaxStackSize();
        return maximum > 0
                && required <= maximum
                && input.getAmount() >= required
                && input.getAmount() <= maximum;
    }
}
