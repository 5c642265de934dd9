// Stand-in for the Paper 1.21 API type org.bukkit.entity.Player (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
    EntityScheduler getScheduler();

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void swingMainHand();
}
