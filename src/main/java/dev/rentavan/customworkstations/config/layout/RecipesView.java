package dev.rentavan.customworkstations.config.layout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Slots used by the recipe phase.
 *
 * @param ingredientSlot selected-ingredient item slot
 * @param entrySlots recipe slots in display order
 * @param buttons fixed controls by name
 * @param decorations fixed filler slots
 * @param scrollbar optional recipe scrollbar
 */
public record RecipesView(int ingredientSlot, List<Integer> entrySlots, Map<String, Button> buttons,
                          Map<Integer, String> decorations, Scrollbar scrollbar) {

    public RecipesView {
        entrySlots = List.copyOf(entrySlots);
        buttons = Collections.unmodifiableMap(new LinkedHashMap<>(buttons));
        decorations = Collections.unmodifiableMap(new LinkedHashMap<>(decorations));
    }

    public RecipesView(int ingredientSlot, List<Integer> entrySlots, Map<String, Button> buttons) {
        this(ingredientSlot, entrySlots, buttons, Map.of(), null);
    }
}
