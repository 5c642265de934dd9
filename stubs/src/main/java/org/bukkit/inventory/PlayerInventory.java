// Stand-in for the Paper 1.21 API type org.bukkit.inventory.PlayerInventory (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

/** A player's inventory: 36 storage slots (0-8 hotbar), armour, off hand. */
public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
