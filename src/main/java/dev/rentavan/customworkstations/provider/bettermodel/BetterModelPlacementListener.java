/*
 * Places BetterModel-backed machine items as armor stands carrying a model tracker, and turns
 * damage to those stands into a hit counter that breaks the machine. Damage arrives either as a
 * Bukkit EntityDamageEvent or as a BetterModel hitbox damage event, and both paths converge on
 * handlePlayerHit. Shared state is the break counter, keyed by stand UUID and forgotten on break
 * or tracker close, plus log-once guards that clear() resets. Failing BetterModel calls are caught
 * as RuntimeException or LinkageError and passed to the fault handler.
 */
package dev.rentavan.customworkstations.provider.bettermodel;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MachineSounds;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.machine.MachineItemService;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.permission.Permissions;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.sound.MachineSoundPlayer;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.bukkit.event.BetterModelBukkitEvent;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.event.CancellableEvent;
import kr.toxicity.model.api.event.CloseTrackerEvent;
import kr.toxicity.model.api.event.ModelDamageSource;
import kr.toxicity.model.api.event.ModelEvent;
import kr.toxicity.model.api.nms.HitBox;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;
import kr.toxicity.model.api.tracker.TrackerModifier;

import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * Places and breaks BetterModel machines backed by an ArmorStand.
 */
public final class BetterModelPlacementListener implements Listener {
    private final WorkstationService workstations;
    private final MachineItemService machineItems;
    private final MessageService messages;
    private final MachineSoundPlayer sounds;
    private final IntegrationFaultHandler faultHandler;
    private final Logger logger;
    /**
     * Resolver built with the workstation service's trigger check, used to map hitboxes and
     * entities back to the machine's source entity and tracker.
     */
    private final BetterModelEntityResolver entities;
    /**
     * Single counter shared by the Bukkit and BetterModel damage paths, so hits from either one
     * accumulate on the same stand UUID.
     */
    private final BetterModelBreakProgress breakProgress = new BetterModelBreakProgress();
    /**
     * Ensures the vanilla hit-effect warning is logged at most once until clear() resets it.
     */
    private final AtomicBoolean hitFeedbackFailureReported = new AtomicBoolean();
    /**
     * Holds "machineId:animation" keys so each failing animation combination is logged only once
     * until clear().
     */
    private final Set<String> hitAnimationFailuresReported = ConcurrentHashMap.newKeySet();

    public BetterModelPlacementListener(
        WorkstationService workstations,
        MachineItemService machineItems,
        MessageService messages,
        MachineSoundPlayer sounds,
        IntegrationFaultHandler faultHandler,
        Logger logger
    ) {
        this.workstations = workstations;
        this.machineItems = machineItems;
        this.messages = messages;
        this.sounds = sounds;
        this.faultHandler = faultHandler;
        this.logger = logger;
        this.entities = new BetterModelEntityResolver(workstations::hasTrigger);
    }

    /**
     * Handles a main-hand right click on a block with a placeable machine item. It spawns the
     * stand on the adjacent block face, consumes one item outside creative and plays the place
     * sound.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND
            || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        String machineId = machineItems.machineId(event.getItem()).orElse(null);
        if (machineId == null) {
            return;
        }

        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        if (!isPlaceableBetterModelMachine(machine)) {
            return;
        }
        // Vanilla use is denied before the availability and permission checks, so even refused
        // attempts neither use the item nor interact with the clicked block.
        suppressVanillaUse(event);
        Player player = event.getPlayer();
        if (!workstations.available(machine.id())) {
            messages.send(player, "provider-unavailable");
            return;
        }
        if (!Permissions.canUse(player, machine)) {
            messages.send(player, "no-permission");
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }
        BlockFace face = event.getBlockFace();
        if (!BetterModelPlacementFacing.supports(face)) {
            return;
        }
        Block target = clicked.getRelative(face);
        if (!placementSpaceAvailable(target)) {
            messages.send(player, "machine-place-blocked");
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // Rechecks the actual main-hand stack, which is the one spawn stores and consumeOne
        // reduces, and stops unless it still carries the same machine id.
        if (machineItems.machineId(held).filter(machineId::equals).isEmpty()) {
            return;
        }
        // Centres the stand on the target block and sets the yaw derived from the clicked face and
        // the player's view.
        Location location = target.getLocation().add(0.5, 0.0, 0.5);
        location.setYaw(BetterModelPlacementFacing.yaw(face, player.getLocation().getYaw()));
        try {
            if (!spawn(machine, held, location)) {
                messages.send(player, "machine-place-failed");
                return;
            }
            if (player.getGameMode() != GameMode.CREATIVE) {
                consumeOne(player, held);
            }
            sounds.play(location, machine.sounds().place(), machine.id(), "place");
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            messages.send(player, "machine-place-failed");
        }
    }

    /**
     * Any damage to a placed BetterModel machine stand is cancelled, whatever its cause, so the
     * stand never takes damage. Only a direct Player damager advances the break counter; a
     * projectile's damager is not a Player and is ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Entity source;
        try {
            source = entities.source(event.getEntity());
        } catch (RuntimeException | LinkageError exception) {
            faultHandler.failed(exception);
            return;
        }
        if (!(source instanceof ArmorStand)) {
            return;
        }
        String machineId = machineItems.placedMachineId(source).orElse(null);
        if (machineId == null) {
            return;
        }
        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        if (!isPlaceableBetterModelMachine(machine)) {
            return;
        }
        event.setCancelled(true);
        cancelDamageTint(source, machine);
        if (!(event instanceof EntityDamageByEntityEvent damage)
            || !(damage.getDamager() instanceof Player player)) {
            return;
        }
        handlePlayerHit(source, machine, player);
    }

    /**
     * Creative players skip the counter and break on the first hit without a drop. Otherwise, with
     * breakHits 3, the first two accepted hits show feedback and the third falls through to
     * breakMachine with a drop.
     */
    private void handlePlayerHit(Entity source, MachineDefinition machine, Player player) {
        int requiredHits = machine.placement().breakHits();
        if (player.getGameMode() != GameMode.CREATIVE) {
            BetterModelBreakProgress.Outcome outcome = breakProgress.hit(
                source.getUniqueId(),
                player.getUniqueId(),
                requiredHits,
                System.nanoTime()
            );
            if (outcome == BetterModelBreakProgress.Outcome.IGNORED) {
                return;
            }
            if (outcome == BetterModelBreakProgress.Outcome.PROGRESS) {
                showHitFeedback(source, machine);
                return;
            }
        }
        breakMachine(source, machine, player.getGameMode() != GameMode.CREATIVE);
    }

    /**
     * Blocks armor stand equipment manipulation on machine stands so their equipment cannot be
     * taken or swapped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onManipulate(PlayerArmorStandManipulateEvent event) {
        String machineId = machineItems.placedMachineId(event.getRightClicked()).orElse(null);
        if (machineId == null) {
            return;
        }
        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        if (isPlaceableBetterModelMachine(machine)) {
            event.setCancelled(true);
        }
    }

    /**
     * Not filtered by ignoreCancelled, so every BetterModel event is inspected. Damage events are
     * handled first, and a closed entity tracker drops any pending break count for its registry
     * UUID so no stale count remains.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBetterModelEvent(BetterModelBukkitEvent event) {
        faultHandler.guard(() -> {
            BetterModelDamageEvent damaged = BetterModelDamageEvent.from(event.as(ModelEvent.class));
            if (damaged != null) {
                handleBetterModelDamage(damaged);
                return;
            }
            event.as(CloseTrackerEvent.class, closed -> {
                if (closed.tracker() instanceof EntityTracker tracker) {
                    breakProgress.forget(tracker.registry().uuid());
                }
            });
        });
    }

    /**
     * Resets all shared state, including the log-once guards, so warnings can appear again
     * afterwards.
     */
    public void clear() {
        breakProgress.clear();
        hitAnimationFailuresReported.clear();
        hitFeedbackFailureReported.set(false);
    }

    /**
     * Returns false only when the model id is unknown. Any later failure undoes the placed marker,
     * the registry model and the stand before the exception is rethrown, so no half-built machine
     * is left in the world.
     */
    private boolean spawn(MachineDefinition machine, ItemStack held, Location location) {
        String modelId = machine.trigger().id();
        ModelRenderer renderer = BetterModel.modelOrNull(modelId);
        if (renderer == null) {
            logger.warning(
                "Could not place BetterModel workstation '" + machine.id()
                    + "': unknown model '" + modelId + "'."
            );
            return false;
        }

        // The stand is configured in the spawn consumer, before it is added to the world. It is
        // non-marker so it keeps a hitbox that can be damaged, and persistent so it survives chunk
        // unloads.
        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class, spawned -> {
            spawned.setBasePlate(false);
            spawned.setArms(false);
            spawned.setMarker(false);
            spawned.setGravity(false);
            spawned.setSilent(true);
            spawned.setInvulnerable(false);
            spawned.setCollidable(false);
            spawned.setCanPickupItems(false);
            spawned.setPersistent(true);
            spawned.setCustomNameVisible(false);
        });
        try {
            machineItems.markPlaced(stand, machine.id(), held);
            EntityTracker tracker = renderer.create(
                BukkitAdapter.adapt(stand),
                TrackerModifier.DEFAULT,
                created -> created.bodyRotator().lockRotation(true)
            );
            if (tracker.isClosed()) {
                throw new IllegalStateException("BetterModel rejected model '" + modelId + "'");
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            machineItems.clearPlaced(stand);
            try {
                EntityTrackerRegistry registry = BetterModel.registryOrNull(stand.getUniqueId());
                if (registry != null) {
                    registry.remove(modelId);
                }
            } catch (RuntimeException | LinkageError cleanupFailure) {
                // A cleanup failure is attached to the original exception instead of replacing it.
                exception.addSuppressed(cleanupFailure);
            }
            stand.remove();
            throw exception;
        }
    }

    /**
     * The stored item, drop and location are captured before the entity is cleared and removed.
     * The drop prefers a freshly rebuilt item and otherwise falls back to the item stored on the
     * entity.
     */
    private void breakMachine(Entity entity, MachineDefinition machine, boolean dropItem) {
        ItemStack stored = machineItems.storedPlacedItem(entity).orElse(null);
        ItemStack drop = dropItem ? currentDrop(machine).orElse(stored) : null;
        Location location = entity.getLocation().clone();
        // A null machine falls back to default sounds and to the id read from the entity.
        MachineSounds machineSounds = machine == null ? MachineSounds.defaults() : machine.sounds();
        sounds.play(location, machineSounds.breakSound(), machineId(machine, entity), "break");
        breakProgress.forget(entity.getUniqueId());
        machineItems.clearPlaced(entity);

        Throwable failure = null;
        try {
            EntityTrackerRegistry registry = BetterModel.registryOrNull(entity.getUniqueId());
            if (registry != null && machine != null) {
                registry.remove(machine.trigger().id());
            }
        } catch (RuntimeException | LinkageError exception) {
            failure = exception;
        } finally {
            // Removing the entity in finally guarantees the stand disappears even when removing
            // the registry model throws.
            entity.remove();
        }

        // The item drops before the fault is reported, so a registry failure never costs the
        // player the item.
        if (drop != null) {
            location.getWorld().dropItemNaturally(location, drop);
        }
        if (failure != null) {
            faultHandler.failed(failure);
        }
    }

    /**
     * Mirrors onDamage for BetterModel hitbox damage. The event is cancelled and its damage
     * zeroed, indirect sources are ignored, and the causing entity is mapped back to a Bukkit
     * entity before counting a player hit.
     */
    private void handleBetterModelDamage(BetterModelDamageEvent event) {
        Entity source = entities.source(event.hitBox());
        if (!(source instanceof ArmorStand)) {
            return;
        }
        String machineId = machineItems.placedMachineId(source).orElse(null);
        if (machineId == null) {
            return;
        }
        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        if (!isPlaceableBetterModelMachine(machine)) {
            return;
        }

        event.cancel();
        cancelDamageTint(source, machine);
        if (event.damageSource().isIndirect()) {
            return;
        }
        Entity damager = entities.bukkitEntity(event.damageSource().getCausingEntity());
        if (damager instanceof Player player) {
            handlePlayerHit(source, machine, player);
        }
    }

    /**
     * Suppresses the model's damage tint, since the hit itself has been cancelled.
     */
    private void cancelDamageTint(Entity entity, MachineDefinition machine) {
        EntityTracker tracker = entities.tracker(entity, machine.trigger().id());
        if (tracker != null) {
            tracker.cancelDamageTint();
        }
    }

    /**
     * Returns empty when there is no placement or the item cannot be rebuilt, letting breakMachine
     * fall back to the stored item.
     */
    private Optional<ItemStack> currentDrop(MachineDefinition machine) {
        if (machine == null || machine.placement() == null) {
            return Optional.empty();
        }
        try {
            return machineItems.create(machine);
        } catch (ProviderItemException exception) {
            logger.log(
                Level.WARNING,
                "Could not rebuild the display icon for BetterModel workstation '" + machine.id()
                    + "'; the item stored on the entity will be used instead.",
                exception
            );
            return Optional.empty();
        }
    }

    /**
     * Plays the configured model animation when possible, otherwise the vanilla armor stand hit
     * effect, and always plays the hit sound.
     */
    private void showHitFeedback(Entity entity, MachineDefinition machine) {
        MachineSounds machineSounds = machine == null ? MachineSounds.defaults() : machine.sounds();
        String machineId = machineId(machine, entity);
        if (!playConfiguredHitAnimation(entity, machine, machineId)) {
            showVanillaHitAnimation(entity);
        }
        sounds.play(entity.getLocation(), machineSounds.hit(), machineId, "hit");
    }

    /**
     * Returns false when no animation is configured, the tracker is missing, animate reports
     * failure or a call throws. Only the last three are logged.
     */
    private boolean playConfiguredHitAnimation(
        Entity entity,
        MachineDefinition machine,
        String machineId
    ) {
        String animation = machine == null || machine.placement() == null
            ? null
            : machine.placement().hitAnimation();
        if (animation == null) {
            return false;
        }
        try {
            EntityTracker tracker = entities.tracker(entity, machine.trigger().id());
            boolean played = tracker != null && tracker.animate(animation);
            if (!played) {
                reportHitAnimationFailure(machineId, animation, null);
            }
            return played;
        } catch (RuntimeException | LinkageError exception) {
            reportHitAnimationFailure(machineId, animation, exception);
            return false;
        }
    }

    private void reportHitAnimationFailure(
        String machineId,
        String animation,
        Throwable cause
    ) {
        // Set.add returns false when the key is already present, which skips the repeat warning.
        if (!hitAnimationFailuresReported.add(machineId + ":" + animation)) {
            return;
        }
        String message = "Could not play BetterModel hit animation '" + animation
            + "' for workstation '" + machineId + "'; the vanilla fallback will be used.";
        if (cause == null) {
            logger.warning(message);
        } else {
            logger.log(Level.WARNING, message, cause);
        }
    }

    private void showVanillaHitAnimation(Entity entity) {
        try {
            entity.playEffect(EntityEffect.ARMOR_STAND_HIT);
        } catch (RuntimeException | LinkageError exception) {
            // compareAndSet lets only the first failing caller log, even under concurrent calls.
            if (hitFeedbackFailureReported.compareAndSet(false, true)) {
                logger.log(
                    Level.WARNING,
                    "Could not show the BetterModel workstation hit animation.",
                    exception
                );
            }
        }
    }

    /**
     * Falls back to "unknown" when there is neither a definition nor a placed id.
     */
    private String machineId(MachineDefinition machine, Entity entity) {
        return machine == null
            ? machineItems.placedMachineId(entity).orElse("unknown")
            : machine.id();
    }

    /**
     * True only for a non-null definition that has a placement and an ENTITY trigger from the
     * BETTERMODEL provider.
     */
    private boolean isPlaceableBetterModelMachine(MachineDefinition machine) {
        return machine != null
            && machine.placement() != null
            && machine.trigger().type() == TriggerType.ENTITY
            && machine.trigger().provider() == TriggerProviderId.BETTERMODEL;
    }

    /**
     * The target block must be empty and free of other armor stands in a 0.6-wide, 2-tall box
     * centred on it. For block (10,64,-3) the box spans x 10.2–10.8, y 64–66 and z -2.8 to -2.2.
     * Other entity types never block placement.
     */
    private boolean placementSpaceAvailable(Block target) {
        if (!target.isEmpty()) {
            return false;
        }
        Location feet = target.getLocation().add(0.5, 0.0, 0.5);
        BoundingBox standSpace = new BoundingBox(
            feet.getX() - 0.30,
            feet.getY(),
            feet.getZ() - 0.30,
            feet.getX() + 0.30,
            feet.getY() + 2.0,
            feet.getZ() + 0.30
        );
        return target.getWorld().getNearbyEntities(
            standSpace,
            entity -> entity instanceof ArmorStand
        ).isEmpty();
    }

    /**
     * A stack of 1 or less becomes AIR; otherwise a clone with one fewer replaces it, so 5 becomes
     * 4.
     */
    private void consumeOne(Player player, ItemStack held) {
        if (held.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            return;
        }
        ItemStack reduced = held.clone();
        reduced.setAmount(held.getAmount() - 1);
        player.getInventory().setItemInMainHand(reduced);
    }

    private void suppressVanillaUse(PlayerInteractEvent event) {
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
    }

    /**
     * Wraps BetterModel damage events that are matched by simple class name and read reflectively,
     * so those event classes are never referenced directly.
     */
    private record BetterModelDamageEvent(
        CancellableEvent event,
        HitBox hitBox,
        ModelDamageSource damageSource
    ) {
        private static BetterModelDamageEvent from(ModelEvent source) {
            if (source instanceof CancellableEvent cancellable
                && isSupportedDamageEvent(source.getClass().getSimpleName())) {
                try {
                    Object hitBox = source.getClass().getMethod("getHitBox").invoke(source);
                    Object damageSource = source.getClass().getMethod("getSource").invoke(source);
                    // Either accessor returning an unexpected type makes the event count as
                    // unsupported rather than failing.
                    if (!(hitBox instanceof HitBox resolvedHitBox)
                        || !(damageSource instanceof ModelDamageSource resolvedDamageSource)) {
                        return null;
                    }
                    return new BetterModelDamageEvent(
                        cancellable,
                        resolvedHitBox,
                        resolvedDamageSource
                    );
                } catch (ReflectiveOperationException exception) {
                    // A missing accessor surfaces as IllegalStateException, which the fault
                    // handler's guard in onBetterModelEvent receives.
                    throw new IllegalStateException(
                        "Could not read BetterModel damage event " + source.getClass().getName(),
                        exception
                    );
                }
            }
            return null;
        }

        private static boolean isSupportedDamageEvent(String simpleName) {
            return simpleName.equals("ModelDamagedEvent")
                || simpleName.equals("HitBoxDamagedEvent");
        }

        /**
         * Cancels first, then zeroes the damage through a reflected setDamage(float). If that
         * method is missing, the event stays cancelled but an IllegalStateException is thrown.
         */
        private void cancel() {
            event.setCancelled(true);
            try {
                event.getClass().getMethod("setDamage", float.class).invoke(event, 0.0f);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                    "Could not cancel BetterModel damage event " + event.getClass().getName(),
                    exception
                );
            }
        }
    }
}
