package dev.rentavan.customworkstations.config.layout;

import java.util.Objects;

/**
 * Three distinct, non-negative slots used to display scroll progress.
 *
 * @param firstSlot first slot
 * @param middleSlot middle slot
 * @param lastSlot last slot
 * @param icon state icon
 */
public record Scrollbar(int firstSlot, int middleSlot, int lastSlot, String icon) {

    public Scrollbar {
        if (firstSlot < 0 || middleSlot < 0 || lastSlot < 0) {
            throw new IllegalArgumentException("Scrollbar slots cannot be negative");
        }
        if (firstSlot == middleSlot || firstSlot == lastSlot || middleSlot == lastSlot) {
            throw new IllegalArgumentException("Scrollbar slots must be distinct");
        }
        Objects.requireNonNull(icon, "icon");
    }
}
