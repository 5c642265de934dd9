/*
 * Plans the insertion of an item into a snapshot of storage slots and produces new slot contents
 * plus the amount actually moved. Each slot is described to StorageAmountPlan by its current
 * amount, its max stack size, whether it is similar to the item and whether it was empty. The
 * plan's per-slot amounts are then written into cloned stacks. Contents are cloned on construction
 * and on every read, so neither the caller's array nor any returned array shares stacks with the
 * record.
 */
package dev.rentavan.customworkstations.menu;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Defensive result of transferring an item into a storage inventory.
 *
 * @param contents    cloned storage contents after the transfer
 * @param movedAmount positive amount moved into the storage
 */
public record StorageTransfer(ItemStack[] contents, int movedAmount) {

    public StorageTransfer {
        contents = copy(Objects.requireNonNull(contents, "contents"));
        // A transfer that moves nothing cannot be built; into returns an empty Optional for that
        // case instead.
        if (movedAmount < 1) {
            throw new IllegalArgumentException("movedAmount must be positive");
        }
    }

    /**
     * Add one item representation into a storage snapshot while preserving slot order.
     */
    public static Optional<StorageTransfer> into(ItemStack[] currentContents, ItemStack item, int requestedAmount) {
        Objects.requireNonNull(currentContents, "currentContents");
        if (empty(item) || requestedAmount < 1) {
            return Optional.empty();
        }

        Optional<StorageAmountPlan> plan = StorageAmountPlan.into(slots(currentContents, item), requestedAmount);
        if (plan.isEmpty()) {
            return Optional.empty();
        }

        StorageAmountPlan assignment = plan.orElseThrow();
        // Works on cloned stacks so that currentContents is left untouched even when slots are
        // replaced below.
        ItemStack[] updated = copy(currentContents);
        int[] amounts = assignment.amounts();
        for (int i = 0; i < updated.length; i++) {
            ItemStack current = updated[i];
            int currentAmount = empty(current) ? 0 : current.getAmount();
            // Slots whose planned amount equals what they already hold keep their cloned stack
            // unchanged.
            if (amounts[i] == currentAmount) {
                continue;
            }
            // An empty slot is filled with a clone of item and a filled slot with a clone of its
            // own stack, then resized. For example, a slot holding 10 that is planned at 16
            // becomes a copy of that stack with amount 16.
            ItemStack replacement = empty(current) ? item.clone() : current.clone();
            replacement.setAmount(amounts[i]);
            updated[i] = replacement;
        }
        return Optional.of(new StorageTransfer(updated, assignment.movedAmount()));
    }

    /** Return total compatible free capacity, or zero for an invalid item representation. */
    public static int capacity(ItemStack[] contents, ItemStack item) {
        Objects.requireNonNull(contents, "contents");
        return empty(item) ? 0 : StorageAmountPlan.capacity(slots(contents, item));
    }

    @Override
    public ItemStack[] contents() {
        return copy(contents);
    }

    private static ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            result[i] = contents[i] == null ? null : contents[i].clone();
        }
        return result;
    }

    private static StorageAmountPlan.Slot[] slots(ItemStack[] contents, ItemStack item) {
        StorageAmountPlan.Slot[] slots = new StorageAmountPlan.Slot[contents.length];
        for (int i = 0; i < contents.length; i++) {
            ItemStack current = contents[i];
            if (empty(current)) {
                // An empty slot has no stack of its own, so it uses the inserted item's max stack
                // size. It passes true where filled slots pass their isSimilar result.
                slots[i] = new StorageAmountPlan.Slot(0, item.getMaxStackSize(), true, true);
            } else {
                slots[i] = new StorageAmountPlan.Slot(
                        current.getAmount(),
                        current.getMaxStackSize(),
                        current.isSimilar(item),
                        false);
            }
        }
        return slots;
    }

    private static boolean empty(ItemStack item) {
        // Null, air and non-positive amounts all count as empty, both for slots and for the item
        // being inserted.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
