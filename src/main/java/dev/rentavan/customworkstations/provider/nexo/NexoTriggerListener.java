/*
 * Maps Nexo custom block and furniture events onto the workstation trigger system. Main-hand
 * interactions become TriggerInteraction calls, and breaks become removal notices. Blocks are
 * anchored by a BlockAnchor built from the block, and furniture by an EntityAnchor built from its
 * base entity, with BLOCK or FURNITURE keys under the NEXO provider. The Nexo item id first goes
 * through the flat item id resolver, and when that yields no portable id the event is ignored.
 * When the interaction handler reports that it handled a click, the Nexo event is cancelled. Every
 * handler body runs inside faultHandler.guard.
 */
package dev.rentavan.customworkstations.provider.nexo;

import com.nexomc.nexo.api.events.custom_block.NexoBlockBreakEvent;
import com.nexomc.nexo.api.events.custom_block.NexoBlockInteractEvent;
import com.nexomc.nexo.api.events.furniture.NexoFurnitureBreakEvent;
import com.nexomc.nexo.api.events.furniture.NexoFurnitureInteractEvent;

import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.provider.FlatItemIdResolver;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.MachineInteractionHandler;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;
import dev.rentavan.customworkstations.trigger.TriggerRemovalHandler;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public final class NexoTriggerListener implements Listener {
    private final MachineInteractionHandler interactionHandler;
    private final TriggerRemovalHandler removalHandler;
    private final IntegrationFaultHandler faultHandler;
    /**
     * Translates Nexo item ids into the ids used in trigger keys. An empty result from it is how
     * items that map to no trigger are skipped.
     */
    private final FlatItemIdResolver itemIds;

    public NexoTriggerListener(MachineInteractionHandler interactionHandler,
                               TriggerRemovalHandler removalHandler,
                               IntegrationFaultHandler faultHandler,
                               FlatItemIdResolver itemIds) {
        this.interactionHandler = interactionHandler;
        this.removalHandler = removalHandler;
        this.faultHandler = faultHandler;
        this.itemIds = itemIds;
    }

    /**
     * ignoreCancelled skips clicks that another listener has already cancelled, and HIGHEST lets
     * this listener cancel the event after lower-priority listeners have run.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockInteract(NexoBlockInteractEvent event) {
        faultHandler.guard(() -> {
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            // Only right-clicks with the main hand reach this point. A block whose item id has no
            // portable id produces no key and is left to Nexo.
            key(TriggerType.BLOCK, event.getMechanic().getItemID()).ifPresent(key -> {
                if (interactionHandler.interact(event.getPlayer(), new TriggerInteraction(
                    key,
                    BlockAnchor.from(event.getBlock()),
                    event.getBlock().getLocation()
                ))) {
                    // The event is cancelled only when the handler returns true, so Nexo's own
                    // behaviour stays intact for clicks the handler declines.
                    event.setCancelled(true);
                }
            });
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnitureInteract(NexoFurnitureInteractEvent event) {
        faultHandler.guard(() -> {
            // Unlike block clicks, there is no action filter here; only off-hand interactions are
            // dropped.
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            // Furniture is anchored by its base entity rather than a block, and the interaction
            // location is that entity's location.
            Entity entity = event.getBaseEntity();
            key(TriggerType.FURNITURE, event.getMechanic().getItemID()).ifPresent(key -> {
                if (interactionHandler.interact(event.getPlayer(), new TriggerInteraction(
                    key,
                    EntityAnchor.from(entity),
                    entity.getLocation()
                ))) {
                    event.setCancelled(true);
                }
            });
        });
    }

    /**
     * MONITOR with ignoreCancelled means a break that any listener cancelled never reaches the
     * removal handler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(NexoBlockBreakEvent event) {
        faultHandler.guard(() -> key(TriggerType.BLOCK, event.getMechanic().getItemID()).ifPresent(key ->
            removalHandler.removed(key, BlockAnchor.from(event.getBlock()))));
    }

    /**
     * Builds the anchor with EntityAnchor.from on the base entity, the same way
     * onFurnitureInteract does, so removal and interaction for one piece of furniture are
     * described alike.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnitureBreak(NexoFurnitureBreakEvent event) {
        faultHandler.guard(() -> key(TriggerType.FURNITURE, event.getMechanic().getItemID()).ifPresent(key ->
            removalHandler.removed(key, EntityAnchor.from(event.getBaseEntity()))));
    }

    /**
     * Returns empty when the resolver has no portable id for the Nexo id, and every caller then
     * ignores the event. Otherwise the portable id becomes the key id, paired with the given type
     * and the NEXO provider.
     */
    private Optional<TriggerKey> key(TriggerType type, String nativeId) {
        return itemIds.portableId(nativeId).map(id -> new TriggerKey(type, TriggerProviderId.NEXO, id));
    }
}
