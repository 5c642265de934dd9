// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.events.AddModelEvent (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.model.ModeledEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AddModelEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ModeledEntity target;
    private boolean cancelled;

    public AddModelEvent(ModeledEntity target) {
        this.target = target;
    }

    public ModeledEntity getTarget() {
        return target;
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
