/*
 * Bridges BetterModel into the workstation trigger system by turning player clicks on model
 * entities into machine interactions and turning closed entity trackers into trigger removals.
 * Clicks go through BetterModelEntityResolver, which finds the model target and filters it with
 * the accepted-trigger predicate. The resolved target is then handed to the
 * MachineInteractionHandler. BetterModel lifecycle events either re-run the refresh callback after
 * a plugin reload or report a removed anchor. Each piece of work that touches BetterModel runs
 * inside faultHandler.guard.
 */
package dev.rentavan.customworkstations.provider.bettermodel;

import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.MachineInteractionHandler;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;
import dev.rentavan.customworkstations.trigger.TriggerRemovalHandler;

import java.util.Objects;
import java.util.function.Predicate;

import kr.toxicity.model.api.bukkit.event.BetterModelBukkitEvent;
import kr.toxicity.model.api.event.CloseTrackerEvent;
import kr.toxicity.model.api.event.PluginEndReloadEvent;
import kr.toxicity.model.api.tracker.EntityTracker;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class BetterModelTriggerListener implements Listener {
    private final Runnable refreshCallback;
    private final MachineInteractionHandler interactionHandler;
    private final TriggerRemovalHandler removalHandler;
    private final IntegrationFaultHandler faultHandler;
    /**
     * Built from the acceptedTrigger predicate, so the same filter applies to clicks and to
     * tracker closures.
     */
    private final BetterModelEntityResolver entities;

    public BetterModelTriggerListener(
            Runnable refreshCallback,
            MachineInteractionHandler interactionHandler,
            TriggerRemovalHandler removalHandler,
            IntegrationFaultHandler faultHandler,
            Predicate<TriggerKey> acceptedTrigger
    ) {
        this.refreshCallback = Objects.requireNonNull(refreshCallback, "refreshCallback");
        this.interactionHandler = Objects.requireNonNull(interactionHandler, "interactionHandler");
        this.removalHandler = Objects.requireNonNull(removalHandler, "removalHandler");
        this.faultHandler = Objects.requireNonNull(faultHandler, "faultHandler");
        this.entities = new BetterModelEntityResolver(acceptedTrigger);
    }

    /**
     * HIGHEST with ignoreCancelled lets other plugins decide first and skips clicks they already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        // At-entity clicks are left to onInteractAt, so one click never runs the interaction
        // twice.
        if (event instanceof org.bukkit.event.player.PlayerInteractAtEntityEvent) {
            return;
        }
        handleInteraction(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent event) {
        handleInteraction(event);
    }

    /**
     * MONITOR without ignoreCancelled, so reload and close notifications are seen even if another
     * listener cancelled them.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBetterModelEvent(BetterModelBukkitEvent event) {
        faultHandler.guard(() -> {
            // A finished reload only re-runs the refresh callback and reports no removal.
            if (event.is(PluginEndReloadEvent.class)) {
                refreshCallback.run();
                return;
            }
            CloseTrackerEvent closed = event.as(CloseTrackerEvent.class);
            // Only closures of entity trackers matter, because the removal anchor needs the
            // tracked entity's UUID from its registry.
            if (closed == null || !(closed.tracker() instanceof EntityTracker tracker)) {
                return;
            }
            TriggerKey key = BetterModelEntityResolver.key(tracker.name());
            // Trackers whose key the predicate rejects are not workstation triggers, so nothing is
            // reported.
            if (!entities.accepts(key)) {
                return;
            }
            removalHandler.removed(key, new EntityAnchor(tracker.registry().uuid()));
        });
    }

    private void handleInteraction(PlayerInteractEntityEvent event) {
        // Bukkit fires a separate event for each hand, so ignoring the off hand keeps it to one
        // interaction per click.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        faultHandler.guard(() -> {
            BetterModelEntityResolver.Target target = entities.resolve(event.getRightClicked());
            // A null target means the clicked entity is not an accepted BetterModel model.
            if (target == null) {
                return;
            }
            // A true result means a machine consumed the click, and cancelling stops the vanilla
            // entity interaction.
            if (interactionHandler.interact(event.getPlayer(), new TriggerInteraction(
                    target.key(),
                    EntityAnchor.from(target.source()),
                    target.source().getLocation()
            ))) {
                event.setCancelled(true);
            }
        });
    }
}
