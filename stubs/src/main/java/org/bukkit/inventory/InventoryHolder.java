// Stand-in for the Paper 1.21 API type org.bukkit.inventory.InventoryHolder (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

/** Owner of an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
