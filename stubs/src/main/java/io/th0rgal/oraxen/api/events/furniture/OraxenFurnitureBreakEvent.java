// Stand-in for Oraxen's API type io.th0rgal.oraxen.api.events.furniture.OraxenFurnitureBreakEvent (not Oraxen's code): only what CustomWorkstations calls.
package io.th0rgal.oraxen.api.events.furniture;

import io.th0rgal.oraxen.mechanics.Mechanic;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class OraxenFurnitureBreakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mechanic mechanic;
    private final Entity baseEntity;
    private final Block block;
    private boolean cancelled;

    public OraxenFurnitureBreakEvent(Mechanic mechanic, Entity baseEntity, Block block) {
        this.mechanic = mechanic;
        this.baseEntity = baseEntity;
        this.block = block;
    }

    public Mechanic getMechanic() {
        return mechanic;
    }

    public Entity getBaseEntity() {
        return baseEntity;
    }

    public Block getBlock() {
        return block;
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
