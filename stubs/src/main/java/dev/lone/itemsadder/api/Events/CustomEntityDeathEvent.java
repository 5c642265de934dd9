// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.Events.CustomEntityDeathEvent (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api.Events;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CustomEntityDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private final String namespacedId;

    public CustomEntityDeathEvent(Entity entity, String namespacedId) {
        this.entity = entity;
        this.namespacedId = namespacedId;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getNamespacedID() {
        return namespacedId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
