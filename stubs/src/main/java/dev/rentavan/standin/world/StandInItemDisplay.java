// Part of the stand-in server (not Paper's code): an item display entity.
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public final class StandInItemDisplay extends StandInEntity implements ItemDisplay {
    private ItemStack stack;

    StandInItemDisplay(StandInWorld world, Location location) {
        super(world, location, EntityType.ITEM_DISPLAY);
    }

    @Override
    public ItemStack getItemStack() {
        return stack == null ? null : stack.clone();
    }

    @Override
    public void setItemStack(ItemStack item) {
        stack = item == null ? null : item.clone();
    }
}
