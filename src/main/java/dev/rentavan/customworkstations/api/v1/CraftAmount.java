package dev.rentavan.customworkstations.api.v1;

/**
 * Amount requested from a workstation craft.
 */
public enum CraftAmount {
    /**
     * Craft once.
     */
    ONE,

    /**
     * Craft as many times as possible.
     */
    MAXIMUM
}
