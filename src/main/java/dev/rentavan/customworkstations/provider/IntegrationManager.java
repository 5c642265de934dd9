/*
 * Connects the plugin's Bukkit listeners to optional item and model provider plugins. It enables
 * each integration when that provider plugin is enabled and tears it down when the plugin is
 * disabled or its API fails. start registers four fixed listeners and then tries each known
 * provider. The lifecycle listener passes later enable and disable events back into enabled and
 * disabled by plugin name. The listeners map, keyed by plugin name, records which integrations are
 * live, and canRegister, disable and registrationFailed all read and edit it. Provider API
 * failures are first queued on the global scheduler, then handled under this object's lock.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.machine.MachineItemService;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.menu.WorkstationSessionManager;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.provider.bettermodel.BetterModelRequirementListener;
import dev.rentavan.customworkstations.provider.modelengine.ModelEngineRequirementListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class IntegrationManager {

    private final JavaPlugin plugin;
    private final ProviderRegistry providers;
    private final WorkstationService workstations;
    private final MachineItemService machineItems;
    private final MessageService messages;
    private final WorkstationSessionManager sessions;
    private final PlatformScheduler scheduler;
    private final IntegrationEvents events;
    private final TriggerAvailability triggerAvailability;
    private final IntegrationFactory factory;
    /**
     * Listener groups keyed by provider plugin name. A present key means that integration is
     * active, so canRegister refuses to register it twice and disable uses the key to tell whether
     * anything needs tearing down.
     */
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private Listener coreListener;
    private Listener modelEngineRequirementListener;
    private Listener betterModelRequirementListener;
    private Listener lifecycleListener;
    /**
     * Makes start and stop idempotent. It also turns enabled, disabled and failed into no-ops
     * outside a started period, so late lifecycle events or queued failures cannot re-register or
     * log anything after stop.
     */
    private boolean started;

    public IntegrationManager(
            JavaPlugin plugin,
            ProviderRegistry providers,
            WorkstationService workstations,
            MachineItemService machineItems,
            MessageService messages,
            WorkstationSessionManager sessions,
            PlatformScheduler scheduler,
            IntegrationEvents events,
            TriggerAvailability triggerAvailability
    ) {
        this.plugin = plugin;
        this.providers = providers;
        this.workstations = workstations;
        this.machineItems = machineItems;
        this.messages = messages;
        this.sessions = sessions;
        this.scheduler = scheduler;
        this.events = events;
        this.triggerAvailability = triggerAvailability;
        // The factory gets queueFailure as its failure callback, so provider API errors raised
        // later reach failed through the global scheduler.
        this.factory = new IntegrationFactory(
                plugin,
                workstations,
                machineItems,
                messages,
                events,
                this::queueFailure
        );
    }

    /**
     * Core listeners are registered all-or-nothing. If any registration throws, all four are
     * unregistered, the fields and started are reset so start can be retried, and the exception is
     * rethrown. Optional integrations are tried only after that succeeds, and a failure in one is
     * logged without stopping the rest.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        PluginManager plugins = plugin.getServer().getPluginManager();
        // The last argument recognises machine items: an item counts as one when machineItems
        // yields an id for it.
        coreListener = new BukkitTriggerListener(
                providers,
                workstations::interact,
                workstations::itemTriggerProviders,
                item -> machineItems.machineId(item).isPresent()
        );
        modelEngineRequirementListener = new ModelEngineRequirementListener(
                workstations,
                machineItems,
                messages,
                triggerAvailability
        );
        betterModelRequirementListener = new BetterModelRequirementListener(
                workstations,
                machineItems,
                messages,
                triggerAvailability
        );
        // Enable and disable events come back in as plugin names and run under this object's lock,
        // the same lock start and stop hold.
        lifecycleListener = new ProviderLifecycleListener(this::enabled, this::disabled);
        try {
            plugins.registerEvents(coreListener, plugin);
            plugins.registerEvents(modelEngineRequirementListener, plugin);
            plugins.registerEvents(betterModelRequirementListener, plugin);
            plugins.registerEvents(lifecycleListener, plugin);
        } catch (RuntimeException | LinkageError exception) {
            HandlerList.unregisterAll(coreListener);
            HandlerList.unregisterAll(modelEngineRequirementListener);
            HandlerList.unregisterAll(betterModelRequirementListener);
            HandlerList.unregisterAll(lifecycleListener);
            coreListener = null;
            modelEngineRequirementListener = null;
            betterModelRequirementListener = null;
            lifecycleListener = null;
            started = false;
            throw exception;
        }

        // Picks up provider plugins already enabled at start; canRegister skips any that are not.
        // Plugins enabled afterwards arrive through enabled.
        registerOptional(plugins, "ItemsAdder", factory::itemsAdder);
        registerOptional(plugins, "Nexo", factory::nexo);
        registerOptional(plugins, "Oraxen", factory::oraxen);
        registerOptional(plugins, "CraftEngine", factory::craftEngine);
        registerOptional(plugins, "ModelEngine", factory::modelEngine);
        registerOptional(plugins, "BetterModel", factory::betterModel);
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Provider listener groups are removed before the core listeners.
        listeners.values().forEach(group -> group.forEach(HandlerList::unregisterAll));
        listeners.clear();
        if (coreListener != null) {
            HandlerList.unregisterAll(coreListener);
        }
        if (modelEngineRequirementListener != null) {
            HandlerList.unregisterAll(modelEngineRequirementListener);
        }
        if (betterModelRequirementListener != null) {
            HandlerList.unregisterAll(betterModelRequirementListener);
        }
        if (lifecycleListener != null) {
            HandlerList.unregisterAll(lifecycleListener);
        }
        triggerAvailability.reset();
        // Unregisters every ProviderId flagged as a pack provider, whether or not its integration
        // was ever registered.
        for (ProviderId provider : ProviderId.values()) {
            if (provider.isPackProvider()) {
                providers.unregister(provider);
            }
        }
        coreListener = null;
        modelEngineRequirementListener = null;
        betterModelRequirementListener = null;
        lifecycleListener = null;
        started = false;
    }

    /**
     * Unknown plugin names fall into the empty default branch and are ignored. A repeated enable
     * for an active integration is rejected inside registerOptional by canRegister.
     */
    private synchronized void enabled(String pluginName) {
        if (!started) {
            return;
        }
        PluginManager plugins = plugin.getServer().getPluginManager();
        switch (pluginName) {
            case "ItemsAdder" -> registerOptional(plugins, pluginName, factory::itemsAdder);
            case "Nexo" -> registerOptional(plugins, pluginName, factory::nexo);
            case "Oraxen" -> registerOptional(plugins, pluginName, factory::oraxen);
            case "CraftEngine" -> registerOptional(plugins, pluginName, factory::craftEngine);
            case "ModelEngine" -> registerOptional(plugins, pluginName, factory::modelEngine);
            case "BetterModel" -> registerOptional(plugins, pluginName, factory::betterModel);
            default -> {
            }
        }
    }

    /**
     * Names without a trigger mapping are ignored. The warning is logged only when disable
     * actually tore something down, so disabling a provider whose integration never started stays
     * silent.
     */
    private synchronized void disabled(String pluginName) {
        if (!started) {
            return;
        }
        TriggerProviderId triggerProvider = triggerProvider(pluginName);
        if (triggerProvider == null) {
            return;
        }
        if (disable(pluginName, triggerProvider)) {
            plugin.getLogger().warning(
                    "Disabled the " + triggerProvider.configId()
                            + " integration because its provider plugin was disabled."
            );
        }
    }

    /**
     * Defers failure handling to the global scheduler instead of running it on the thread that hit
     * the provider error. stop may run before the task does, which is why failed checks started
     * again.
     */
    private void queueFailure(String pluginName, Throwable cause) {
        scheduler.global(() -> failed(pluginName, cause));
    }

    /**
     * Repeated failures from one provider log only once. The first call removes its listener
     * group, so later calls get false from disable.
     */
    private synchronized void failed(String pluginName, Throwable cause) {
        if (!started) {
            return;
        }
        TriggerProviderId triggerProvider = triggerProvider(pluginName);
        if (triggerProvider == null) {
            return;
        }
        if (disable(pluginName, triggerProvider)) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "Disabled the " + triggerProvider.configId()
                            + " integration after an unexpected provider API failure.",
                    cause
            );
        }
    }

    /**
     * Returns false and touches nothing when no listener group is recorded. Otherwise it
     * deactivates the trigger and closes workstations using it. Only the four item plugins
     * (ItemsAdder, Nexo, Oraxen, CraftEngine) map to an item provider, so only they also
     * unregister the adapter, close item users, refresh sessions and fire the item-disabled event.
     * For ModelEngine and BetterModel only the trigger side is removed.
     */
    private boolean disable(String pluginName, TriggerProviderId triggerProvider) {
        List<Listener> registered = listeners.remove(pluginName);
        if (registered == null) {
            return false;
        }
        registered.forEach(HandlerList::unregisterAll);
        triggerAvailability.deactivate(triggerProvider);
        workstations.closeTriggerProvider(triggerProvider);

        ProviderId itemProvider = itemProvider(pluginName);
        if (itemProvider != null) {
            providers.unregister(itemProvider);
            workstations.closeItemProvider(itemProvider);
            sessions.refreshProvider(itemProvider.configId());
            events.itemDisabled(itemProvider);
        }
        return true;
    }

    /**
     * Listeners are registered first, then the adapter, then trigger activation, then the refresh
     * events, so a listener failure leaves nothing else registered. If the bundle names another
     * plugin, the IllegalStateException is caught below and handled by registrationFailed.
     */
    private void registerOptional(
            PluginManager plugins,
            String pluginName,
            Supplier<IntegrationBundle> bundleFactory
    ) {
        if (!canRegister(plugins, pluginName)) {
            return;
        }
        try {
            IntegrationBundle bundle = bundleFactory.get();
            if (!bundle.pluginName().equals(pluginName)) {
                throw new IllegalStateException("Integration bundle does not match " + pluginName);
            }
            if (!registerListeners(pluginName, bundle.listeners(), plugins)) {
                // registerListeners has already rolled back and logged, so this path skips
                // registrationFailed.
                return;
            }
            ProviderAdapter adapter = bundle.itemAdapter();
            if (adapter != null) {
                providers.register(adapter);
            }
            triggerAvailability.activate(bundle.triggerProvider());
            if (adapter != null) {
                events.itemRefreshed(adapter.providerId());
            }
            events.triggerRefreshed(bundle.triggerProvider());
            plugin.getLogger().info("Enabled the " + bundle.triggerProvider().configId() + " integration.");
        } catch (RuntimeException | LinkageError e) {
            // A failure after the listener group was stored removes that group again, so
            // canRegister allows a later enable event to retry. itemProvider is null for the two
            // model plugins.
            registrationFailed(pluginName, itemProvider(pluginName), triggerProvider(pluginName), e);
        }
    }

    /**
     * Records only the listeners that registered, so a partial failure undoes just those. For
     * example, if the second of three throws, the first is unregistered, nothing goes into the map
     * and false is returned. The map entry is written only after the whole group succeeds, as an
     * unmodifiable copy.
     */
    private boolean registerListeners(String pluginName, List<Listener> group, PluginManager plugins) {
        List<Listener> registered = new ArrayList<>();
        try {
            for (Listener listener : group) {
                plugins.registerEvents(listener, plugin);
                registered.add(listener);
            }
            listeners.put(pluginName, List.copyOf(registered));
            return true;
        } catch (RuntimeException | LinkageError e) {
            registered.forEach(HandlerList::unregisterAll);
            plugin.getLogger().log(
                    Level.SEVERE,
                    "Could not enable the " + pluginName + " integration. Check that the installed provider version is supported.",
                    e
            );
            return false;
        }
    }

    private void registrationFailed(
            String pluginName,
            ProviderId itemProvider,
            TriggerProviderId triggerProvider,
            Throwable exception
    ) {
        List<Listener> registered = listeners.remove(pluginName);
        if (registered != null) {
            registered.forEach(HandlerList::unregisterAll);
        }
        if (itemProvider != null) {
            providers.unregister(itemProvider);
        }
        triggerAvailability.deactivate(triggerProvider);
        plugin.getLogger().log(
                Level.SEVERE,
                "Could not enable the " + pluginName + " integration. Check that the installed provider version is supported.",
                exception
        );
    }

    /**
     * Both conditions must hold. A second enable event for Nexo while Nexo is already active is
     * refused because its key is still in listeners.
     */
    private boolean canRegister(PluginManager plugins, String pluginName) {
        return plugins.isPluginEnabled(pluginName) && !listeners.containsKey(pluginName);
    }

    /**
     * Only the four item pack plugins have an item provider. Model plugins and any other name
     * return null, which callers check before unregistering.
     */
    private ProviderId itemProvider(String pluginName) {
        return switch (pluginName) {
            case "ItemsAdder" -> ProviderId.ITEMSADDER;
            case "Nexo" -> ProviderId.NEXO;
            case "Oraxen" -> ProviderId.ORAXEN;
            case "CraftEngine" -> ProviderId.CRAFTENGINE;
            default -> null;
        };
    }

    /**
     * Covers all six supported plugin names; null means this manager does not handle the name.
     */
    private TriggerProviderId triggerProvider(String pluginName) {
        return switch (pluginName) {
            case "ItemsAdder" -> TriggerProviderId.ITEMSADDER;
            case "Nexo" -> TriggerProviderId.NEXO;
            case "Oraxen" -> TriggerProviderId.ORAXEN;
            case "CraftEngine" -> TriggerProviderId.CRAFTENGINE;
            case "ModelEngine" -> TriggerProviderId.MODELENGINE;
            case "BetterModel" -> TriggerProviderId.BETTERMODEL;
            default -> null;
        };
    }
}
