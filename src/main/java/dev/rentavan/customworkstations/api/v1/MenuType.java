package dev.rentavan.customworkstations.api.v1;

/**
 * Menu opened by a request.
 */
public enum MenuType {
    WORKSTATION,

    RECIPE_CATALOG,

    RECIPE_DETAILS,

    SEARCH
}
