// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.InventoryDragEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** The cursor stack is dragged over raw slots of a view. */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }
}
