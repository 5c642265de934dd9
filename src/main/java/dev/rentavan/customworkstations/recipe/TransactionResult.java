/*
 * Lists the outcomes of a recipe transaction: success, each kind of refusal, and the error cases.
 */
package dev.rentavan.customworkstations.recipe;

public enum TransactionResult {
    SUCCESS,
    BUSY,
    STALE_SESSION,
    NO_PERMISSION,
    INVALID_INPUT,
    CURSOR_BLOCKED,
    INVENTORY_FULL,
    CANCELLED,
    PROVIDER_ERROR,
    INTERNAL_ERROR
}
