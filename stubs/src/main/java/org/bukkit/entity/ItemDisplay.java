// Stand-in for the Paper 1.21 API type org.bukkit.entity.ItemDisplay (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item display entity. */
public interface ItemDisplay extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack item);
}
