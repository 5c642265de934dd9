/*
 * Checks each workstation definition by asking the provider registry to build every referenced
 * item, icon, non-item ingredient and trigger item, and logs each problem at most once.
 * validateItems records, per scanned provider, which workstations are unavailable because their
 * default provider, search input or display icon fails. It then hands those sets to
 * WorkstationAvailability. validateTriggers checks trigger plugins and non-entity trigger items
 * separately. Either pass can be limited to one provider, so it can be rerun after that provider
 * loads once the matching clear method has dropped its report keys.
 */
package dev.rentavan.customworkstations.definition;

import dev.rentavan.customworkstations.config.IngredientDefinition;
import dev.rentavan.customworkstations.config.ItemReference;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MachineTrigger;
import dev.rentavan.customworkstations.config.OutputDefinition;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.RecipeDefinition;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.config.layout.Icon;
import dev.rentavan.customworkstations.machine.WorkstationAvailability;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.provider.ProviderItemAmountException;
import dev.rentavan.customworkstations.provider.ProviderItemException;
import dev.rentavan.customworkstations.provider.ProviderNotReadyException;
import dev.rentavan.customworkstations.provider.ProviderRegistry;
import dev.rentavan.customworkstations.provider.TriggerAvailability;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Validates the items, icons and triggers of workstation definitions against
 * their providers. Each problem is reported once; failures for providers that
 * are not ready yet are only logged in debug mode until the provider has loaded.
 */
public final class DefinitionValidator {

    private final WorkstationService workstations;
    private final ProviderRegistry providers;
    private final TriggerAvailability triggerAvailability;
    /**
     * Receives, at the end of validateItems, the ids of machines each scanned provider leaves
     * unavailable; reset wipes it entirely.
     */
    private final WorkstationAvailability availability;
    private final Logger logger;
    /**
     * Keys of problems already logged; a failed add means the problem was reported before, so it
     * stays silent until reset or a clear method removes the key. Item and icon keys start with
     * the item provider's config id, trigger keys with "trigger:", and non-item ingredient keys
     * with "tag:".
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public DefinitionValidator(
            WorkstationService workstations,
            ProviderRegistry providers,
            TriggerAvailability triggerAvailability,
            Logger logger
    ) {
        // The validator gets its own fresh WorkstationAvailability when none is passed in.
        this(workstations, providers, triggerAvailability, new WorkstationAvailability(), logger);
    }

    public DefinitionValidator(
            WorkstationService workstations,
            ProviderRegistry providers,
            TriggerAvailability triggerAvailability,
            WorkstationAvailability availability,
            Logger logger
    ) {
        this.workstations = workstations;
        this.providers = providers;
        this.triggerAvailability = triggerAvailability;
        this.availability = availability;
        this.logger = logger;
    }

    /**
     * Clears every report key, the registry's item tags and identity mappings, and all
     * availability, so the next full pass reports and marks everything from scratch.
     */
    public void reset() {
        reported.clear();
        providers.clearItemTags();
        providers.clearIdentityMappings();
        availability.reset();
    }

    public void clearItemProvider(ProviderId provider) {
        // Drops missing-default, missing-provider and failure keys for this provider, since all of
        // them begin with its config id and a colon. Keys starting with "tag:" or "trigger:" are
        // left in place.
        reported.removeIf(key -> key.startsWith(provider.configId() + ":"));
    }

    public void clearTriggerProvider(TriggerProviderId provider) {
        // Only the missing-plugin and invalid-id trigger keys carry this prefix. Failures of a
        // trigger's item are keyed under its item provider, so clearItemProvider clears those.
        reported.removeIf(key -> key.startsWith("trigger:" + provider.configId() + ":"));
    }

    /**
     * With onlyProvider null every provider is checked; otherwise only items owned by that
     * provider. Before the load event (loaded false), failures from non-vanilla providers that are
     * not ready yet are logged at info only when debug is set, and are not logged at all
     * otherwise.
     */
    public void validateItems(
            ProviderId onlyProvider,
            boolean loaded,
            boolean debug
    ) {
        // Only providers present as keys are recorded by markUnavailable and replaced at the end,
        // so a provider-limited pass leaves the other providers' availability untouched.
        final Map<ProviderId, java.util.Set<String>> unavailable
            = new EnumMap<>(ProviderId.class);

        // A full pass gives every provider a set, even an empty one, so stale unavailability left
        // from an earlier pass is overwritten.
        if (onlyProvider == null) {
            for (ProviderId provider : ProviderId.values()) {
                unavailable.put(provider, new HashSet<>());
            }
        } else {
            unavailable.put(onlyProvider, new HashSet<>());
        }

        for (MachineDefinition machine : workstations.definitions()) {
            // The machine is marked but not skipped; its search input, icon and recipes are still
            // checked and report their own problems.
            if ((onlyProvider == null || onlyProvider == machine.provider())
                    && providers.adapter(machine.provider()).isEmpty()) {
                reportMissingDefaultProvider(machine);
                markUnavailable(unavailable, machine.provider(), machine);
            }

            // The search input is checked with amount 1 and, like the display icon, can make the
            // whole workstation unavailable.
            validateMachineItem(
                machine,
                machine.source(),
                "search.input.id",
                machine.search().inputItem(),
                1,
                onlyProvider,
                loaded,
                debug,
                unavailable
            );

            if (machine.placement() != null) {
                validateIcon(
                    machine,
                    machine.source(),
                    "display-icon",
                    machine.placement().displayIcon(),
                    onlyProvider,
                    loaded,
                    debug,
                    unavailable
                );
            }

            // Recipe entries use overloads without the unavailable map, so a broken recipe is
            // logged but never marks the workstation unavailable.
            for (RecipeDefinition recipe : machine.recipes()) {
                validateRecipeIngredient(
                    machine,
                    recipe.source(),
                    "recipes." + recipe.id() + ".input",
                    recipe.input(),
                    onlyProvider,
                    loaded,
                    debug
                );

                // The index gives each output its own path, message and report key, e.g. output 1
                // of recipe 'plate' gets "recipes.plate.outputs[1]".
                for (int index = 0; index < recipe.outputs().size(); index++) {
                    final OutputDefinition output = recipe.outputs().get(index);
                    validateRecipeItem(
                        machine,
                        recipe.source(),
                        "recipes." + recipe.id() + ".outputs[" + index + "]",
                        output.item(),
                        output.amount(),
                        onlyProvider,
                        loaded,
                        debug
                    );
                }
            }

        }
        // Each scanned provider's stored set is replaced by the one built in this pass, including
        // empty sets.
        unavailable.forEach(availability::replace);
    }

    /**
     * Trigger provider filtering, activity checks and the item check for non-entity triggers all
     * happen per machine. The item check never touches availability.
     */
    public void validateTriggers(
            TriggerProviderId onlyProvider,
            boolean loaded,
            boolean debug
    ) {
        for (MachineDefinition machine : workstations.definitions()) {
            final MachineTrigger trigger = machine.trigger();

            if (onlyProvider != null && trigger.provider() != onlyProvider) {
                continue;
            }

            // With the plugin inactive the machine gets one missing-plugin warning and its trigger
            // id is not parsed or resolved.
            if (!triggerAvailability.isActive(trigger.provider())) {
                reportMissingTriggerProvider(machine);
                continue;
            }

            // Entity triggers, and trigger providers with no item provider, get no item check.
            if (trigger.type() != TriggerType.ENTITY) {
                trigger.provider().itemProvider().ifPresent(provider -> {
                    try {
                        // Vanilla ids are parsed as written. Other ids are qualified with the item
                        // provider's config id first, e.g. id "gem" under config id "x" becomes
                        // "x:gem".
                        final String configuredId
                            = provider == ProviderId.VANILLA
                            ? trigger.id()
                            : provider.configId() + ":" + trigger.id();

                        final ItemReference reference
                            = ItemReference.parse(configuredId);

                        // The trigger item is built with amount 1 through the overload without a
                        // map, so its failures are logged but change no availability.
                        validateResolvedItem(
                            machine,
                            machine.source(),
                            "trigger.id",
                            reference,
                            1,
                            provider,
                            loaded,
                            debug
                        );
                    } catch (IllegalArgumentException exception) {
                        // An id that fails with IllegalArgumentException is reported once per
                        // trigger provider and machine, however many passes run.
                        final String key = "trigger:"
                            + trigger.provider().configId()
                            + ":"
                            + machine.id()
                            + ":invalid-id";

                        if (reported.add(key)) {
                            logger.warning(
                                machine.source().getFileName()
                                    + " -> trigger.id: "
                                    + exception.getMessage()
                            );
                        }
                    }
                });
            }
        }
    }

    private void reportMissingDefaultProvider(MachineDefinition machine) {
        final ProviderId provider = machine.provider();
        // One key per machine rather than per path, so a missing default provider produces a
        // single warning however many of the machine's items depend on it.
        final String key = provider.configId()
            + ":missing-default:" + machine.id();

        if (reported.add(key)) {
            logger.warning(
                machine.source().getFileName()
                    + " -> default item provider: plugin '"
                    + provider.pluginName().orElse(provider.configId())
                    + "' is not enabled; unqualified item ids in workstation '"
                    + machine.id() + "' are unavailable."
            );
        }
    }

    private void reportMissingItemProvider(
            MachineDefinition machine,
            Path source,
            String path,
            ProviderId provider
    ) {
        // Keyed per machine and config path, so each affected entry is reported once.
        final String key = provider.configId()
            + ":missing:" + machine.id() + ":" + path;

        if (reported.add(key)) {
            logger.warning(
                source.getFileName()
                    + " -> " + path
                    + ": provider plugin '"
                    + provider.pluginName().orElse(provider.configId())
                    + "' is not enabled; this item is unavailable."
            );
        }
    }

    private void reportMissingTriggerProvider(MachineDefinition machine) {
        final TriggerProviderId provider = machine.trigger().provider();
        final String key = "trigger:" + provider.configId()
            + ":missing:" + machine.id();

        if (reported.add(key)) {
            logger.warning(
                machine.source().getFileName() + " -> trigger.id: plugin '"
                    + provider.pluginName().orElse(provider.configId())
                    + "' is not enabled; trigger for workstation '"
                    + machine.id() + "' is unavailable."
            );
        }
    }

    private void validateMachineItem(
            MachineDefinition machine,
            Path source,
            String path,
            ItemReference item,
            int amount,
            ProviderId onlyProvider,
            boolean loaded,
            boolean debug,
            Map<ProviderId, java.util.Set<String>> unavailable
    ) {
        // Items without an explicit provider resolve to the machine's default provider, and the
        // provider filter compares against this resolved owner.
        final ProviderId owner = item.provider(machine.provider());
        if (onlyProvider != null && owner != onlyProvider) {
            return;
        }
        validateResolvedItem(
            machine,
            source,
            path,
            item,
            amount,
            owner,
            loaded,
            debug,
            unavailable
        );
    }

    private void validateRecipeItem(
            MachineDefinition machine,
            Path source,
            String path,
            ItemReference item,
            int amount,
            ProviderId onlyProvider,
            boolean loaded,
            boolean debug
    ) {
        // Same owner resolution and filter as for machine items, but no unavailable map is passed
        // on.
        final ProviderId owner = item.provider(machine.provider());
        if (onlyProvider != null && owner != onlyProvider) {
            return;
        }
        validateResolvedItem(
            machine,
            source,
            path,
            item,
            amount,
            owner,
            loaded,
            debug
        );
    }

    private void validateRecipeIngredient(
            MachineDefinition machine,
            Path source,
            String path,
            IngredientDefinition ingredient,
            ProviderId onlyProvider,
            boolean loaded,
            boolean debug
    ) {
        // Item references take the normal item path. Any other reference goes through
        // createIngredient with the machine's default provider.
        if (ingredient.reference() instanceof ItemReference item) {
            validateRecipeItem(
                machine,
                source,
                path,
                item,
                ingredient.amount(),
                onlyProvider,
                loaded,
                debug
            );
            return;
        }

        // Non-item ingredients are checked only in full passes; a provider-limited pass skips
        // them.
        if (onlyProvider != null) {
            return;
        }

        try {
            providers.createIngredient(
                machine.provider(),
                ingredient.reference(),
                ingredient.amount()
            );
        } catch (ProviderItemException exception) {
            // A not-ready provider is skipped without storing a key, so a later pass checks the
            // ingredient again.
            if (exception instanceof ProviderNotReadyException) {
                return;
            }

            // These keys start with "tag:", so no clear method removes them and only reset lets
            // them be reported again. They are always logged as warnings, even before providers
            // load.
            final String key = "tag:" + machine.id()
                + ":" + source + ":" + path;

            if (reported.add(key)) {
                logger.warning(validationMessage(
                    source,
                    path,
                    ingredient.itemId(),
                    exception
                ));
            }
        }
    }

    private void validateIcon(
            MachineDefinition machine,
            Path source,
            String path,
            Icon icon,
            ProviderId onlyProvider,
            boolean loaded,
            boolean debug,
            Map<ProviderId, java.util.Set<String>> unavailable
    ) {
        // Vanilla icons count as VANILLA whatever icon.provider() returns.
        final ProviderId owner = icon.isVanilla()
            ? ProviderId.VANILLA
            : icon.provider();

        if (onlyProvider != null && owner != onlyProvider) {
            return;
        }

        if (providers.adapter(owner).isEmpty()) {
            reportMissingItemProvider(machine, source, path, owner);
            markUnavailable(unavailable, owner, machine);
            return;
        }

        try {
            // The icon is built at size 1 only to see whether the provider can create it; the
            // result is discarded.
            providers.createDetachedIcon(icon, 1);
        } catch (ProviderItemException exception) {
            if (exception instanceof ProviderNotReadyException) {
                return;
            }
            // Marking happens before the report check so known failures are marked again on every
            // pass. Otherwise the final replace would make an already reported broken icon
            // available again.
            markUnavailable(unavailable, owner, machine);

            final String key = owner.configId() + ":" + machine.id()
                    + ":" + source + ":" + path;
            if (!reported.add(key)) {
                return;
            }

            // Vanilla icons are named by their namespaced material key in the message, since they
            // are not looked up by item id.
            final String itemId = icon.isVanilla()
                    ? icon.material().getKey().asString()
                    : icon.itemId();
            final String message = validationMessage(
                    source,
                    path,
                    itemId,
                    exception
            );
            // Before the load event, a non-vanilla provider that is not ready only gets a debug
            // info line. Its key is already stored, so a later pass warns about it only after
            // clearItemProvider has removed that key.
            if (!loaded && owner != ProviderId.VANILLA && !providers.ready(owner)) {
                if (debug) {
                    logger.info(
                            message + " (validation will be retried "
                                    + "after the provider load event)"
                    );
                }
            } else {
                logger.warning(message);
            }
        }
    }

    private void validateResolvedItem(
            MachineDefinition machine,
            Path source,
            String path,
            ItemReference item,
            int amount,
            ProviderId owner,
            boolean loaded,
            boolean debug
    ) {
        // A throwaway map so markUnavailable has somewhere to write; it is discarded afterwards,
        // so these callers never change availability.
        final Map<ProviderId, java.util.Set<String>> ignored
                = new EnumMap<>(ProviderId.class);
        ignored.put(owner, new HashSet<>());
        validateResolvedItem(
                machine,
                source,
                path,
                item,
                amount,
                owner,
                loaded,
                debug,
                ignored
        );
    }

    private void validateResolvedItem(
            MachineDefinition machine,
            Path source,
            String path,
            ItemReference item,
            int amount,
            ProviderId owner,
            boolean loaded,
            boolean debug,
            Map<ProviderId, java.util.Set<String>> unavailable
    ) {
        // Without an adapter nothing can be built, so the entry is reported as a missing plugin
        // rather than as an item error.
        if (providers.adapter(owner).isEmpty()) {
            reportMissingItemProvider(machine, source, path, owner);
            markUnavailable(unavailable, owner, machine);
            return;
        }

        try {
            providers.createItem(owner, item, amount);
        } catch (ProviderItemException exception) {
            // A not-ready provider is ignored here without a key, so the same entry is checked
            // again on the next pass.
            if (exception instanceof ProviderNotReadyException) {
                return;
            }

            // Marked before the report check for the same reason as icons: every pass must rebuild
            // the full set that replace will store.
            markUnavailable(unavailable, owner, machine);

            final String key = owner.configId()
                + ":" + machine.id() + ":" + source + ":" + path;

            if (!reported.add(key)) {
                return;
            }

            final String message = validationMessage(
                source,
                path,
                item.configuredId(),
                exception
            );
            // Same deferral rule as for icons: info in debug mode while the provider is not yet
            // ready before the load event, otherwise a warning.
            if (!loaded && owner != ProviderId.VANILLA && !providers.ready(owner)) {
                if (debug) {
                    logger.info(
                        message + " (validation will be retried "
                            + "after the provider load event)"
                    );
                }
            } else {
                logger.warning(message);
            }
        }
    }

    private void markUnavailable(
            Map<ProviderId, java.util.Set<String>> unavailable,
            ProviderId provider,
            MachineDefinition machine
    ) {
        // Providers absent from the map, in limited passes or in throwaway maps, are silently
        // ignored.
        final java.util.Set<String> machines = unavailable.get(provider);
        if (machines != null) {
            machines.add(machine.id());
        }
    }

    private String validationMessage(
            Path source,
            String path,
            String itemId,
            ProviderItemException exception
    ) {
        // Messages show only the file name, while the report keys hold the full source path, so
        // two files with the same name in different folders are still reported separately.
        final String location = source.getFileName() + " -> " + path + ": ";

        // Oversized amounts get a corrective message, e.g. a requested 80 with a maximum of 64
        // reads "configured amount 80 … stacks to at most 64. Reduce the amount to 64 or less".
        if (exception instanceof ProviderItemAmountException amount) {
            return location + "configured amount "
                + amount.requestedAmount()
                + " cannot be used because '"
                + itemId
                + "' stacks to at most "
                + amount.maximumAmount()
                + ". Reduce the amount to "
                + amount.maximumAmount()
                + " or less; this recipe entry will stay unavailable "
                + "until corrected.";
        }

        return location + exception.getMessage();
    }

}
