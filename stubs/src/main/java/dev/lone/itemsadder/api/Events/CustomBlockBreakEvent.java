// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.Events.CustomBlockBreakEvent (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api.Events;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class CustomBlockBreakEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private final String namespacedId;
    private boolean cancelled;

    public CustomBlockBreakEvent(Player player, Block block, String namespacedId) {
        super(player);
        this.block = block;
        this.namespacedId = namespacedId;
    }

    public Block getBlock() {
        return block;
    }

    public String getNamespacedID() {
        return namespacedId;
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
