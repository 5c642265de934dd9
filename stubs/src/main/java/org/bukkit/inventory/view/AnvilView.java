// Stand-in for the Paper 1.21 API type org.bukkit.inventory.view.AnvilView (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

/** An open anvil window. */
public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    /** The text typed in the rename field (null before any). */
    String getRenameText();

    void setRepairCost(int cost);

    void setRepairItemCountCost(int amount);
}
