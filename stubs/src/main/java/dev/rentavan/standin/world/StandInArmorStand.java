// Part of the stand-in server (not Paper's code): an armor stand; nothing reads its flags, so the setters keep none.
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    StandInArmorStand(StandInWorld world, Location location) {
        super(world, location, EntityType.ARMOR_STAND);
    }

    @Override
    double eyeHeight() {
        return 1.7775;
    }

    /**
     * Paper's ArmorStand applies each of these four flags to the stand; this stub ignores the
     * argument, so nothing about the stand changes.
     */
    @Override
    public void setArms(boolean arms) {
    }

    @Override
    public void setBasePlate(boolean basePlate) {
    }

    @Override
    public void setMarker(boolean marker) {
    }

    @Override
    public void setVisible(boolean visible) {
    }
}
