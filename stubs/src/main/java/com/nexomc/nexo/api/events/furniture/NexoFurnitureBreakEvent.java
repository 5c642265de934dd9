// Stand-in for Nexo's API type com.nexomc.nexo.api.events.furniture.NexoFurnitureBreakEvent (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.api.events.furniture;

import com.nexomc.nexo.mechanics.Mechanic;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoFurnitureBreakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mechanic mechanic;
    private final ItemDisplay baseEntity;
    private boolean cancelled;

    public NexoFurnitureBreakEvent(Mechanic mechanic, ItemDisplay baseEntity) {
        this.mechanic = mechanic;
        this.baseEntity = baseEntity;
    }

    public Mechanic getMechanic() {
        return mechanic;
    }

    public ItemDisplay getBaseEntity() {
        return baseEntity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
