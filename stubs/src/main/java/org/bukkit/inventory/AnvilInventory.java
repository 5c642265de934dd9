// Stand-in for the Paper 1.21 API type org.bukkit.inventory.AnvilInventory (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

/** An anvil's three slots: first, second, result. */
public interface AnvilInventory extends Inventory {
    void setFirstItem(ItemStack item);

    void setResult(ItemStack item);
}
