// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.events.BaseEntityInteractEvent (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.entity.BaseEntity;
import com.ticxo.modelengine.api.model.ActiveModel;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class BaseEntityInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final BaseEntity<?> baseEntity;
    private final Action action;
    private final EquipmentSlot slot;
    private final ActiveModel model;
    private boolean cancelled;

    public BaseEntityInteractEvent(Player player, BaseEntity<?> baseEntity, Action action, EquipmentSlot slot, ActiveModel model) {
        this.player = player;
        this.baseEntity = baseEntity;
        this.action = action;
        this.slot = slot;
        this.model = model;
    }

    public Player getPlayer() {
        return player;
    }

    public BaseEntity<?> getBaseEntity() {
        return baseEntity;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public ActiveModel getModel() {
        return model;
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
        ATTACK,
        INTERACT
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
