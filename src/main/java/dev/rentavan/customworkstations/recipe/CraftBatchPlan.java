/*
 * Computes how many whole crafts fit both the available input and the free output space, together
 * with the matching amounts of input consumed and output produced.
 */
package dev.rentavan.customworkstations.recipe;

import java.util.Optional;

/** Planned amounts consumed and produced by one craft request. */
record CraftBatchPlan(int crafts, int consumedInput, int producedOutput) {

    /**
     * Every plan therefore performs at least one craft and moves a positive amount each way.
     */
    CraftBatchPlan {
        if (crafts < 1 || consumedInput < 1 || producedOutput < 1) {
            throw new IllegalArgumentException("craft plan amounts must be positive");
        }
    }

    static Optional<CraftBatchPlan> maximum(
            int inputAmount,
            int inputPerCraft,
            int outputPerCraft,
            int outputCapacity
    ) {
        if (inputAmount < 1 || inputPerCraft < 1 || outputPerCraft < 1 || outputCapacity < 1) {
            return Optional.empty();
        }
        // For example, input 10, 3 per craft, 4 output per craft and capacity 10 give min(3, 2) =
        // 2 crafts, consuming 6 and producing 8.
        int crafts = Math.min(inputAmount / inputPerCraft, outputCapacity / outputPerCraft);
        if (crafts < 1) {
            return Optional.empty();
        }
        return Optional.of(new CraftBatchPlan(
                crafts,
                crafts * inputPerCraft,
                crafts * outputPerCraft
        ));
    }
}
