/*
 * Builds one IntegrationBundle for each supported third-party plugin. Each bundle's adapters and
 * listeners are wired to the workstation service's interact and removed methods, and some also get
 * hasTrigger. Each integration gets its own fault handler, so one failure disables only that
 * integration and is reported once. Integrations that provide items signal a reload through
 * refreshed, which raises both the item and the trigger event. Model-only integrations have no
 * item adapter and raise only the trigger event.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.machine.MachineItemService;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.provider.bettermodel.BetterModelPlacementListener;
import dev.rentavan.customworkstations.provider.bettermodel.BetterModelTriggerListener;
import dev.rentavan.customworkstations.provider.craftengine.CraftEngineAdapter;
import dev.rentavan.customworkstations.provider.craftengine.CraftEngineTriggerListener;
import dev.rentavan.customworkstations.provider.itemsadder.ItemsAdderAdapter;
import dev.rentavan.customworkstations.provider.itemsadder.ItemsAdderTriggerListener;
import dev.rentavan.customworkstations.provider.modelengine.ModelEnginePlacementListener;
import dev.rentavan.customworkstations.provider.modelengine.ModelEngineTriggerListener;
import dev.rentavan.customworkstations.provider.nexo.NexoAdapter;
import dev.rentavan.customworkstations.provider.nexo.NexoTriggerListener;
import dev.rentavan.customworkstations.provider.oraxen.OraxenAdapter;
import dev.rentavan.customworkstations.provider.oraxen.OraxenTriggerListener;
import dev.rentavan.customworkstations.sound.MachineSoundPlayer;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

final class IntegrationFactory {
    private final Plugin plugin;
    private final WorkstationService workstations;
    private final MachineItemService machineItems;
    private final MessageService messages;
    private final MachineSoundPlayer sounds;
    private final IntegrationEvents events;
    /**
     * Receives the integration's name and the first failure cause seen for it.
     */
    private final BiConsumer<String, Throwable> faultHandler;

    IntegrationFactory(final Plugin plugin,
                       final WorkstationService workstations,
                       final MachineItemService machineItems,
                       final MessageService messages,
                       final IntegrationEvents events,
                       final BiConsumer<String, Throwable> faultHandler) {
        this.plugin = plugin;
        this.workstations = workstations;
        this.machineItems = machineItems;
        this.messages = messages;
        // A single sound player logs to the plugin logger and is shared by the ModelEngine and
        // BetterModel placement listeners.
        this.sounds = new MachineSoundPlayer(plugin.getLogger());
        this.events = events;
        this.faultHandler = faultHandler;
    }

    /**
     * Unlike the Nexo, Oraxen and CraftEngine listeners, this trigger listener also receives the
     * plugin and the hasTrigger check.
     */
    IntegrationBundle itemsAdder() {
        final IntegrationFaultHandler fault = this.fault("ItemsAdder");
        return new IntegrationBundle("ItemsAdder",
                new ItemsAdderAdapter(() -> this.refreshed(ProviderId.ITEMSADDER, TriggerProviderId.ITEMSADDER), fault),
                TriggerProviderId.ITEMSADDER,
                new ItemsAdderTriggerListener(this.plugin, this.workstations::interact, this.workstations::removed, fault, this.workstations::hasTrigger));
    }

    IntegrationBundle nexo() {
        final IntegrationFaultHandler fault = this.fault("Nexo");
        // The same resolver instance goes to both the adapter and the trigger listener, so both
        // map item ids through one object.
        final FlatItemIdResolver itemIds = new FlatItemIdResolver();
        return new IntegrationBundle("Nexo",
                new NexoAdapter(() -> this.refreshed(ProviderId.NEXO, TriggerProviderId.NEXO), fault, itemIds),
                TriggerProviderId.NEXO,
                new NexoTriggerListener(this.workstations::interact, this.workstations::removed, fault, itemIds));
    }

    IntegrationBundle oraxen() {
        final IntegrationFaultHandler fault = this.fault("Oraxen");
        // A fresh resolver is created for each call, so Oraxen and Nexo never share one.
        final FlatItemIdResolver itemIds = new FlatItemIdResolver();
        return new IntegrationBundle("Oraxen",
                new OraxenAdapter(() -> this.refreshed(ProviderId.ORAXEN, TriggerProviderId.ORAXEN), fault, itemIds),
                TriggerProviderId.ORAXEN,
                new OraxenTriggerListener(this.workstations::interact, this.workstations::removed, fault, itemIds));
    }

    IntegrationBundle craftEngine() {
        final IntegrationFaultHandler fault = this.fault("CraftEngine");
        return new IntegrationBundle("CraftEngine",
                new CraftEngineAdapter(() -> this.refreshed(ProviderId.CRAFTENGINE, TriggerProviderId.CRAFTENGINE), fault),
                TriggerProviderId.CRAFTENGINE,
                new CraftEngineTriggerListener(this.workstations::interact, this.workstations::removed, fault));
    }

    /**
     * There is no item adapter, so the bundle registers only its trigger listener and its
     * placement listener. That refresh raises only the trigger event because there are no items to
     * refresh.
     */
    IntegrationBundle modelEngine() {
        final IntegrationFaultHandler fault = this.fault("ModelEngine");
        return new IntegrationBundle("ModelEngine",
                null,
                TriggerProviderId.MODELENGINE,
                List.of(new ModelEngineTriggerListener(() -> this.events.triggerRefreshed(TriggerProviderId.MODELENGINE), this.workstations::interact, this.workstations::removed, fault),
                        new ModelEnginePlacementListener(this.workstations, this.machineItems, this.messages, this.sounds, fault, this.plugin.getLogger())));
    }

    /**
     * Built like ModelEngine, except that the trigger listener also checks hasTrigger.
     */
    IntegrationBundle betterModel() {
        final IntegrationFaultHandler fault = this.fault("BetterModel");
        return new IntegrationBundle("BetterModel",
                null,
                TriggerProviderId.BETTERMODEL,
                List.of(new BetterModelTriggerListener(() -> this.events.triggerRefreshed(TriggerProviderId.BETTERMODEL), this.workstations::interact, this.workstations::removed, fault, this.workstations::hasTrigger),
                        new BetterModelPlacementListener(this.workstations, this.machineItems, this.messages, this.sounds, fault, this.plugin.getLogger())));
    }

    /**
     * Each call creates a new flag, so integrations fail independently. compareAndSet lets only
     * the first failure through, even across threads. For example, after two failures the outer
     * handler has been called once with the first cause and operational() returns false. Nothing
     * in this class sets the flag back to true.
     */
    private IntegrationFaultHandler fault(final String pluginName) {
        final AtomicBoolean operational = new AtomicBoolean(true);
        return new IntegrationFaultHandler() {
            @Override
            public void failed(final Throwable cause) {
                if (operational.compareAndSet(true, false)) {
                    IntegrationFactory.this.faultHandler.accept(pluginName, cause);
                }
            }

            @Override
            public boolean operational() {
                return operational.get();
            }
        };
    }

    /**
     * The item event is raised before the trigger event.
     */
    private void refreshed(final ProviderId itemProvider, final TriggerProviderId triggerProvider) {
        this.events.itemRefreshed(itemProvider);
        this.events.triggerRefreshed(triggerProvider);
    }
}
