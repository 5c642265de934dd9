/*
 * Moves items between a workstation's single input stack and the player's inventory or cursor, for
 * shift-clicks and plain left and right clicks. Each public operation claims the session with
 * beginMutation and snapshots everything it may change. It then plans the move, replaces the
 * input, persists the new input through the escrow, and only after that writes the player's side.
 * Any runtime or linkage error triggers a best-effort rollback of the input, the player's side and
 * the escrow from the snapshots, and the error is logged.
 */
package dev.rentavan.customworkstations.menu;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class InputController {
    private final Logger logger;
    private final InputEscrow escrow;

    InputController(Logger logger, InputEscrow escrow) {
        this.logger = logger;
        this.escrow = escrow;
    }

    boolean shiftOut(Player player, WorkstationSession session) {
        // A refused claim returns before the try, so endMutation in finally runs only for a
        // session this call claimed.
        if (!session.beginMutation()) return false;
        ItemStack inputBefore = null;
        ItemStack[] storageBefore = null;
        // Rollback waits until both snapshots exist, because restoring from still-null snapshots
        // would empty the input or the storage.
        boolean snapshotsReady = false;
        try {
            inputBefore = session.input();
            storageBefore = copy(player.getInventory().getStorageContents());
            snapshotsReady = true;
            if (empty(inputBefore)) return false;

            Optional<StorageTransfer> planned =
                    StorageTransfer.into(storageBefore, inputBefore, inputBefore.getAmount());
            if (planned.isEmpty()) return false;
            StorageTransfer transfer = planned.orElseThrow();
            ItemStack remaining =
                    withAmount(inputBefore, inputBefore.getAmount() - transfer.movedAmount());
            if (!session.replaceInput(remaining)) return false;
            // The escrow must persist before the player's storage is written, so a persistence
            // failure rolls back while the storage is still unchanged.
            if (!escrow.store(player, remaining)) {
                throw new IllegalStateException("Could not persist the updated workstation input");
            }
            player.getInventory().setStorageContents(transfer.contents());
            return true;
        } catch (RuntimeException | LinkageError exception) {
            if (snapshotsReady) {
                restoreInput(session, inputBefore, exception);
                restoreStorage(player, storageBefore, exception);
                restoreEscrow(player, inputBefore, exception);
            }
            logger.log(Level.SEVERE,
                    "Could not return a workstation input to " + player.getName()
                            + "'s inventory; rollback was attempted.", exception);
            return false;
        } finally {
            session.endMutation();
        }
    }

    boolean shiftInto(Player player, WorkstationSession session, Inventory source, int slot) {
        if (!session.beginMutation()) return false;
        ItemStack sourceBefore = null;
        ItemStack inputBefore = null;
        boolean snapshotsReady = false;
        try {
            // The source slot is copied so rollback can restore it after the slot is rewritten.
            sourceBefore = copy(source.getItem(slot));
            inputBefore = session.input();
            snapshotsReady = true;
            Optional<StackMove> planned = StackMove.into(sourceBefore, inputBefore);
            if (planned.isEmpty()) return false;
            StackMove move = planned.orElseThrow();
            if (!session.replaceInput(move.target())) return false;
            if (!escrow.store(player, move.target())) {
                throw new IllegalStateException("Could not persist the updated workstation input");
            }
            // The source slot receives the leftover only after the input has been replaced and
            // persisted.
            source.setItem(slot, move.source());
            return true;
        } catch (RuntimeException | LinkageError exception) {
            if (snapshotsReady) {
                restoreInput(session, inputBefore, exception);
                restoreSlot(source, slot, sourceBefore, exception);
                restoreEscrow(player, inputBefore, exception);
            }
            logger.log(Level.SEVERE,
                    "Could not move a stack into workstation '" + session.machine().id()
                            + "'; inventory rollback was attempted.", exception);
            return false;
        } finally {
            session.endMutation();
        }
    }

    boolean click(Player player, WorkstationSession session, boolean rightClick) {
        if (!session.beginMutation()) return false;
        ItemStack inputBefore = null;
        ItemStack cursorBefore = null;
        boolean snapshotsReady = false;
        try {
            inputBefore = session.input();
            cursorBefore = copy(player.getItemOnCursor());
            snapshotsReady = true;
            // The helpers change the input and cursor themselves and report whether anything
            // changed; an unchanged click skips the escrow.
            boolean changed = rightClick
                    ? rightClick(player, session, inputBefore, cursorBefore)
                    : leftClick(player, session, inputBefore, cursorBefore);
            // The escrow gets the input as it stands now. The cursor has already been changed, so
            // a failed store rolls the cursor back too.
            if (changed && !escrow.store(player, session.input())) {
                throw new IllegalStateException("Could not persist the updated workstation input");
            }
            return changed;
        } catch (RuntimeException | LinkageError exception) {
            if (snapshotsReady) {
                restoreInput(session, inputBefore, exception);
                restoreCursor(player, cursorBefore, exception);
                restoreEscrow(player, inputBefore, exception);
            }
            logger.log(Level.SEVERE,
                    "Could not update the input of workstation '" + session.machine().id()
                            + "'; inventory rollback was attempted.", exception);
            return false;
        } finally {
            session.endMutation();
        }
    }

    private boolean rightClick(Player player, WorkstationSession session,
                               ItemStack input, ItemStack cursor) {
        boolean inputEmpty = empty(input);
        boolean cursorEmpty = empty(cursor);
        // A right-click with items on the cursor places one of them onto an empty or similar input
        // stack.
        if (!cursorEmpty && (inputEmpty || input.isSimilar(cursor))) {
            int currentAmount = inputEmpty ? 0 : input.getAmount();
            // The cap comes from the stack that will hold the items, which is the cursor's stack
            // when the input is empty. Example: an input of 63 with a maximum of 64 becomes 64; at
            // 64 nothing happens.
            int maximum = inputEmpty ? cursor.getMaxStackSize() : input.getMaxStackSize();
            if (currentAmount >= maximum) return false;
            ItemStack updatedInput = inputEmpty ? cursor.clone() : input.clone();
            updatedInput.setAmount(currentAmount + 1);
            if (!session.replaceInput(updatedInput)) return false;
            // A cursor of 1 becomes null through withAmount.
            player.setItemOnCursor(withAmount(cursor, cursor.getAmount() - 1));
            return true;
        }
        if (cursorEmpty && !inputEmpty) {
            // The cursor takes the larger half of the input.
            int takenAmount = (input.getAmount() + 1) / 2;
            // Example: an input of 5 gives the cursor 3 and leaves 2; an input of 1 gives 1 and
            // withAmount clears the input.
            if (!session.replaceInput(withAmount(input, input.getAmount() - takenAmount))) return false;
            player.setItemOnCursor(withAmount(input, takenAmount));
            return true;
        }
        return false;
    }

    private boolean leftClick(Player player, WorkstationSession session,
                              ItemStack input, ItemStack cursor) {
        boolean inputEmpty = empty(input);
        boolean cursorEmpty = empty(cursor);
        // Left-click cases in order: pick up the whole input, put the whole cursor down, merge
        // similar stacks, otherwise swap the two; when both are empty nothing happens.
        if (cursorEmpty && !inputEmpty) {
            if (!session.replaceInput(null)) return false;
            player.setItemOnCursor(input);
            return true;
        }
        if (!cursorEmpty && inputEmpty) {
            if (!session.replaceInput(cursor)) return false;
            player.setItemOnCursor(null);
            return true;
        }
        if (!cursorEmpty && input.isSimilar(cursor)) {
            Optional<StackMove> planned = StackMove.into(cursor, input);
            if (planned.isEmpty()) return false;
            StackMove move = planned.orElseThrow();
            if (!session.replaceInput(move.target())) return false;
            player.setItemOnCursor(move.source());
            return true;
        }
        // Dissimilar stacks swap places.
        if (!cursorEmpty) {
            if (!session.replaceInput(cursor)) return false;
            player.setItemOnCursor(input);
            return true;
        }
        return false;
    }

    private ItemStack withAmount(ItemStack item, int amount) {
        // Non-positive amounts yield null, which callers use to clear the input or the cursor.
        if (item == null || amount <= 0) return null;
        ItemStack result = item.clone();
        result.setAmount(amount);
        return result;
    }

    private ItemStack copy(ItemStack item) { return item == null ? null : item.clone(); }

    /**
     * Every element is cloned, so the snapshot does not share stacks with the live inventory.
     */
    private ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            result[index] = copy(contents[index]);
        }
        return result;
    }

    /**
     * restoreInput, restoreSlot, restoreCursor and restoreStorage each catch their own failure and
     * record it as suppressed on the original error, so one failed restore does not stop the later
     * ones.
     */
    private void restoreInput(WorkstationSession session, ItemStack snapshot, Throwable failure) {
        try {
            if (!session.replaceInput(snapshot)) {
                failure.addSuppressed(
                        new IllegalStateException("The workstation input rejected its snapshot"));
            }
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    private void restoreSlot(Inventory inventory, int slot, ItemStack snapshot, Throwable failure) {
        try {
            inventory.setItem(slot, snapshot);
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    private void restoreCursor(Player player, ItemStack snapshot, Throwable failure) {
        try {
            player.setItemOnCursor(snapshot);
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    private void restoreStorage(Player player, ItemStack[] snapshot, Throwable failure) {
        try {
            // A fresh copy is passed, so the snapshot array itself is not handed to the inventory.
            player.getInventory().setStorageContents(copy(snapshot));
        } catch (RuntimeException | LinkageError restoreFailure) {
            failure.addSuppressed(restoreFailure);
        }
    }

    private void restoreEscrow(Player player, ItemStack snapshot, Throwable failure) {
        // A false return from the escrow is recorded as a suppressed exception on the original
        // error.
        if (!escrow.store(player, snapshot)) {
            failure.addSuppressed(
                    new IllegalStateException("Could not restore the workstation escrow snapshot"));
        }
    }

    private boolean empty(ItemStack item) {
        // Null, air and non-positive amounts all count as empty.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
