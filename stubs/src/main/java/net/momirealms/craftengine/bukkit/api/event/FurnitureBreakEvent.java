// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.api.event.FurnitureBreakEvent (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.bukkit.entity.furniture.Furniture;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FurnitureBreakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Furniture furniture;
    private boolean cancelled;

    public FurnitureBreakEvent(Furniture furniture) {
        this.furniture = furniture;
    }

    public Furniture furniture() {
        return furniture;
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
