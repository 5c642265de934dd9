/*
 * Carries the player, machine, recipe, output and craft amount of a pending workstation craft to
 * Bukkit listeners, which can veto it through the cancelled flag; everything except that flag is
 * fixed at construction.
 */
package dev.rentavan.customworkstations.api.v1.event;

import dev.rentavan.customworkstations.api.v1.CraftAmount;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Called before output crafting begins. Setting {@link #setCancelled(boolean)} prevents the craft.
 */
public final class WorkstationCraftEvent extends PlayerEvent implements Cancellable {
    /**
     * There is one handler list per event class, returned both by getHandlers and by the static
     * getHandlerList that Bukkit looks up when listeners register.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final String machineId;
    private final String recipeId;
    private final String outputId;
    private final CraftAmount amount;
    private boolean cancelled;

    /**
     * All four identifiers and the amount are required; a null one throws NullPointerException
     * naming that parameter, so listeners never receive nulls.
     */
    public WorkstationCraftEvent(Player player, String machineId, String recipeId, String outputId, CraftAmount amount) {
        super(player);
        this.machineId = Objects.requireNonNull(machineId, "machineId");
        this.recipeId = Objects.requireNonNull(recipeId, "recipeId");
        this.outputId = Objects.requireNonNull(outputId, "outputId");
        this.amount = Objects.requireNonNull(amount, "amount");
    }

    public String machineId() {
        return machineId;
    }

    public String recipeId() {
        return recipeId;
    }

    public String outputId() {
        return outputId;
    }

    public CraftAmount amount() {
        return amount;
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
