// Stand-in for the Paper 1.21 API type org.bukkit.inventory.InventoryView (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's open window: top inventory over the player's own (bottom) inventory, addressed by raw slots. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The slot index inside the inventory that the raw slot belongs to. */
    int convertSlot(int rawSlot);
}
