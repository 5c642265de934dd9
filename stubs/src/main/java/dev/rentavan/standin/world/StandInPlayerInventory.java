// Part of the stand-in server (not Paper's code): a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand.
package dev.rentavan.standin.world;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int STORAGE = 36;
    static final int OFF_HAND = 40;
    private int held;

    StandInPlayerInventory(StandInPlayer player) {
        super(InventoryType.PLAYER, 41, player, Component.text("Inventory"));
    }

    @Override
    int storageSize() {
        return STORAGE;
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    /**
     * Unlike Paper, which also sends the new held slot to the player's client, this stub only
     * stores it; the 0 to 8 range check matches Paper's.
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(held));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
