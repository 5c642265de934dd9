// Part of the stand-in server (not Paper's code): an item frame (ITEM_FRAME or GLOW_ITEM_FRAME).
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;

public final class StandInItemFrame extends StandInEntity implements ItemFrame {
    StandInItemFrame(StandInWorld world, Location location, EntityType type) {
        super(world, location, type);
    }
}
