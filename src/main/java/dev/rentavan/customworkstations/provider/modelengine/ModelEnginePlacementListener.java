/*
 * Places ModelEngine workstations as invisible armor stands that carry a model, and lets players
 * break them with a set number of hits. A main-hand right-click with a machine item passes
 * availability, permission, space and held-item checks, then spawns and marks a stand, attaches
 * the model and takes one item outside creative mode. Attacks on marked stands go through the
 * shared break-progress tracker: early hits play an animation and a sound, and the final hit, or
 * any creative hit, destroys the model and the entity and may drop an item. Ordinary damage and
 * equipment changes on marked stands are cancelled, a removed model has its progress forgotten,
 * and clear() resets the tracker and the once-only failure logs.
 */
package dev.rentavan.customworkstations.provider.modelengine;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.events.AddModelEvent;
import com.ticxo.modelengine.api.events.BaseEntityInteractEvent;
import com.ticxo.modelengine.api.events.RemoveModelEvent;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MachinePlacement;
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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public final class ModelEnginePlacementListener implements Listener {
    private final WorkstationService workstations;
    private final MachineItemService machineItems;
    private final MessageService messages;
    private final MachineSoundPlayer sounds;
    private final IntegrationFaultHandler faultHandler;
    private final Logger logger;
    /**
     * Per-entity hit progress shared by onAttack, breakMachine and onModelRemoved; its outcome
     * decides whether a hit is ignored, only shows feedback, or breaks the machine.
     */
    private final ModelEngineBreakProgress breakProgress = new ModelEngineBreakProgress();
    /**
     * Becomes true the first time the vanilla hit effect fails, so later failures are not logged
     * again until clear() resets it.
     */
    private final AtomicBoolean hitFeedbackFailureReported = new AtomicBoolean();
    /**
     * Holds "machineId:animation" keys for hit animation failures already logged; it is a
     * concurrent set and is emptied by clear().
     */
    private final Set<String> hitAnimationFailuresReported = ConcurrentHashMap.newKeySet();

    public ModelEnginePlacementListener(
            WorkstationService workstations,
            MachineItemService machineItems,
            MessageService messages,
            MachineSoundPlayer sounds,
            IntegrationFaultHandler faultHandler,
            Logger logger) {
        this.workstations = workstations;
        this.machineItems = machineItems;
        this.messages = messages;
        this.sounds = sounds;
        this.faultHandler = faultHandler;
        this.logger = logger;
    }

    /**
     * Because ignoreCancelled is set, a click another listener has already cancelled never places
     * a machine.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onPlace(PlayerInteractEvent event) {
        // Off-hand events are skipped, so a machine item places only from the main hand and only
        // when a block is clicked.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        String machineId = machineItems.machineId(event.getItem()).orElse(null);
        if (machineId == null) {
            return;
        }
        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        if (!isPlaceableModelEngineMachine(machine)) {
            return;
        }
        // Vanilla use is denied before the availability and permission checks, so a refused
        // placement still does not let the item or the clicked block act.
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
        if (!ModelEnginePlacementFacing.supports(face)) {
            return;
        }
        // The machine goes into the block next to the clicked face; clicking the top of a block at
        // y=64 targets y=65.
        Block target = clicked.getRelative(face);
        if (!placementSpaceAvailable(target)) {
            messages.send(player, "machine-place-blocked");
            return;
        }

        // Re-read the hand immediately before mutation and check it still holds the same machine.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (machineItems.machineId(held).filter(machineId::equals).isEmpty()) {
            return;
        }

        // Centres the stand on the target block's floor: a target at x=10, z=-4 gives 10.5, -3.5.
        Location location = target.getLocation().add(0.5D, 0D, 0.5D);
        // Wall placements get a fixed yaw from the clicked face; floor and ceiling
        // placements turn towards the player.
        location.setYaw(ModelEnginePlacementFacing.yaw(face, player.getLocation().getYaw()));
        // A false result means the model blueprint is unknown, which spawn has already logged. Any
        // exception here reaches the fault handler after spawn has removed its stand. The item is
        // taken only after a successful spawn, so a failed placement keeps it.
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
     * Only main-hand ATTACK actions matter, and only when the model's base is an armor stand
     * carrying a placement mark.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAttack(BaseEntityInteractEvent event) {
        if (event.getAction() != BaseEntityInteractEvent.Action.ATTACK
                || event.getSlot() != EquipmentSlot.HAND) {
            return;
        }
        Entity entity = bukkitEntity(event);
        if (!(entity instanceof ArmorStand)) {
            return;
        }
        String machineId = machineItems.placedMachineId(entity).orElse(null);
        if (machineId == null) {
            return;
        }
        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        // A missing definition or placement section falls back to DEFAULT_BREAK_HITS, so a stand
        // whose machine config is gone can still be broken.
        int requiredHits = machine == null || machine.placement() == null
                ? MachinePlacement.DEFAULT_BREAK_HITS
                : machine.placement().breakHits();
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.CREATIVE) {
            // Progress is keyed by entity and player with a nanoTime timestamp. IGNORED returns
            // with no feedback, PROGRESS shows hit feedback, and any other outcome falls through
            // to breakMachine.
            ModelEngineBreakProgress.Outcome outcome = breakProgress.hit(
                    entity.getUniqueId(), player.getUniqueId(), requiredHits, System.nanoTime());
            if (outcome == ModelEngineBreakProgress.Outcome.IGNORED) {
                return;
            }
            if (outcome == ModelEngineBreakProgress.Outcome.PROGRESS) {
                showHitFeedback(event, entity, machine);
                return;
            }
        }
        // Creative players break the machine in one hit and get no drop.
        breakMachine(event, entity, machine, player.getGameMode() != GameMode.CREATIVE);
    }

    /**
     * Cancels ordinary damage on a marked entity when its machine is a placeable ModelEngine one.
     * Unmarked entities are never touched.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onNativeDamage(EntityDamageEvent event) {
        String machineId = machineItems.placedMachineId(event.getEntity()).orElse(null);
        // BetterModel machines take their hits through this event: leave them to BetterModel's listener.
        if (machineId != null && workstations.machine(machineId).map(this::isPlaceableModelEngineMachine).orElse(true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onManipulate(PlayerArmorStandManipulateEvent event) {
        // Stops players taking or swapping equipment on any marked stand, whatever the provider.
        if (machineItems.placedMachineId(event.getRightClicked()).isPresent()) {
            event.setCancelled(true);
        }
    }

    /**
     * When a model is added to a marked armor stand, its rotation is locked to the stand's own
     * yaw; any failure inside goes to faultHandler.guard instead of the event caller.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onModelAdded(AddModelEvent event) {
        faultHandler.guard(() -> {
            Entity entity = bukkitEntity(event.getTarget());
            if (entity instanceof ArmorStand && !machineItems.placedMachineId(entity).isEmpty()) {
                lockRotation(event.getTarget(), entity.getLocation().getYaw());
            }
        });
    }

    /**
     * Runs at MONITOR so only removals that went ahead clear the entity's hit count.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onModelRemoved(RemoveModelEvent event) {
        Entity entity = bukkitEntity(event);
        if (entity != null) {
            breakProgress.forget(entity.getUniqueId());
        }
    }

    /**
     * After this call, hit animation and vanilla hit failures are logged again on their next
     * occurrence.
     */
    public void clear() {
        breakProgress.clear();
        hitAnimationFailuresReported.clear();
        hitFeedbackFailureReported.set(false);
    }

    /**
     * Returns false without spawning anything when the blueprint is unknown. After the stand
     * exists, any failure removes it and the model before rethrowing, so no half-built machine
     * stays in the world.
     */
    private boolean spawn(MachineDefinition machine, ItemStack held, Location location) {
        String modelId = machine.trigger().id();
        if (ModelEngineAPI.getBlueprint(modelId) == null) {
            logger.warning("Could not place ModelEngine workstation '" + machine.id()
                    + "': unknown model '" + modelId + "'.");
            return false;
        }

        // The consumer sets the stand up before Bukkit adds it to the world, so it never appears
        // as a visible, gravity-bound stand.
        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class, spawned -> {
            spawned.setVisible(false);
            spawned.setBasePlate(false);
            spawned.setArms(false);
            spawned.setMarker(false);
            spawned.setGravity(false);
            spawned.setSilent(true);
            spawned.setInvulnerable(true);
            spawned.setCollidable(false);
            spawned.setCanPickupItems(false);
            spawned.setPersistent(true);
            spawned.setCustomNameVisible(false);
        });

        ModeledEntity modeled = null;
        try {
            // The mark is written before the model is added, so code that checks placedMachineId,
            // such as onModelAdded, already sees the entity as a machine.
            machineItems.markPlaced(stand, machine.id(), held);
            modeled = ModelEngineAPI.createModeledEntity(stand);
            modeled.setSaved(true);
            modeled.setBaseEntityVisible(false);
            lockRotation(modeled, location.getYaw());

            ActiveModel activeModel = ModelEngineAPI.createActiveModel(modelId);
            modeled.addModel(activeModel, true);
            // An empty lookup is treated as a failure so the rollback below runs.
            if (modeled.getModel(modelId).isEmpty()) {
                throw new IllegalStateException("ModelEngine rejected model '" + modelId + "'");
            }
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // modeled is still null when markPlaced or createModeledEntity failed. A cleanup
            // failure is attached as suppressed so the original exception is the one rethrown.
            if (modeled != null) {
                try {
                    modeled.destroy();
                } catch (RuntimeException | LinkageError cleanupFailure) {
                    exception.addSuppressed(cleanupFailure);
                }
            }
            stand.remove();
            throw exception;
        }
    }

    /**
     * The drop is worked out before the entity is removed, because the stored stack is read from
     * it. A freshly built item is preferred and the stored stack is the fallback; no item drops
     * when dropItem is false.
     */
    private void breakMachine(BaseEntityInteractEvent event, Entity entity, MachineDefinition machine, boolean dropItem) {
        ItemStack stored = machineItems.storedPlacedItem(entity).orElse(null);
        ItemStack drop = dropItem ? currentDrop(machine).orElse(stored) : null;
        Location location = entity.getLocation().clone();
        MachineSounds machineSounds = machine == null
                ? MachineSounds.defaults()
                : machine.sounds();
        sounds.play(location, machineSounds.breakSound(), machineId(machine, entity), "break");
        breakProgress.forget(entity.getUniqueId());
        // Clear the placement marker before destroying the model so a failed
        // destroy leaves no marked entity behind.
        machineItems.clearPlaced(entity);
        // A destroy failure is held back so the entity is still removed and the item still
        // dropped; it is reported only after that, and a runtime failure is chosen before a
        // linkage one.
        RuntimeException runtimeFailure = null;
        LinkageError linkageFailure = null;
        try {
            event.getModel().getModeledEntity().destroy();
        } catch (RuntimeException exception) {
            runtimeFailure = exception;
        } catch (LinkageError error) {
            linkageFailure = error;
        } finally {
            entity.remove();
        }
        if (drop != null) {
            location.getWorld().dropItemNaturally(location, drop);
        }
        if (runtimeFailure != null) {
            faultHandler.failed(runtimeFailure);
        } else if (linkageFailure != null) {
            faultHandler.failed(linkageFailure);
        }
    }

    /**
     * Empty when there is no definition or placement section, or when rebuilding the item throws,
     * so breakMachine then drops the stored stack.
     */
    private Optional<ItemStack> currentDrop(MachineDefinition machine) {
        if (machine == null || machine.placement() == null) {
            return Optional.empty();
        }
        try {
            return machineItems.create(machine);
        } catch (ProviderItemException exception) {
            logger.log(Level.WARNING, "Could not rebuild the display icon for ModelEngine workstation '"
                    + machine.id() + "'; the item stored on the entity will be used instead.", exception);
            return Optional.empty();
        }
    }

    /**
     * The configured animation is tried first and the vanilla armor stand hit effect is used only
     * when it does not play; the hit sound plays in both cases.
     */
    private void showHitFeedback(BaseEntityInteractEvent event, Entity entity, MachineDefinition machine) {
        MachineSounds machineSounds = machine == null ? MachineSounds.defaults() : machine.sounds();
        String machineId = machineId(machine, entity);
        if (!playConfiguredHitAnimation(event.getModel(), machine, machineId)) {
            showVanillaHitAnimation(entity);
        }
        sounds.play(entity.getLocation(), machineSounds.hit(), machineId, "hit");
    }

    private boolean playConfiguredHitAnimation(
            ActiveModel model, MachineDefinition machine, String machineId) {
        // With no animation configured, false is returned without logging, so the vanilla effect
        // is used without any warning.
        String animation = machine == null || machine.placement() == null
                ? null : machine.placement().hitAnimation();
        if (animation == null) {
            return false;
        }
        try {
            // No lerp-in, so the hit animation starts immediately.
            boolean played = model.getAnimationHandler().playAnimation(
                    animation, 0D, 1D, 1D, true) != null;
            // A null handle from playAnimation counts as a failure and is reported like a thrown
            // exception.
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
            String machineId, String animation, Throwable cause) {
        // Set.add returns false for a key already present, which is what stops repeat reports.
        if (!hitAnimationFailuresReported.add(machineId + ":" + animation)) {
            return;
        }
        // Each machine and animation pair is logged only once.
        String message = "Could not play ModelEngine hit animation '" + animation
                + "' for workstation '" + machineId
                + "'; the vanilla fallback will be used.";
        if (cause == null) {
            logger.warning(message);
        } else {
            logger.log(Level.WARNING, message, cause);
        }
    }

    /**
     * A failure logs one warning for the whole listener, not one per entity, until clear() is
     * called.
     */
    private void showVanillaHitAnimation(Entity entity) {
        try {
            entity.playEffect(EntityEffect.ARMOR_STAND_HIT);
        } catch (RuntimeException | LinkageError exception) {
            if (hitFeedbackFailureReported.compareAndSet(false, true)) {
                logger.log(Level.WARNING, "Could not show the ModelEngine workstation hit animation.", exception);
            }
        }
    }

    /**
     * Gives sounds and logs an id even without a definition: first the entity's placement mark,
     * then "unknown".
     */
    private String machineId(MachineDefinition machine, Entity entity) {
        if (machine != null) {
            return machine.id();
        }
        return machineItems.placedMachineId(entity).orElse("unknown");
    }

    /**
     * getOriginal may return something other than a Bukkit Entity; null is returned then and
     * callers' instanceof or null checks skip the event.
     */
    private Entity bukkitEntity(BaseEntityInteractEvent event) {
        Object original = event.getBaseEntity().getOriginal();
        return original instanceof Entity entity ? entity : null;
    }

    private Entity bukkitEntity(RemoveModelEvent event) {
        Object original = event.getTarget().getBase().getOriginal();
        return original instanceof Entity entity ? entity : null;
    }

    private Entity bukkitEntity(ModeledEntity modeled) {
        Object original = modeled.getBase().getOriginal();
        return original instanceof Entity entity ? entity : null;
    }

    /**
     * Head and body yaw are set to the same value with pitch 0 before the lock, so the model keeps
     * the placement facing instead of turning.
     */
    private void lockRotation(ModeledEntity modeled, float yaw) {
        modeled.setYHeadRotImmediately(yaw);
        modeled.setXHeadRotImmediately(0F);
        modeled.setYBodyRotImmediately(yaw);
        modeled.setModelRotationLocked(true);
    }

    /**
     * All four conditions must hold; onPlace uses this to choose items to handle and
     * onNativeDamage uses it to choose which machines to protect.
     */
    private boolean isPlaceableModelEngineMachine(MachineDefinition machine) {
        return machine != null
                && machine.placement() != null
                && machine.trigger().type() == TriggerType.ENTITY
                && machine.trigger().provider() == TriggerProviderId.MODELENGINE;
    }

    /**
     * Rejects a non-empty block or any armor stand inside a 0.6-wide, 2-tall column above the
     * floor centre. A target at (10, 64, -4) checks x 10.2 to 10.8, y 64 to 66, z -3.8 to -3.2,
     * which keeps two machines out of one block.
     */
    private boolean placementSpaceAvailable(Block target) {
        if (!target.isEmpty()) {
            return false;
        }
        Location feet = target.getLocation().add(0.5D, 0D, 0.5D);
        BoundingBox standSpace = new BoundingBox(
                feet.getX() - 0.3D,
                feet.getY(),
                feet.getZ() - 0.3D,
                feet.getX() + 0.3D,
                feet.getY() + 2D,
                feet.getZ() + 0.3D);
        return target.getWorld().getNearbyEntities(standSpace, entity -> entity instanceof ArmorStand).isEmpty();
    }

    /**
     * A stack of one or less is replaced with air; otherwise a clone one smaller is written back,
     * so 16 becomes 15. It writes to the main hand, which matches held because onPlace read held
     * from there.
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
        // Keep the held item and the clicked block from doing their vanilla action.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
    }
}
