// Part of the stand-in server (not Paper's code): an item frame (ITEM_FRAME or GLOW_ITEM_FRAME).
package dev.rentavan.standin.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

public final class StandInItemFrame extends StandInEntity implements ItemFrame {
    private ItemStack stack;

    StandInItemFrame(StandInWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override
    public ItemStack getItem() {
        return stack == null ? null : stack.clone();
    }

    @Override
    public void setItem(ItemStack item) {
        stack = item == null ? null : item.clone();
    }
}
