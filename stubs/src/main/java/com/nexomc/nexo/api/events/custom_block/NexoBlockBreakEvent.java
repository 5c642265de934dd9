// Stand-in for Nexo's API type com.nexomc.nexo.api.events.custom_block.NexoBlockBreakEvent (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.api.events.custom_block;

import com.nexomc.nexo.mechanics.Mechanic;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class NexoBlockBreakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mechanic mechanic;
    private final Block block;
    private boolean cancelled;

    public NexoBlockBreakEvent(Mechanic mechanic, Block block) {
        this.mechanic = mechanic;
        this.block = block;
    }

    public Mechanic getMechanic() {
        return mechanic;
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
