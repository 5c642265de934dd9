// Stand-in for the Paper 1.21 API type org.bukkit.entity.Item (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {
    ItemStack getItemStack();

    void setOwner(UUID owner);
}
