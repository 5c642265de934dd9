// Stand-in for the Paper 1.21 API type org.bukkit.inventory.Inventory (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/** A fixed number of item slots. Empty slots hold null. */
public interface Inventory {
    int getSize();

    InventoryType getType();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the stacks, merging into similar stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Copies of the storage slots (for a player inventory, the 36 main slots). */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear();

    void clear(int index);

    InventoryHolder getHolder(boolean useSnapshot);
}
