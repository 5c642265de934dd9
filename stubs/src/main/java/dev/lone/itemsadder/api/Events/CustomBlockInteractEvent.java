// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.Events.CustomBlockInteractEvent (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api.Events;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.EquipmentSlot;

public class CustomBlockInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final Block blockClicked;
    private final EquipmentSlot hand;
    private final String namespacedId;
    private boolean cancelled;

    public CustomBlockInteractEvent(Player player, Action action, Block blockClicked, EquipmentSlot hand, String namespacedId) {
        super(player);
        this.action = action;
        this.blockClicked = blockClicked;
        this.hand = hand;
        this.namespacedId = namespacedId;
    }

    public Action getAction() {
        return action;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public EquipmentSlot getHand() {
        return hand;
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
