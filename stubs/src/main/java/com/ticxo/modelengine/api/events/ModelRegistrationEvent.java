// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.events.ModelRegistrationEvent (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.generator.ModelGenerator;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ModelRegistrationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ModelGenerator.Phase phase;

    public ModelRegistrationEvent(ModelGenerator.Phase phase) {
        this.phase = phase;
    }

    public ModelGenerator.Phase getPhase() {
        return phase;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
