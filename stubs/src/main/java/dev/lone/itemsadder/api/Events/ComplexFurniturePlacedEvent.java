// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.Events.ComplexFurniturePlacedEvent (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api.Events;

import dev.lone.itemsadder.api.CustomFurniture;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class ComplexFurniturePlacedEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CustomFurniture furniture;
    private final String namespacedId;
    private boolean cancelled;

    public ComplexFurniturePlacedEvent(Player player, CustomFurniture furniture, String namespacedId) {
        super(player);
        this.furniture = furniture;
        this.namespacedId = namespacedId;
    }

    public CustomFurniture getFurniture() {
        return furniture;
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
