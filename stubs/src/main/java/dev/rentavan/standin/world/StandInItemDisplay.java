// Part of the stand-in server (not Paper's code): an item display entity.
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;

public final class StandInItemDisplay extends StandInEntity implements ItemDisplay {
    StandInItemDisplay(StandInWorld world, Location location) {
        super(world, location, EntityType.ITEM_DISPLAY);
    }
}
