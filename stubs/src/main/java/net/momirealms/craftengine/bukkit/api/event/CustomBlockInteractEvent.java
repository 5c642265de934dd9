// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.CustomBlock;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CustomBlockInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Block bukkitBlock;
    private final CustomBlock customBlock;
    private final Action action;
    private final InteractionHand hand;
    private boolean cancelled;

    public CustomBlockInteractEvent(Player player, Block bukkitBlock, CustomBlock customBlock, Action action, InteractionHand hand) {
        this.player = player;
        this.bukkitBlock = bukkitBlock;
        this.customBlock = customBlock;
        this.action = action;
        this.hand = hand;
    }

    public Player player() {
        return player;
    }

    public Block bukkitBlock() {
        return bukkitBlock;
    }

    public CustomBlock customBlock() {
        return customBlock;
    }

    public Action action() {
        return action;
    }

    public InteractionHand hand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public enum Action {
        RIGHT_CLICK
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
