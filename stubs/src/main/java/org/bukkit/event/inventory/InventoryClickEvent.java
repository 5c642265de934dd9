// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.InventoryClickEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A click in a view. Clicked inventory and slot derive from the raw slot: below the top size the top inventory,
 * else the bottom one (a negative raw slot, outside the window, has none).
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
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

    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return rawSlot < 0 ? rawSlot : transaction.convertSlot(rawSlot);
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < transaction.getTopInventory().getSize()
                ? transaction.getTopInventory() : transaction.getBottomInventory();
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }
}
