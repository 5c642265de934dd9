// Stand-in for the Paper 1.21 API type org.bukkit.inventory.InventoryView (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A player's open window: top inventory over the player's own (bottom) inventory, addressed by raw slots. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    /** The slot index inside the inventory that the raw slot belongs to. */
    int convertSlot(int rawSlot);
}
