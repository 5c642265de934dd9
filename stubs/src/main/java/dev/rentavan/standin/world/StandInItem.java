// Part of the stand-in server (not Paper's code): a dropped item entity.
package dev.rentavan.standin.world;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    StandInItem(StandInWorld world, Location location, ItemStack stack) {
        super(world, location, EntityType.ITEM);
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    /**
     * Ignored here; Paper records the owner and limits pickup.
     */
    @Override
    public void setOwner(UUID owner) {
    }
}
