/*
 * Reads the optional sounds section of a machine YAML file into a MachineSounds value, layered
 * over the defaults. Each cue may override only some of its sound, volume and pitch, and the
 * remaining fields keep the default cue's values. Every cue and field is checked even after an
 * earlier one fails, so one pass records all problems through the shared MachineConfigValues
 * helper. Any failure makes the result null; callers must read the problems list for the reasons.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class MachineSoundsParser {
    private static final Set<String> SOUND_KEYS =
            Set.of("open", "craft", "buttons", "place", "hit", "break");
    private static final Set<String> CUE_KEYS = Set.of("sound", "volume", "pitch");

    private final MachineConfigValues values;

    MachineSoundsParser(Path file, List<ConfigurationProblem> problems) {
        this.values = new MachineConfigValues(file, problems);
    }

    MachineSounds parse(YamlConfiguration yaml) {
        MachineSounds defaults = MachineSounds.defaults();
        // No sounds key at all is valid and yields the full default set. A sounds key holding a
        // scalar or list is an error instead.
        if (!yaml.contains("sounds")) {
            return defaults;
        }
        ConfigurationSection sounds = yaml.getConfigurationSection("sounds");
        if (sounds == null) {
            values.problem("sounds", "must be a YAML section");
            return null;
        }
        // Unknown cue names are reported but do not make the result null by themselves.
        rejectUnknown(sounds, SOUND_KEYS, "sounds", "unknown sound cue");

        // All six cues are read before the null check below, so problems in several cues are
        // reported together.
        MachineSound open = readCue(sounds, "open", defaults.open());
        MachineSound craft = readCue(sounds, "craft", defaults.craft());
        MachineSound buttons = readCue(sounds, "buttons", defaults.buttons());
        MachineSound place = readCue(sounds, "place", defaults.place());
        MachineSound hit = readCue(sounds, "hit", defaults.hit());
        MachineSound breakSound = readCue(sounds, "break", defaults.breakSound());

        // A null from any single cue fails the whole section, even when the other five parsed.
        return open == null || craft == null || buttons == null || place == null
                || hit == null || breakSound == null
                ? null
                : new MachineSounds(open, craft, buttons, place, hit, breakSound);
    }

    private MachineSound readCue(
            ConfigurationSection sounds, String key, MachineSound fallback) {
        // An omitted cue keeps its default unchanged. A present cue is merged field by field over
        // the same default, so "open: {pitch: 1.5}" keeps the barrel sound and its 0.8 volume.
        if (!sounds.contains(key)) {
            return fallback;
        }
        String path = "sounds." + key;
        ConfigurationSection cue = sounds.getConfigurationSection(key);
        if (cue == null) {
            values.problem(path, "must be a YAML section");
            return null;
        }
        rejectUnknown(cue, CUE_KEYS, path, "unknown sound setting");

        // Volume is limited to 0 to 16 and pitch to 0.5 to 2, both inclusive.
        String sound = readSound(cue, path + ".sound", fallback.sound());
        Float volume = readNumber(
                cue, "volume", path + ".volume", fallback.volume(), 0.0f, 16.0f);
        Float pitch = readNumber(
                cue, "pitch", path + ".pitch", fallback.pitch(), 0.5f, 2.0f);
        return sound == null || volume == null || pitch == null
                ? null
                : new MachineSound(sound, volume, pitch);
    }

    private String readSound(
            ConfigurationSection cue, String path, String fallback) {
        if (!cue.contains("sound")) {
            return fallback;
        }
        if (!cue.isString("sound")) {
            values.problem(path, "must be a namespaced sound id");
            return null;
        }
        // Input is trimmed and lower-cased, so " Minecraft:UI.Button.Click " becomes
        // "minecraft:ui.button.click".
        String sound = cue.getString("sound", "").trim().toLowerCase(Locale.ROOT);
        // Bukkit's NamespacedKey.fromString accepts a bare key by adding the minecraft namespace.
        // The colon check rejects that case, so the namespace must be written out.
        if (!sound.contains(":") || NamespacedKey.fromString(sound) == null) {
            values.problem(
                    path, "must be a namespaced sound id such as minecraft:ui.button.click");
            return null;
        }
        return sound;
    }

    private Float readNumber(
            ConfigurationSection cue,
            String key,
            String path,
            float fallback,
            float minimum,
            float maximum) {
        if (!cue.contains(key)) {
            return fallback;
        }
        Object configured = cue.get(key);
        // Quoted numbers such as "1.0" load as strings and are rejected here, not converted.
        if (!(configured instanceof Number number)) {
            values.problem(path, "must be a number between " + minimum + " and " + maximum);
            return null;
        }
        double value = number.doubleValue();
        // NaN and infinities fail the finite check, because range comparisons against NaN are
        // always false and would not catch it.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            values.problem(path, "must be a number between " + minimum + " and " + maximum);
            return null;
        }
        return (float) value;
    }

    private void rejectUnknown(
            ConfigurationSection section,
            Set<String> accepted,
            String path,
            String message) {
        // Only direct children are checked; nested keys belong to the cue-level check.
        for (String key : section.getKeys(false)) {
            if (!accepted.contains(key)) {
                values.problem(path + "." + key, message);
            }
        }
    }
}
