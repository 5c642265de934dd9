/*
 * Lists the actions a machine symbol can be bound to, each with its configuration spelling.
 * Parsing maps a loosely written config value to one of them.
 */
package dev.rentavan.customworkstations.config;

import java.util.Locale;
import java.util.Optional;

/**
 * The named interactive actions a custom or built-in machine symbol can perform.
 */
enum MachineSymbolAction {
    INPUT("input"),
    OUTPUT("output"),
    PREVIOUS("previous"),
    NEXT("next"),
    RECIPE_CATALOG("recipe-catalog"),
    SEARCH("search"),
    SCROLLBAR("scrollbar"),
    BACK("back");

    private final String configId;

    MachineSymbolAction(String configId) {
        this.configId = configId;
    }

    String configId() {
        return configId;
    }

    /**
     * True only for INPUT and OUTPUT, the two slots whose contents change during use.
     */
    boolean dynamicContent() {
        return this == INPUT || this == OUTPUT;
    }

    static Optional<MachineSymbolAction> fromConfig(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Trims, lower-cases and turns underscores into dashes, so " Recipe_Catalog " matches
        // RECIPE_CATALOG. Unknown or null input gives an empty Optional rather than an exception.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (MachineSymbolAction action : values()) {
            if (action.configId.equals(normalized)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }
}
