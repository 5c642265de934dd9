// Part of the stand-in server (not Paper's code): an armor stand; its setters record their values.
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    boolean arms;
    boolean basePlate = true;
    boolean marker;
    boolean visible = true;

    StandInArmorStand(StandInWorld world, Location location) {
        super(world, location, EntityType.ARMOR_STAND);
    }

    @Override
    double eyeHeight() {
        return 1.7775;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }

    @Override
    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
