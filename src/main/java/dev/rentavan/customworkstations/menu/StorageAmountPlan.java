package dev.rentavan.customworkstations.menu;

import java.util.Arrays;
import java.util.Optional;

/**
 * Deterministic assignment of an item amount into inventory slots.
 *
 * <p>The plan first fills compatible existing stacks and then uses empty slots in inventory order.
 * It carries only amounts.</p>
 *
 * @param amounts     final amount of every slot, indexed like the original contents
 * @param movedAmount positive amount placed by this plan
 */
record StorageAmountPlan(int[] amounts, int movedAmount) {

    /** Amount snapshot of one inventory slot. */
    record Slot(int amount, int maximum, boolean compatible, boolean empty) {
        Slot {
            if (amount < 0 || maximum < 1 || amount > maximum) {
                throw new IllegalArgumentException("invalid storage slot amounts");
            }
            if (empty && amount != 0) {
                throw new IllegalArgumentException("an empty slot cannot contain items");
            }
        }
    }

    StorageAmountPlan {
        amounts = Arrays.copyOf(amounts, amounts.length);
        if (movedAmount < 1) {
            throw new IllegalArgumentException("movedAmount must be positive");
        }
    }

    /** Assign as much of the requested amount as fits, or return empty when nothing can move. */
    static Optional<StorageAmountPlan> into(Slot[] slots, int requestedAmount) {
        if (requestedAmount < 1) {
            return Optional.empty();
        }
        int[] updated = Arrays.stream(slots).mapToInt(Slot::amount).toArray();
        int remaining = requestedAmount;
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            boolean emptyPass = pass == 1;
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                Slot slot = slots[index];
                if (!slot.compatible() || slot.empty() != emptyPass) {
                    continue;
                }
                int moved = Math.min(remaining, slot.maximum() - updated[index]);
                updated[index] += moved;
                remaining -= moved;
            }
        }
        int moved = requestedAmount - remaining;
        return moved == 0 ? Optional.empty() : Optional.of(new StorageAmountPlan(updated, moved));
    }

    /** Total compatible free capacity represented by a slot snapshot. */
    static int capacity(Slot[] slots) {
        long capacity = 0L;
        for (Slot slot : slots) {
            if (slot.compatible()) {
                capacity += slot.maximum() - slot.amount();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, capacity);
    }

    @Override
    public int[] amounts() {
        return Arrays.copyOf(amounts, amounts.length);
    }
}
