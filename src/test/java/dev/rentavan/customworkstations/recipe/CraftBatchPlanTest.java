package dev.rentavan.customworkstations.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** A shift-click craft is limited by the input and by the room for the outputs; it never crafts a part. */
class CraftBatchPlanTest {

    @Test
    void maximumIsBoundByInputAndOutputCapacity() {
        // With 10 in hand, 3 per craft and 9 out per craft, 3 crafts take 9 and make 27. With room
        // for only 26, just 2 crafts fit, taking 6 and making 18.
        assertEquals(Optional.of(new CraftBatchPlan(3, 9, 27)), CraftBatchPlan.maximum(10, 3, 9, 640));
        assertEquals(Optional.of(new CraftBatchPlan(2, 6, 18)), CraftBatchPlan.maximum(10, 3, 9, 26));
        // Too little input or too little room for even one craft gives no plan. An input of 0 per
        // craft gives none either.
        assertEquals(Optional.empty(), CraftBatchPlan.maximum(2, 3, 9, 640));
        assertEquals(Optional.empty(), CraftBatchPlan.maximum(10, 3, 9, 8));
        assertEquals(Optional.empty(), CraftBatchPlan.maximum(10, 0, 9, 64));
    }
}
