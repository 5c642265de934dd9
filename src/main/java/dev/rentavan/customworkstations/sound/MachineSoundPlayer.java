/*
 * Plays a configured sound either to one player or at a world location, with both public overloads
 * passing a playback lambda to the shared private method. That method skips zero-volume sounds and
 * catches runtime and linkage failures. It logs each failing machine, cue and sound combination
 * once, tracked in a concurrent set.
 */
package dev.rentavan.customworkstations.sound;

import dev.rentavan.customworkstations.config.MachineSound;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Plays configured workstation sounds while containing playback failures to the active cue.
 */
public final class MachineSoundPlayer {
    private final Logger logger;
    /**
     * Holds keys already warned about; add returns false for a duplicate, so each combination logs
     * at most one warning.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public MachineSoundPlayer(Logger logger) {
        this.logger = logger;
    }

    /** Plays a sound only for {@code player}. A silent configuration intentionally plays nothing. */
    public void play(Player player, MachineSound sound, String machineId, String cue) {
        play(sound, machineId, cue,
                () -> player.playSound(player.getLocation(), sound.sound(), SoundCategory.BLOCKS,
                        sound.volume(), sound.pitch()));
    }

    /** Plays a block-category sound at a machine location. */
    public void play(Location location, MachineSound sound, String machineId, String cue) {
        World world = location.getWorld();
        // A location without a world plays nothing and logs nothing.
        if (world == null) {
            return;
        }
        play(sound, machineId, cue,
                () -> world.playSound(location, sound.sound(), SoundCategory.BLOCKS, sound.volume(),
                        sound.pitch()));
    }

    private void play(MachineSound sound, String machineId, String cue, Runnable playback) {
        // An exact zero volume is the silent configuration, so playback is skipped before any
        // call.
        if (sound.volume() == 0F) {
            return;
        }
        try {
            playback.run();
        } catch (RuntimeException | LinkageError exception) {
            // For example, machine "press" with cue "start" gives "press:start:" followed by the
            // sound's string form.
            String key = machineId + ':' + cue + ':' + sound.sound();
            if (reported.add(key)) {
                logger.log(Level.WARNING, "Could not play " + cue + " sound '" + sound.sound()
                        + "' for workstation '" + machineId + "'.", exception);
            }
        }
    }
}
