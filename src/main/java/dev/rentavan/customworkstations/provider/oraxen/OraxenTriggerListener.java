/*
 * Turns Oraxen custom-block and furniture events into workstation trigger interactions and
 * removals. Each handler runs inside the fault handler's guard. It maps the mechanic's native item
 * id to a portable id through the resolver and builds a TriggerKey of type BLOCK or FURNITURE
 * under the ORAXEN provider. Ids without a portable mapping are ignored. Interact handlers run at
 * HIGHEST and cancel the Oraxen event only when the interaction handler reports success. Break
 * handlers run at MONITOR and skip cancelled events, so removal is reported only for breaks that
 * go through.
 */
package dev.rentavan.customworkstations.provider.oraxen;

import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.provider.FlatItemIdResolver;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.MachineInteractionHandler;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.TriggerAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;
import dev.rentavan.customworkstations.trigger.TriggerRemovalHandler;

import io.th0rgal.oraxen.api.events.chorusblock.OraxenChorusBlockBreakEvent;
import io.th0rgal.oraxen.api.events.chorusblock.OraxenChorusBlockInteractEvent;
import io.th0rgal.oraxen.api.events.furniture.OraxenFurnitureBreakEvent;
import io.th0rgal.oraxen.api.events.furniture.OraxenFurnitureInteractEvent;
import io.th0rgal.oraxen.api.events.noteblock.OraxenNoteBlockBreakEvent;
import io.th0rgal.oraxen.api.events.noteblock.OraxenNoteBlockInteractEvent;
import io.th0rgal.oraxen.api.events.stringblock.OraxenStringBlockBreakEvent;
import io.th0rgal.oraxen.api.events.stringblock.OraxenStringBlockInteractEvent;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public final class OraxenTriggerListener implements Listener {

    private final MachineInteractionHandler interactionHandler;
    private final TriggerRemovalHandler removalHandler;
    private final IntegrationFaultHandler faultHandler;
    /**
     * Used here only to turn native Oraxen ids into portable ids. Which ids are recognised
     * therefore depends on the mappings this resolver holds.
     */
    private final FlatItemIdResolver itemIds;

    public OraxenTriggerListener(
            MachineInteractionHandler interactionHandler,
            TriggerRemovalHandler removalHandler,
            IntegrationFaultHandler faultHandler,
            FlatItemIdResolver itemIds
    ) {
        this.interactionHandler = interactionHandler;
        this.removalHandler = removalHandler;
        this.faultHandler = faultHandler;
        this.itemIds = itemIds;
    }

    /**
     * HIGHEST lets earlier handlers cancel first, and ignoreCancelled skips events they have
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNoteBlockInteract(OraxenNoteBlockInteractEvent event) {
        faultHandler.guard(() -> {
            // Note blocks are the only type filtered by action as well as hand: only main-hand
            // right clicks on the block are handled.
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                    || event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            if (interactBlock(event.getPlayer(), event.getMechanic().getItemID(), event.getBlock())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStringBlockInteract(OraxenStringBlockInteractEvent event) {
        faultHandler.guard(() -> {
            // Only main-hand events are handled; the action is not checked for string blocks.
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            if (interactBlock(event.getPlayer(), event.getMechanic().getItemID(), event.getBlock())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChorusBlockInteract(OraxenChorusBlockInteractEvent event) {
        faultHandler.guard(() -> {
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            if (interactBlock(event.getPlayer(), event.getMechanic().getItemID(), event.getBlock())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnitureInteract(OraxenFurnitureInteractEvent event) {
        faultHandler.guard(() -> {
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            // The base entity is preferred as both anchor and origin. The block is the fallback,
            // and if neither is present the event is left alone.
            Entity entity = event.getBaseEntity();
            TriggerAnchor anchor;
            Location origin;
            if (entity != null) {
                anchor = EntityAnchor.from(entity);
                origin = entity.getLocation();
            } else if (event.getBlock() != null) {
                anchor = BlockAnchor.from(event.getBlock());
                origin = event.getBlock().getLocation();
            } else {
                return;
            }
            // An id with no portable mapping yields false, so the event is not cancelled.
            boolean opened = key(TriggerType.FURNITURE, event.getMechanic().getItemID())
                    .map(key -> interactionHandler.interact(
                            event.getPlayer(),
                            new TriggerInteraction(key, anchor, origin)
                    ))
                    .orElse(false);
            if (opened) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * MONITOR runs after every other priority, so removal reflects the final outcome. With
     * ignoreCancelled, a cancelled break leaves the trigger in place.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNoteBlockBreak(OraxenNoteBlockBreakEvent event) {
        faultHandler.guard(() -> removeBlock(event.getMechanic().getItemID(), event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStringBlockBreak(OraxenStringBlockBreakEvent event) {
        faultHandler.guard(() -> removeBlock(event.getMechanic().getItemID(), event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChorusBlockBreak(OraxenChorusBlockBreakEvent event) {
        faultHandler.guard(() -> removeBlock(event.getMechanic().getItemID(), event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnitureBreak(OraxenFurnitureBreakEvent event) {
        faultHandler.guard(() -> {
            TriggerAnchor anchor;
            // Uses the same entity-then-block choice as onFurnitureInteract, so a break produces
            // the same kind of anchor that an interaction on that furniture would.
            if (event.getBaseEntity() != null) {
                anchor = EntityAnchor.from(event.getBaseEntity());
            } else if (event.getBlock() != null) {
                anchor = BlockAnchor.from(event.getBlock());
            } else {
                return;
            }
            key(TriggerType.FURNITURE, event.getMechanic().getItemID())
                    .ifPresent(key -> removalHandler.removed(key, anchor));
        });
    }

    /**
     * Returns true only when the id maps to a key and the interaction handler accepts it. The
     * block serves as both anchor and origin location.
     */
    private boolean interactBlock(Player player, String nativeId, Block block) {
        return key(TriggerType.BLOCK, nativeId)
                .map(key -> interactionHandler.interact(
                        player,
                        new TriggerInteraction(key, BlockAnchor.from(block), block.getLocation())
                ))
                .orElse(false);
    }

    private void removeBlock(String nativeId, Block block) {
        key(TriggerType.BLOCK, nativeId)
                .ifPresent(key -> removalHandler.removed(key, BlockAnchor.from(block)));
    }

    /**
     * Empty when the resolver has no portable id for the native key; every handler treats that as
     * "not a workstation".
     */
    private Optional<TriggerKey> key(TriggerType type, String nativeId) {
        return itemIds.portableId(nativeId)
                .map(id -> new TriggerKey(type, TriggerProviderId.ORAXEN, id));
    }
}
