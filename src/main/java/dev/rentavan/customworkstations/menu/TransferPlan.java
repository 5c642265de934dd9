package dev.rentavan.customworkstations.menu;

import java.util.Optional;

/**
 * Source and target amounts after moving items from one stack into another.
 *
 * @param sourceAmount amount left on the source stack
 * @param targetAmount amount stored on the target stack
 * @param movedAmount positive amount that actually moved
 */
record TransferPlan(int sourceAmount, int targetAmount, int movedAmount) {

    static Optional<TransferPlan> into(int sourceAmount, int targetAmount, int maximum, boolean compatible) {
        if (sourceAmount <= 0 || targetAmount < 0 || maximum <= 0 || targetAmount > maximum || !compatible) {
            return Optional.empty();
        }
        int moved = Math.min(sourceAmount, maximum - targetAmount);
        if (moved <= 0) {
            return Optional.empty();
        }
        return Optional.of(new TransferPlan(sourceAmount - moved, targetAmount + moved, moved));
    }
}
