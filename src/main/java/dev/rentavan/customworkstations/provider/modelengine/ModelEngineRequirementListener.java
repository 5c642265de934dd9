/*
 * Cancels right-click placement of a machine item when its definition has a placement and an
 * entity trigger from the MODELENGINE provider, but that provider is not active. The player is
 * then sent the modelengine-required message. When the provider is active, the handler returns at
 * once and leaves the event untouched. isModelEnginePlacement is static, so it can be checked
 * without a listener instance.
 */
package dev.rentavan.customworkstations.provider.modelengine;

import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.machine.MachineItemService;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.provider.TriggerAvailability;

import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Blocks placing ModelEngine workstations while ModelEngine is not active.
 */
public final class ModelEngineRequirementListener implements Listener {
    private final WorkstationService workstations;
    private final MachineItemService machineItems;
    private final MessageService messages;
    private final TriggerAvailability triggerAvailability;

    /**
     * Each dependency must be non-null; a null one throws NullPointerException naming that
     * parameter.
     */
    public ModelEngineRequirementListener(WorkstationService workstations, MachineItemService machineItems,
            MessageService messages, TriggerAvailability triggerAvailability) {
        this.workstations = Objects.requireNonNull(workstations, "workstations");
        this.machineItems = Objects.requireNonNull(machineItems, "machineItems");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.triggerAvailability = Objects.requireNonNull(triggerAvailability, "triggerAvailability");
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so this cancellation overrides what
     * they decided.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlace(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block go on, so off-hand and air clicks are never
        // blocked.
        if (triggerAvailability.isActive(TriggerProviderId.MODELENGINE)
                || event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Items with no machine id are not workstation items and are left alone.
        String machineId = machineItems.machineId(event.getItem()).orElse(null);
        if (machineId == null) {
            return;
        }
        // An id with no known machine gives null, which isModelEnginePlacement rejects.
        MachineDefinition machine = workstations.machine(machineId).orElse(null);
        if (!isModelEnginePlacement(machine)) {
            return;
        }
        event.setCancelled(true);
        // Keep the held item and the clicked block from doing their vanilla action.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // The player is told why the placement failed.
        messages.send(event.getPlayer(), "modelengine-required");
    }

    static boolean isModelEnginePlacement(MachineDefinition machine) {
        // A null machine or a null placement fails the check before trigger() is read.
        return machine != null
                && machine.placement() != null
                && machine.trigger().type() == TriggerType.ENTITY
                && machine.trigger().provider() == TriggerProviderId.MODELENGINE;
    }
}
