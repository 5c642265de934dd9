/*
 * A fixed set of six sound cues that one machine family plays when it is opened, crafts, has a
 * button pressed, is placed, is hit and is broken. The constructor rejects a null cue. One shared
 * default set is available, and the parser falls back to it for any cue or cue field left out of
 * the configuration.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

/**
 * The complete sound identity of one configurable machine family.
 */
public record MachineSounds(
        MachineSound open,
        MachineSound craft,
        MachineSound buttons,
        MachineSound place,
        MachineSound hit,
        MachineSound breakSound
) {
    /**
     * A single shared instance, so every call to defaults() returns the same object. Fields are
     * given as id, volume and pitch, matching the constructor order the parser uses.
     */
    private static final MachineSounds DEFAULTS = new MachineSounds(
            new MachineSound("minecraft:block.barrel.open", 0.8f, 1.0f),
            new MachineSound("minecraft:ui.stonecutter.take_result", 1.0f, 1.0f),
            new MachineSound("minecraft:ui.button.click", 0.5f, 1.0f),
            new MachineSound("minecraft:entity.armor_stand.place", 1.0f, 1.0f),
            new MachineSound("minecraft:entity.armor_stand.hit", 1.0f, 1.0f),
            new MachineSound("minecraft:entity.armor_stand.break", 1.0f, 1.0f));

    public MachineSounds {
        Objects.requireNonNull(open, "open");
        Objects.requireNonNull(craft, "craft");
        Objects.requireNonNull(buttons, "buttons");
        Objects.requireNonNull(place, "place");
        Objects.requireNonNull(hit, "hit");
        Objects.requireNonNull(breakSound, "breakSound");
    }

    public static MachineSounds defaults() {
        return DEFAULTS;
    }
}
