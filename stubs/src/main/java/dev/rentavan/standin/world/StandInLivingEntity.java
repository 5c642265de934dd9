// Part of the stand-in server (not Paper's code): a living entity; nothing reads its flags, so the setters keep none.
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    StandInLivingEntity(StandInWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    StandInLivingEntity(StandInWorld world, Location location, EntityType type, java.util.UUID id) {
        super(world, location, type, id);
    }

    double eyeHeight() {
        return 1.62;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight(), 0);
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
    }

    @Override
    public void setCollidable(boolean collidable) {
    }
}
