package dev.rentavan.customworkstations.config.layout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Slots used by the category selector.
 *
 * @param entrySlots category row slots in display order
 * @param buttons fixed controls by name
 * @param decorations fixed filler slots
 * @param scrollbar optional category scrollbar
 */
public record CategoriesView(List<Integer> entrySlots, Map<String, Button> buttons,
                             Map<Integer, String> decorations, Scrollbar scrollbar) {

    public CategoriesView {
        entrySlots = List.copyOf(entrySlots);
        buttons = Collections.unmodifiableMap(new LinkedHashMap<>(buttons));
        decorations = Collections.unmodifiableMap(new LinkedHashMap<>(decorations));
    }

    public CategoriesView(List<Integer> entrySlots, Map<String, Button> buttons) {
        this(entrySlots, buttons, Map.of(), null);
    }
}
