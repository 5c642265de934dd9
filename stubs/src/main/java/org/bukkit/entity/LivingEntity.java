// Stand-in for the Paper 1.21 API type org.bukkit.entity.LivingEntity (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A living entity. */
public interface LivingEntity extends Entity {
    Location getEyeLocation();

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);
}
