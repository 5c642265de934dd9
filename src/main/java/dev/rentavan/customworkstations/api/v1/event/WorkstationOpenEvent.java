/*
 * Describes a pending workstation menu opening for Bukkit listeners: the player, the machine, the
 * menu type and, optionally, an ingredient id; listeners may veto the opening through the
 * cancelled flag.
 */
package dev.rentavan.customworkstations.api.v1.event;

import dev.rentavan.customworkstations.api.v1.MenuType;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called before a workstation menu is opened. Setting {@link #setCancelled(boolean)} prevents the opening.
 */
public final class WorkstationOpenEvent extends PlayerEvent implements Cancellable {
    /**
     * Shared by getHandlers and the static getHandlerList, as Bukkit expects for each event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final String machineId;
    private final MenuType menu;
    private final String ingredientId;
    private boolean cancelled;

    /**
     * machineId and menu are required and throw NullPointerException when null, while ingredientId
     * is stored as given.
     */
    public WorkstationOpenEvent(Player player, String machineId, MenuType menu, String ingredientId) {
        super(player);
        this.machineId = Objects.requireNonNull(machineId, "machineId");
        this.menu = Objects.requireNonNull(menu, "menu");
        this.ingredientId = ingredientId;
    }

    public String machineId() {
        return machineId;
    }

    public MenuType menu() {
        return menu;
    }

    /**
     * ingredientId is the only value that may be null, so it is exposed as an Optional that is
     * empty in that case.
     */
    public Optional<String> ingredientId() {
        return Optional.ofNullable(ingredientId);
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
