// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.InventoryType (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

/** Kinds of inventories. */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING, CREATIVE, ANVIL
}
