// Stand-in for Oraxen's API type io.th0rgal.oraxen.api.events.furniture.OraxenFurnitureInteractEvent (not Oraxen's code): only what CustomWorkstations calls.
package io.th0rgal.oraxen.api.events.furniture;

import io.th0rgal.oraxen.mechanics.Mechanic;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class OraxenFurnitureInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mechanic mechanic;
    private final Entity baseEntity;
    private final Player player;
    private final Block block;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public OraxenFurnitureInteractEvent(Mechanic mechanic, Entity baseEntity, Player player, Block block, EquipmentSlot hand) {
        this.mechanic = mechanic;
        this.baseEntity = baseEntity;
        this.player = player;
        this.block = block;
        this.hand = hand;
    }

    public Mechanic getMechanic() {
        return mechanic;
    }

    public Entity getBaseEntity() {
        return baseEntity;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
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
