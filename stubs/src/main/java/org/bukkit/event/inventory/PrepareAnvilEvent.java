// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.PrepareAnvilEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** An anvil's result is being computed; the firer puts {@link #getResult()} into the result slot afterwards. */
public class PrepareAnvilEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private ItemStack result;

    public PrepareAnvilEvent(AnvilView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) transaction;
    }

    public AnvilInventory getInventory() {
        return getView().getTopInventory();
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
