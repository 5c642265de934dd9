package dev.rentavan.customworkstations.api.v1;

/**
 * Result returned by a craft request.
 */
public enum CraftResult {
    /**
     * The craft succeeded.
     */
    CRAFTED,

    PLAYER_OFFLINE,

    NO_ACTIVE_SESSION,

    WRONG_MACHINE,

    UNKNOWN_RECIPE,

    UNKNOWN_OUTPUT,

    NO_PERMISSION,

    INVALID_INPUT,

    CURSOR_BLOCKED,

    INVENTORY_FULL,

    BUSY,

    CANCELLED,

    UNAVAILABLE,

    STALE_SESSION,

    SCHEDULING_FAILED,

    FAILED
}
