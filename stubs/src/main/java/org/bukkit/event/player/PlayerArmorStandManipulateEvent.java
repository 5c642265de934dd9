// Stand-in for the Paper 1.21 API type org.bukkit.event.player.PlayerArmorStandManipulateEvent (not Paper's code): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** A player takes or puts equipment on an armor stand (own handler list). */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clicked, EquipmentSlot hand) {
        super(who, clicked, hand);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clickedEntity;
    }
}
