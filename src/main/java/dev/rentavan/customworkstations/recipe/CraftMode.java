/*
 * Chooses between crafting once onto the cursor and crafting as many times as fits into the
 * player's storage.
 */
package dev.rentavan.customworkstations.recipe;

public enum CraftMode {
    SINGLE_TO_CURSOR,
    MAX_TO_INVENTORY
}
