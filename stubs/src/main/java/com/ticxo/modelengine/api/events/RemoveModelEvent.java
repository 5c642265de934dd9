// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.events.RemoveModelEvent (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RemoveModelEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ModeledEntity target;
    private final ActiveModel model;
    private boolean cancelled;

    public RemoveModelEvent(ModeledEntity target, ActiveModel model) {
        this.target = target;
        this.model = model;
    }

    public ModeledEntity getTarget() {
        return target;
    }

    public ActiveModel getModel() {
        return model;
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
