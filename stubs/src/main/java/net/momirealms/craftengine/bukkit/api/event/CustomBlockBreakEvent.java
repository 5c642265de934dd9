// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.CustomBlock;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CustomBlockBreakEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block bukkitBlock;
    private final CustomBlock customBlock;
    private boolean cancelled;

    public CustomBlockBreakEvent(Block bukkitBlock, CustomBlock customBlock) {
        this.bukkitBlock = bukkitBlock;
        this.customBlock = customBlock;
    }

    public Block bukkitBlock() {
        return bukkitBlock;
    }

    public CustomBlock customBlock() {
        return customBlock;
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
