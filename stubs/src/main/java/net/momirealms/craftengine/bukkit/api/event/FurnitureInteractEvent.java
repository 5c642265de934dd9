// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.api.event.FurnitureInteractEvent (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.bukkit.entity.furniture.Furniture;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class FurnitureInteractEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Furniture furniture;
    private final InteractionHand hand;
    private final Location location;
    private boolean cancelled;

    public FurnitureInteractEvent(Player player, Furniture furniture, InteractionHand hand, Location location) {
        this.player = player;
        this.furniture = furniture;
        this.hand = hand;
        this.location = location;
    }

    public Player player() {
        return player;
    }

    public Furniture furniture() {
        return furniture;
    }

    public InteractionHand hand() {
        return hand;
    }

    public Location location() {
        return location;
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
