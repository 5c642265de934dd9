/*
 * Single-method callback that handles a player's trigger interaction with a machine and returns a
 * boolean result.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.trigger.TriggerInteraction;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface MachineInteractionHandler {

    boolean interact(Player player, TriggerInteraction interaction);
}
