// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.InventoryEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory view. */
public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    protected InventoryEvent(InventoryView view) {
        this.transaction = view;
    }

    public InventoryView getView() {
        return transaction;
    }
}
