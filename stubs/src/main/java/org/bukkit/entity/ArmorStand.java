// Stand-in for the Paper 1.21 API type org.bukkit.entity.ArmorStand (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

/** An armor stand. */
public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);

    void setBasePlate(boolean basePlate);

    void setMarker(boolean marker);

    void setVisible(boolean visible);
}
