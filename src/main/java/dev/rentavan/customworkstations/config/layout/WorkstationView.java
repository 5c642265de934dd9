package dev.rentavan.customworkstations.config.layout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Slots used by the machine phase.
 *
 * @param inputSlot ingredient input slot
 * @param outputSlots crafted-output slots
 * @param buttons fixed icon controls
 * @param decorations fixed filler slots
 * @param scrollbar optional output scrollbar
 */
public record WorkstationView(int inputSlot, List<Integer> outputSlots, Map<String, Button> buttons,
                               Map<Integer, String> decorations, Scrollbar scrollbar) {

    public WorkstationView {
        outputSlots = List.copyOf(outputSlots);
        buttons = Collections.unmodifiableMap(new LinkedHashMap<>(buttons));
        decorations = Collections.unmodifiableMap(new LinkedHashMap<>(decorations));
    }

    public WorkstationView(int inputSlot, List<Integer> outputSlots, Map<String, Button> buttons) {
        this(inputSlot, outputSlots, buttons, Map.of(), null);
    }
}
