// Part of the stand-in server (not Paper's code): an anvil's slots 0 (first item), 1 (second item) and 2 (result).
package dev.rentavan.standin.world;

import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class StandInAnvilInventory extends StandInInventory implements AnvilInventory {
    StandInAnvilInventory(InventoryHolder holder, Component title) {
        super(InventoryType.ANVIL, 3, holder, title);
    }

    public ItemStack getFirstItem() {
        return getItem(0);
    }

    @Override
    public void setFirstItem(ItemStack item) {
        setItem(0, item);
    }

    @Override
    public void setResult(ItemStack item) {
        setItem(2, item);
    }
}
