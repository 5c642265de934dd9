/*
 * Outcome values reported when an attempt to open a workstation session ends.
 */
package dev.rentavan.customworkstations.menu;

public enum SessionOpenResult {
    OPENED,
    BUSY,
    INPUT_RECOVERY_PENDING,
    INVALID_VIEW,
    FAILED
}
