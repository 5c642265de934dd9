// Stand-in for the Paper 1.21 API type org.bukkit.entity.HumanEntity (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human: inventory, cursor, open view, game mode. */
public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    /** The open view; with nothing open, the player's own crafting view. */
    InventoryView getOpenInventory();

    /** Opens the inventory (closing the current view first); the new view, or null on failure. */
    InventoryView openInventory(Inventory inventory);

    void openInventory(InventoryView view);

    void closeInventory();

    GameMode getGameMode();
}
