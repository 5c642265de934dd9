/*
 * Turns CraftEngine custom-block and furniture events into workstation triggers. Right-clicks
 * become TriggerInteractions that are sent to the MachineInteractionHandler. Breaks become
 * removals sent to the TriggerRemovalHandler. Blocks are anchored by their Bukkit block and
 * furniture by its UUID. Every key is built with the CRAFTENGINE provider and the BLOCK or
 * FURNITURE type, and every handler runs inside faultHandler.guard.
 */
package dev.rentavan.customworkstations.provider.craftengine;

import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.MachineInteractionHandler;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;
import dev.rentavan.customworkstations.trigger.TriggerRemovalHandler;

import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.FurnitureInteractEvent;
import net.momirealms.craftengine.core.entity.player.InteractionHand;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class CraftEngineTriggerListener implements Listener {
    private final MachineInteractionHandler interactionHandler;
    private final TriggerRemovalHandler removalHandler;
    private final IntegrationFaultHandler faultHandler;

    public CraftEngineTriggerListener(
            MachineInteractionHandler interactionHandler,
            TriggerRemovalHandler removalHandler,
            IntegrationFaultHandler faultHandler
    ) {
        this.interactionHandler = interactionHandler;
        this.removalHandler = removalHandler;
        this.faultHandler = faultHandler;
    }

    /**
     * HIGHEST with ignoreCancelled means a machine only claims block clicks that no earlier
     * listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockInteract(CustomBlockInteractEvent event) {
        faultHandler.guard(() -> {
            // Left clicks and off-hand clicks are dropped, so each right-click opens a machine at
            // most once.
            if (event.action() != CustomBlockInteractEvent.Action.RIGHT_CLICK
                    || event.hand() != InteractionHand.MAIN_HAND) {
                return;
            }
            TriggerKey key = key(TriggerType.BLOCK, event.customBlock().id().asString());
            if (interactionHandler.interact(event.player(), new TriggerInteraction(
                    key,
                    BlockAnchor.from(event.bukkitBlock()),
                    event.bukkitBlock().getLocation()
            ))) {
                // Cancelling after a successful interaction stops CraftEngine's own block
                // behaviour for that click.
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnitureInteract(FurnitureInteractEvent event) {
        faultHandler.guard(() -> {
            // No action check here, unlike blocks, so any main-hand furniture interaction can
            // trigger a machine.
            if (event.hand() != InteractionHand.MAIN_HAND) {
                return;
            }
            TriggerKey key = key(TriggerType.FURNITURE, event.furniture().id().asString());
            if (interactionHandler.interact(event.player(), new TriggerInteraction(
                    key,
                    new EntityAnchor(event.furniture().uuid()),
                    event.location()
            ))) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * MONITOR with ignoreCancelled reports only breaks that went through, so a cancelled break
     * never detaches a workstation.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(CustomBlockBreakEvent event) {
        // The key and anchor are rebuilt exactly as in onBlockInteract, so the removal matches the
        // trigger registered on interaction.
        faultHandler.guard(() -> removalHandler.removed(
                key(TriggerType.BLOCK, event.customBlock().id().asString()),
                BlockAnchor.from(event.bukkitBlock())
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnitureBreak(FurnitureBreakEvent event) {
        faultHandler.guard(() -> removalHandler.removed(
                key(TriggerType.FURNITURE, event.furniture().id().asString()),
                new EntityAnchor(event.furniture().uuid())
        ));
    }

    /**
     * Builds the lookup key as the triple of type, provider and the CraftEngine ID string.
     */
    private TriggerKey key(TriggerType type, String id) {
        return new TriggerKey(type, TriggerProviderId.CRAFTENGINE, id);
    }
}
