// Stand-in for Nexo's API type com.nexomc.nexo.api.events.custom_block.NexoBlockInteractEvent (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.api.events.custom_block;

import com.nexomc.nexo.mechanics.Mechanic;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class NexoBlockInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mechanic mechanic;
    private final Player player;
    private final Block block;
    private final Action action;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public NexoBlockInteractEvent(Mechanic mechanic, Player player, Block block, Action action, EquipmentSlot hand) {
        this.mechanic = mechanic;
        this.player = player;
        this.block = block;
        this.action = action;
        this.hand = hand;
    }

    public Mechanic getMechanic() {
        return mechanic;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getHand() {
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

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
