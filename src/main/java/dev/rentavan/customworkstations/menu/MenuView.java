/*
 * Screens a workstation session can show; switches over it pick per-screen settings.
 */
package dev.rentavan.customworkstations.menu;

public enum MenuView {
    WORKSTATION,
    CATALOG_CATEGORIES,
    CATALOG_RECIPES
}
