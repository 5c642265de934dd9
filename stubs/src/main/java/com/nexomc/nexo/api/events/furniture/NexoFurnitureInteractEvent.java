// Stand-in for Nexo's API type com.nexomc.nexo.api.events.furniture.NexoFurnitureInteractEvent (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.api.events.furniture;

import com.nexomc.nexo.mechanics.Mechanic;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class NexoFurnitureInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mechanic mechanic;
    private final ItemDisplay baseEntity;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public NexoFurnitureInteractEvent(Mechanic mechanic, ItemDisplay baseEntity, Player player, EquipmentSlot hand) {
        this.mechanic = mechanic;
        this.baseEntity = baseEntity;
        this.player = player;
        this.hand = hand;
    }

    public Mechanic getMechanic() {
        return mechanic;
    }

    public ItemDisplay getBaseEntity() {
        return baseEntity;
    }

    public Player getPlayer() {
        return player;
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
