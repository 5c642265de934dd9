/*
 * Ties a Bukkit inventory to a workstation session id, with the inventory attached after the
 * holder has been constructed.
 */
package dev.rentavan.customworkstations.menu;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Bukkit holder that identifies the inventory of a workstation session.
 */
public final class WorkstationInventoryHolder implements InventoryHolder {

    private final UUID sessionId;
    /**
     * Stays null until bind is called, and is set at most once.
     */
    private Inventory inventory;

    public WorkstationInventoryHolder(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public UUID sessionId() {
        return sessionId;
    }

    /** Bind the created inventory exactly once. */
    public void bind(Inventory inventory) {
        // A second bind throws instead of replacing, so the holder keeps pointing at its first
        // inventory.
        if (this.inventory != null) {
            throw new IllegalStateException("Inventory holder is already bound");
        }
        this.inventory = Objects.requireNonNull(inventory, "inventory");
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Calling this before bind throws a NullPointerException instead of returning null,
        // keeping the NotNull contract.
        return Objects.requireNonNull(inventory, "Inventory holder has not been bound yet");
    }
}
