// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.InventoryType (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

/** Kinds of inventories, with their default size. */
public enum InventoryType {
    CHEST(27), PLAYER(41), CRAFTING(5), CREATIVE(9), ANVIL(3), WORKBENCH(10), HOPPER(5), DISPENSER(9), FURNACE(3);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() {
        return defaultSize;
    }
}
