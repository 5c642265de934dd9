// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ItemsAdderLoadDataEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public ItemsAdderLoadDataEvent() {
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
