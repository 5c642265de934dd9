package dev.rentavan.customworkstations.api.v1;

/**
 * Result returned by a menu-opening request.
 */
public enum OpenResult {
    /**
     * The menu was opened.
     */
    OPENED,

    PLAYER_OFFLINE,

    UNKNOWN_MACHINE,

    UNKNOWN_INGREDIENT,

    NO_PERMISSION,

    NO_ACTIVE_SESSION,

    SEARCH_DISABLED,

    SEARCH_UNAVAILABLE,

    BUSY,

    CANCELLED,

    UNAVAILABLE,

    SCHEDULING_FAILED,

    FAILED
}
