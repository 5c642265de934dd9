/*
 * Turns ItemsAdder block, furniture and entity clicks into TriggerInteractions for the interaction
 * handler, and cancels the source event whenever the handler reports it handled. Break and death
 * events become removal calls. Furniture entities get their furniture id written to persistent
 * data, but only while that id is a configured trigger. Later clicks on the entity, or on a
 * barrier block near it, can then be resolved from that marker. Entity clicks pass through
 * interactResolvedEntity, which stores each player's last entity, tick and result, so a second
 * event for the same entity on the same tick reuses the first result. Every handler body runs
 * inside the fault handler's guard.
 */
package dev.rentavan.customworkstations.provider.itemsadder;

import dev.lone.itemsadder.api.CustomEntity;
import dev.lone.itemsadder.api.CustomFurniture;
import dev.lone.itemsadder.api.Events.ComplexFurnitureBreakEvent;
import dev.lone.itemsadder.api.Events.ComplexFurnitureInteractEvent;
import dev.lone.itemsadder.api.Events.ComplexFurniturePlacedEvent;
import dev.lone.itemsadder.api.Events.CustomBlockBreakEvent;
import dev.lone.itemsadder.api.Events.CustomBlockInteractEvent;
import dev.lone.itemsadder.api.Events.CustomEntityDeathEvent;
import dev.lone.itemsadder.api.Events.FurnitureBreakEvent;
import dev.lone.itemsadder.api.Events.FurnitureInteractEvent;
import dev.lone.itemsadder.api.Events.FurniturePlacedEvent;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.MachineInteractionHandler;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;
import dev.rentavan.customworkstations.trigger.TriggerRemovalHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ItemsAdderTriggerListener implements Listener {
    /**
     * Half-extent of the box searched around a clicked barrier block for furniture entities.
     */
    private static final double FURNITURE_SEARCH_RADIUS = 2.25D;

    private final MachineInteractionHandler interactionHandler;
    private final TriggerRemovalHandler removalHandler;
    private final IntegrationFaultHandler faultHandler;
    /**
     * Decides whether a FURNITURE key is configured; markers carrying ids that fail this test are
     * deleted whenever they are written or read.
     */
    private final Predicate<TriggerKey> configuredTrigger;
    /**
     * Plugin-namespaced persistent-data key on the furniture entity, holding the furniture's
     * namespaced id as a string.
     */
    private final NamespacedKey furnitureIdKey;
    /**
     * Holds at most one entry per player UUID; each interaction overwrites the entry, and quitting
     * removes it.
     */
    private final Map<UUID, EntityInteraction> recentEntityInteractions = new ConcurrentHashMap<>();

    public ItemsAdderTriggerListener(Plugin plugin,
                                     MachineInteractionHandler interactionHandler,
                                     TriggerRemovalHandler removalHandler,
                                     IntegrationFaultHandler faultHandler,
                                     Predicate<TriggerKey> configuredTrigger) {
        this.interactionHandler = interactionHandler;
        this.removalHandler = removalHandler;
        this.faultHandler = faultHandler;
        this.configuredTrigger = configuredTrigger;
        this.furnitureIdKey = new NamespacedKey(plugin, "itemsadder_furniture_id");
    }

    /**
     * HIGHEST runs this after lower priorities; ignoreCancelled skips clicks that are already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockInteract(CustomBlockInteractEvent event) {
        faultHandler.guard(() -> {
            // Only main-hand right clicks pass, so the off-hand copy of the same click does not
            // fire a second interaction.
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                    || event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            // Block clicks call the handler directly and do not use the per-tick entity cache.
            TriggerKey key = key(TriggerType.BLOCK, event.getNamespacedID());
            boolean handled = interactionHandler.interact(event.getPlayer(), new TriggerInteraction(
                    key,
                    BlockAnchor.from(event.getBlockClicked()),
                    event.getBlockClicked().getLocation()));
            if (handled) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnitureInteract(FurnitureInteractEvent event) {
        faultHandler.guard(() -> {
            // Both block and air right clicks count, and unlike block clicks no hand check is
            // made.
            if (!isRightClick(event.getAction())) {
                return;
            }
            // Goes through interactFurniture, so the entity gets marked and the same-tick cache
            // applies.
            if (interactFurniture(event.getPlayer(), event.getNamespacedID(),
                    event.getFurniture(), event.getBukkitEntity())) {
                event.setCancelled(true);
            }
        });
    }

    /**
     * MONITOR with ignoreCancelled marks only placements that went through and leaves the event
     * itself unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurniturePlaced(FurniturePlacedEvent event) {
        faultHandler.guard(() -> markFurniture(
                event.getNamespacedID(), furnitureEntity(event.getFurniture(), event.getBukkitEntity())));
    }

    /**
     * Catches vanilla clicks that ItemsAdder resolves to furniture. If onFurnitureInteract already
     * handled the same entity on this tick, the cached result is reused and the handler is not
     * called twice.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnitureBlockFallback(PlayerInteractEvent event) {
        faultHandler.guard(() -> {
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                    || event.getHand() != EquipmentSlot.HAND
                    || event.getClickedBlock() == null) {
                return;
            }
            Block clickedBlock = event.getClickedBlock();
            // No fallback entity exists here, so furniture without an entity makes
            // interactFurniture return false.
            CustomFurniture furniture = CustomFurniture.byAlreadySpawned(clickedBlock);
            if (furniture != null) {
                if (interactFurniture(event.getPlayer(),
                        furniture.getNamespacedID(), furniture, null)) {
                    event.setCancelled(true);
                }
                // Once ItemsAdder finds furniture, the barrier search is skipped even when the
                // click went unhandled.
                return;
            }
            // Only barrier blocks start the nearby marked-furniture search; any other block type
            // is ignored.
            if (clickedBlock.getType() == Material.BARRIER
                    && interactMarkedFurniture(event.getPlayer(), clickedBlock)) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onComplexFurnitureInteract(ComplexFurnitureInteractEvent event) {
        faultHandler.guard(() -> {
            if (!isRightClick(event.getAction())) {
                return;
            }

            Entity entity = event.getFurniture().getEntity();
            // The entity is marked even when the handler declines the click.
            markFurniture(event.getNamespacedID(), entity);
            TriggerKey key = key(TriggerType.FURNITURE, event.getNamespacedID());
            // Complex furniture calls the handler directly and skips the same-tick cache.
            boolean handled = interactionHandler.interact(event.getPlayer(),
                    new TriggerInteraction(
                            key,
                            EntityAnchor.from(entity),
                            entity.getLocation()));
            if (handled) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onComplexFurniturePlaced(ComplexFurniturePlacedEvent event) {
        faultHandler.guard(() -> markFurniture(
                event.getNamespacedID(), event.getFurniture().getEntity()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        faultHandler.guard(() -> {
            // A single click may fire both this event and the At variant; the cache keyed on tick
            // and entity keeps the handler to one call.
            if (event.getHand() == EquipmentSlot.HAND
                    && interactEntity(event.getPlayer(), event.getRightClicked())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityInteractAt(PlayerInteractAtEntityEvent event) {
        faultHandler.guard(() -> {
            if (event.getHand() == EquipmentSlot.HAND
                    && interactEntity(event.getPlayer(), event.getRightClicked())) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the cached interaction so the map does not keep entries for players who have left.
        recentEntityInteractions.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(CustomBlockBreakEvent event) {
        // MONITOR with ignoreCancelled reports only breaks that actually happened.
        faultHandler.guard(() -> removalHandler.removed(
                key(TriggerType.BLOCK, event.getNamespacedID()),
                BlockAnchor.from(event.getBlock())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnitureBreak(FurnitureBreakEvent event) {
        faultHandler.guard(() -> {
            Entity entity = furnitureEntity(event.getFurniture(), event.getBukkitEntity());
            // Without a resolvable entity there is no anchor, so nothing is removed.
            if (entity != null) {
                removalHandler.removed(key(TriggerType.FURNITURE, event.getNamespacedID()),
                        EntityAnchor.from(entity));
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onComplexFurnitureBreak(ComplexFurnitureBreakEvent event) {
        faultHandler.guard(() -> removalHandler.removed(
                key(TriggerType.FURNITURE, event.getNamespacedID()),
                EntityAnchor.from(event.getFurniture().getEntity())));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(CustomEntityDeathEvent event) {
        faultHandler.guard(() -> removalHandler.removed(
                key(TriggerType.ENTITY, event.getNamespacedID()),
                EntityAnchor.from(event.getEntity())));
    }

    /**
     * The order of checks is: a persistent marker, which needs no ItemsAdder lookup; then a
     * rejection of INTERACTION entities; then a furniture lookup for stand, frame and display
     * types; and last a custom-entity lookup. Furniture that is found but not handled still falls
     * through to the custom-entity lookup.
     */
    private boolean interactEntity(Player player, Entity clickedEntity) {
        String markedId = markedFurnitureId(clickedEntity);
        if (markedId != null) {
            return interactResolvedEntity(
                    player, TriggerType.FURNITURE, markedId, clickedEntity);
        }
        // An unmarked INTERACTION entity returns false and is never looked up.
        if (!supportsGenericEntityLookup(clickedEntity.getType())) {
            return false;
        }

        if (supportsFurnitureLookup(clickedEntity.getType())) {
            CustomFurniture furniture = CustomFurniture.byAlreadySpawned(clickedEntity);
            if (furniture != null && interactFurniture(
                    player, furniture.getNamespacedID(), furniture, clickedEntity)) {
                return true;
            }
        }

        CustomEntity customEntity = CustomEntity.byAlreadySpawned(clickedEntity);
        if (customEntity != null && customEntity.getEntity() != null) {
            Entity entity = customEntity.getEntity();
            // The anchor is the custom entity's own entity, which may differ from the entity that
            // was clicked.
            return interactResolvedEntity(
                    player, TriggerType.ENTITY, customEntity.getNamespacedID(), entity);
        }
        return false;
    }

    private boolean interactFurniture(
            Player player, String itemId, CustomFurniture furniture, Entity fallback) {
        Entity entity = furnitureEntity(furniture, fallback);
        if (entity == null) {
            return false;
        }

        // Marking first lets later clicks on this entity resolve from the marker; an unconfigured
        // id instead clears any old marker.
        markFurniture(itemId, entity);
        return interactResolvedEntity(player, TriggerType.FURNITURE, itemId, entity);
    }

    /**
     * Prefers the furniture's own entity and falls back to the event's entity; when both are null,
     * the result is null.
     */
    private Entity furnitureEntity(CustomFurniture furniture, Entity fallback) {
        Entity entity = furniture == null ? null : furniture.getEntity();
        return entity == null ? fallback : entity;
    }

    private boolean interactMarkedFurniture(Player player, Block clickedBlock) {
        // Only the nearest candidate is used, and an empty list means the click goes unhandled.
        List<MarkedFurniture> candidates = markedFurnitureByDistance(clickedBlock);
        if (candidates.isEmpty()) {
            return false;
        }
        MarkedFurniture closest = candidates.getFirst();
        return interactResolvedEntity(
                player, TriggerType.FURNITURE, closest.itemId(), closest.entity());
    }

    private List<MarkedFurniture> markedFurnitureByDistance(Block clickedBlock) {
        // Block.getLocation returns a new Location, so add only shifts that copy to the block
        // center: block (10, 64, -3) gives center (10.5, 64.5, -2.5).
        Location center = clickedBlock.getLocation().add(0.5D, 0.5D, 0.5D);
        List<MarkedFurniture> candidates = new ArrayList<>();
        // The couldBeFurniture filter is applied inside getNearbyEntities, before the loop body
        // runs.
        for (Entity entity : clickedBlock.getWorld().getNearbyEntities(
                center,
                FURNITURE_SEARCH_RADIUS,
                FURNITURE_SEARCH_RADIUS,
                FURNITURE_SEARCH_RADIUS,
                this::couldBeFurniture)) {
            String itemId = markedFurnitureId(entity);
            if (itemId == null) {
                // An unmarked entity is looked up through ItemsAdder and marked, so the next
                // search can take the cheaper marker path.
                CustomFurniture furniture = CustomFurniture.byAlreadySpawned(entity);
                if (furniture == null) {
                    continue;
                }
                itemId = furniture.getNamespacedID();
                markFurniture(itemId, entity);
            }
            candidates.add(new MarkedFurniture(
                    entity,
                    itemId,
                    entity.getLocation().distanceSquared(center)));
        }
        candidates.sort(Comparator.comparingDouble(MarkedFurniture::distanceSquared));
        return candidates;
    }

    private boolean couldBeFurniture(Entity entity) {
        // Marked entities pass whatever their type; otherwise only item frames, item displays and
        // armor stands are considered.
        return markedFurnitureId(entity) != null
                || entity instanceof ItemFrame
                || entity instanceof ItemDisplay
                || entity instanceof ArmorStand;
    }

    private void markFurniture(String itemId, Entity entity) {
        // A null entity, or a null or blank id, changes nothing.
        if (entity == null || itemId == null || itemId.isBlank()) {
            return;
        }
        if (!configuredTrigger.test(key(TriggerType.FURNITURE, itemId))) {
            // Clears a marker left from an earlier configuration instead of writing a new one.
            entity.getPersistentDataContainer().remove(furnitureIdKey);
            return;
        }
        entity.getPersistentDataContainer()
                .set(furnitureIdKey, PersistentDataType.STRING, itemId);
    }

    private String markedFurnitureId(Entity entity) {
        String itemId = entity.getPersistentDataContainer()
                .get(furnitureIdKey, PersistentDataType.STRING);
        // A missing or blank value means the entity is unmarked.
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        if (!configuredTrigger.test(key(TriggerType.FURNITURE, itemId))) {
            // Removes markers whose id is no longer configured when they are read, so
            // configuration changes take effect entity by entity.
            entity.getPersistentDataContainer().remove(furnitureIdKey);
            return null;
        }
        return itemId;
    }

    private boolean interactResolvedEntity(
            Player player, TriggerType type, String itemId, Entity entity) {
        // The player's lived ticks act as the clock: two events on the same server tick see the
        // same value.
        int tick = player.getTicksLived();
        EntityInteraction previous =
                recentEntityInteractions.get(player.getUniqueId());
        // A cache hit needs the same player, the same tick and the same entity UUID. Another
        // entity on the same tick calls the handler and replaces the entry.
        if (previous != null
                && previous.tick() == tick
                && previous.entityId().equals(entity.getUniqueId())) {
            return previous.handled();
        }

        boolean handled = interactionHandler.interact(player, new TriggerInteraction(
                key(type, itemId),
                EntityAnchor.from(entity),
                entity.getLocation()));
        // Unhandled results are stored as well, so a repeat event on that tick also returns false
        // without calling the handler.
        recentEntityInteractions.put(
                player.getUniqueId(), new EntityInteraction(entity.getUniqueId(), tick, handled));
        return handled;
    }

    static boolean supportsGenericEntityLookup(EntityType entityType) {
        // Every entity type except INTERACTION is eligible for the ItemsAdder furniture and
        // custom-entity lookups.
        return entityType != EntityType.INTERACTION;
    }

    static boolean supportsFurnitureLookup(EntityType entityType) {
        // These are the only types for which CustomFurniture.byAlreadySpawned is tried on an
        // entity click.
        return entityType == EntityType.ARMOR_STAND
                || entityType == EntityType.ITEM_FRAME
                || entityType == EntityType.GLOW_ITEM_FRAME
                || entityType == EntityType.ITEM_DISPLAY;
    }

    private TriggerKey key(TriggerType type, String id) {
        // Every key built here uses the ITEMSADDER trigger provider.
        return new TriggerKey(type, TriggerProviderId.ITEMSADDER, id);
    }

    private static boolean isRightClick(Action action) {
        return action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR;
    }

    /**
     * One player's last resolved entity click: which entity, on which lived tick, and whether the
     * handler handled it.
     */
    private record EntityInteraction(UUID entityId, int tick, boolean handled) {
    }

    /**
     * A furniture candidate found near a clicked barrier, with its squared distance from the block
     * center used for sorting.
     */
    private record MarkedFurniture(Entity entity, String itemId, double distanceSquared) {
    }
}
