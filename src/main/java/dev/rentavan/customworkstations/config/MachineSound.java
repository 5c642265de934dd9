/*
 * Holds one sound with its volume and pitch, rejecting out-of-range values on construction.
 */
package dev.rentavan.customworkstations.config;

import java.util.Objects;

/**
 * One configured Bukkit sound-event interaction.
 */
public record MachineSound(String sound, float volume, float pitch) {

    public MachineSound {
        Objects.requireNonNull(sound, "sound");
        // isFinite also rejects NaN, which would pass both range comparisons; for example, volume
        // 20 or pitch 0.4 throws.
        if (!Float.isFinite(volume) || volume < 0F || volume > 16F) {
            throw new IllegalArgumentException("volume must be between 0 and 16");
        }
        if (!Float.isFinite(pitch) || pitch < 0.5F || pitch > 2F) {
            throw new IllegalArgumentException("pitch must be between 0.5 and 2");
        }
    }
}
