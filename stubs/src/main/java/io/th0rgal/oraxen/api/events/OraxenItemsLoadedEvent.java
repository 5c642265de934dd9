// Stand-in for Oraxen's API type io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent (not Oraxen's code): only what CustomWorkstations calls.
package io.th0rgal.oraxen.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class OraxenItemsLoadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public OraxenItemsLoadedEvent() {
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
