// Stand-in for Nexo's API type com.nexomc.nexo.api.events.NexoItemsLoadedEvent (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoItemsLoadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public NexoItemsLoadedEvent() {
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
