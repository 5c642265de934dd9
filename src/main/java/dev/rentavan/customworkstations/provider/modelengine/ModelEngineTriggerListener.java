/*
 * Turns ModelEngine events into calls on the workstation trigger system. Interactions with an
 * entity model become TriggerInteraction calls on the interaction handler. Model removals become
 * removal notices. When model registration reaches its FINISHED phase, the refresh callback runs.
 * Each trigger key is built from the model's blueprint name with the ENTITY type and MODELENGINE
 * provider, and the anchor is the base entity's UUID, so the interaction and the removal of one
 * model instance carry the same key and anchor. Every handler body runs inside faultHandler.guard.
 */
package dev.rentavan.customworkstations.provider.modelengine;

import com.ticxo.modelengine.api.events.BaseEntityInteractEvent;
import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.events.RemoveModelEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;

import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.provider.IntegrationFaultHandler;
import dev.rentavan.customworkstations.provider.MachineInteractionHandler;
import dev.rentavan.customworkstations.trigger.EntityAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;
import dev.rentavan.customworkstations.trigger.TriggerRemovalHandler;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;

public final class ModelEngineTriggerListener implements Listener {
    private final Runnable refreshCallback;
    private final MachineInteractionHandler interactionHandler;
    private final TriggerRemovalHandler removalHandler;
    private final IntegrationFaultHandler faultHandler;

    public ModelEngineTriggerListener(Runnable refreshCallback, MachineInteractionHandler interactionHandler,
                                      TriggerRemovalHandler removalHandler, IntegrationFaultHandler faultHandler) {
        this.refreshCallback = refreshCallback;
        this.interactionHandler = interactionHandler;
        this.removalHandler = removalHandler;
        this.faultHandler = faultHandler;
    }

    @EventHandler
    public void onModelsRegistered(ModelRegistrationEvent event) {
        faultHandler.guard(() -> {
            // Registration events arrive for each generator phase, and only FINISHED runs the
            // refresh, so the callback does not fire on the earlier phases.
            if (event.getPhase() == ModelGenerator.Phase.FINISHED) {
                refreshCallback.run();
            }
        });
    }

    /**
     * This handler runs at HIGHEST without ignoreCancelled, so interactions are forwarded even
     * when another listener has cancelled the event. The boolean returned by interact is not used,
     * and this event is never cancelled here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(BaseEntityInteractEvent event) {
        faultHandler.guard(() -> {
            // Off-hand interactions and attacks are dropped, so left-clicks on the model never
            // fire a trigger and the off-hand pass does not fire a second one.
            if (event.getSlot() != EquipmentSlot.HAND || event.getAction() == BaseEntityInteractEvent.Action.ATTACK) {
                return;
            }
            interactionHandler.interact(event.getPlayer(), new TriggerInteraction(
                key(event.getModel().getBlueprint().getName()),
                new EntityAnchor(event.getBaseEntity().getUUID()),
                event.getBaseEntity().getLocation()
            ));
        });
    }

    /**
     * MONITOR with ignoreCancelled means removal is reported only for model removals that no other
     * listener cancelled, after all other priorities have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onModelRemoved(RemoveModelEvent event) {
        faultHandler.guard(() -> removalHandler.removed(
            key(event.getModel().getBlueprint().getName()),
            new EntityAnchor(event.getTarget().getBase().getUUID())
        ));
    }

    /**
     * The blueprint name is used as the trigger id unchanged. For example, a blueprint named
     * "forge" gives the key (ENTITY, MODELENGINE, "forge").
     */
    private TriggerKey key(String id) {
        return new TriggerKey(TriggerType.ENTITY, TriggerProviderId.MODELENGINE, id);
    }
}
