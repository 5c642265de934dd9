/*
 * Loads machine and recipe definitions from the data directory and swaps them into the running
 * services only after every preparation step succeeds. The reload method drives the whole flow. It
 * warns about legacy directories, resolves the pack provider, loads machines and then recipes, and
 * attaches recipes to their machines. It then prepares messages and workstation definitions,
 * replaces permissions, and finally installs the prepared state. Any failure before installation
 * returns false without installing messages or definitions, while a failure in post-load
 * validation is only logged. Warning state is kept across calls so that repeated reloads do not
 * repeat the same provider or legacy-directory warnings.
 */
package dev.rentavan.customworkstations.definition;

import dev.rentavan.customworkstations.config.ConfigurationProblem;
import dev.rentavan.customworkstations.config.LanguageConfig;
import dev.rentavan.customworkstations.config.MachineConfigLoader;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.MachineLoadResult;
import dev.rentavan.customworkstations.config.MainConfig;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.RecipeConfigLoader;
import dev.rentavan.customworkstations.config.RecipeLoadResult;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.menu.WorkstationSessionManager;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.permission.DynamicPermissionRegistry;
import dev.rentavan.customworkstations.provider.ProviderRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Material;

/**
 * Loads machine and recipe definitions and replaces all dependent runtime
 * state only when preparation succeeds.
 */
public final class DefinitionReloader {

    /**
     * Provider id used when automatic detection finds no active pack provider; the load then
     * continues with that id marked as not installed.
     */
    private static final ProviderId PORTABLE_REFERENCE_PROVIDER = ProviderId.ITEMSADDER;

    private final Path dataDirectory;
    private final WorkstationService workstations;
    private final WorkstationSessionManager sessions;
    private final MessageService messages;
    private final DynamicPermissionRegistry permissions;
    private final DefinitionValidator validator;
    private final ProviderRegistry providers;
    private final Predicate<Material> itemMaterial;
    private final Logger logger;
    /**
     * Directories already warned about; set-add returns false for a duplicate, so each directory
     * is reported at most once per reloader, even when reloads run concurrently.
     */
    private final Set<Path> warnedLegacyDirectories = ConcurrentHashMap.newKeySet();
    /**
     * Key of the last provider warning logged, either "missing" or "loading:" plus the config id;
     * it is null once the provider is ready, so a warning repeats only after the state changes.
     */
    private String providerWarningState;

    /**
     * Creates a reloader bound to the plugin data directory and runtime services.
     *
     * @param dataDirectory data directory containing configs
     * @param workstations workstation runtime
     * @param sessions menu sessions to close after successful replacement
     * @param messages message catalog to replace
     * @param permissions permission registry to replace
     * @param validator validator reset after each reload
     * @param providers active provider registry
     * @param itemMaterial material validator for plain Minecraft items
     * @param logger diagnostic sink for configuration issues
     */
    public DefinitionReloader(Path dataDirectory, WorkstationService workstations, WorkstationSessionManager sessions,
                              MessageService messages, DynamicPermissionRegistry permissions,
                              DefinitionValidator validator, ProviderRegistry providers,
                              Predicate<Material> itemMaterial, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.workstations = workstations;
        this.sessions = sessions;
        this.messages = messages;
        this.permissions = permissions;
        this.validator = validator;
        this.providers = providers;
        this.itemMaterial = itemMaterial;
        this.logger = logger;
    }

    /**
     * Prepares all new state before replacing any active state.
     * <p>A load may proceed when no provider is installed; provider-backed
     * workstations then remain unavailable.</p>
     *
     * @param settings already-loaded global settings
     * @param language already-loaded message catalog
     * @param initialLoad {@code true} when no old configuration can exist
     * @return {@code true} when the new definitions were installed
     */
    public boolean reload(MainConfig settings, LanguageConfig language, boolean initialLoad) {
        warnLegacyDirectory("menus");
        warnLegacyDirectory("layouts");

        // A null result means automatic detection found several providers; the method aborts
        // before loading anything.
        ResolvedProvider resolvedProvider = resolvePackProvider(settings);
        if (resolvedProvider == null) {
            return false;
        }
        updateProviderWarning(resolvedProvider);
        ProviderId provider = resolvedProvider.provider();

        // Machines load first because the recipe loader needs the set of declared machine ids to
        // check recipe targets.
        MachineLoadResult machines = new MachineConfigLoader(
                dataDirectory.resolve("machines"), provider, itemMaterial).load();
        // An incomplete result means some definition could not be read at all, which aborts the
        // reload; problems in a complete result only mark skipped definitions and are logged as
        // warnings.
        if (!machines.complete()) {
            reportProblems(machines.problems(), Level.SEVERE, "Configuration error: ");
            logger.severe("Could not read every machine definition. The active configuration was preserved.");
            return false;
        }
        reportProblems(machines.problems(), Level.WARNING, "Invalid machine definition skipped: ");

        RecipeLoadResult recipes = new RecipeConfigLoader(
                dataDirectory.resolve("recipes"), machines.declaredMachineIds(), provider).load();
        if (!recipes.complete()) {
            reportProblems(recipes.problems(), Level.SEVERE, "Configuration error: ");
            logger.severe("Could not read every recipe definition. The active configuration was preserved.");
            return false;
        }
        reportProblems(recipes.problems(), Level.WARNING, "Invalid recipe definition skipped: ");

        Map<String, MachineDefinition> usableMachines = new LinkedHashMap<>();
        // Each machine receives the recipes grouped under its id, or an empty list; recipe groups
        // whose id is not a loaded machine are not copied into the map. The LinkedHashMap keeps
        // the iteration order of the loaded machines.
        machines.machines().forEach((id, machine) -> usableMachines.put(id,
                machine.withRecipes(recipes.recipesByMachine().getOrDefault(id, List.of()))));
        if (!machines.problems().isEmpty() || !recipes.problems().isEmpty()) {
            // Example: three machines holding 2, 0 and 4 recipes log "Loaded 3 valid
            // workstation(s) and 6 valid recipe(s)."
            int recipeCount = usableMachines.values().stream().mapToInt(machine -> machine.recipes().size()).sum();
            logger.warning("Loaded " + usableMachines.size()
                    + " valid workstation(s) and " + recipeCount + " valid recipe(s). "
                    + "Invalid definitions listed above were skipped.");
        }

        MessageService.PreparedMessages preparedMessages;
        WorkstationService.DefinitionUpdate preparedWorkstations;
        // Only preparation happens here; nothing is installed yet, so returning false on a
        // RuntimeException or LinkageError leaves the active messages and definitions in use.
        try {
            preparedMessages = messages.prepare(language.messageValues());
            preparedWorkstations = workstations.prepareDefinitions(usableMachines, machines.layouts(), provider,
                    settings.openCooldownMillis(), settings.maxUseDistance());
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE,
                    "Could not prepare the new workstation definitions. The active configuration was preserved.",
                    exception);
            return false;
        }

        try {
            // Permissions are replaced after both preparations succeed and before anything is
            // installed, so a failure here still returns before messages and workstations change.
            permissions.replace(usableMachines.values());
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE,
                    "Could not replace dynamic permissions. The active configuration was preserved.",
                    exception);
            return false;
        }

        // From here on the new state is live and the method returns true even if validation below
        // fails.
        messages.install(preparedMessages);
        workstations.installDefinitions(preparedWorkstations);
        // On the first load there are no menus built from older definitions, so closing sessions
        // is only needed on later reloads.
        if (!initialLoad) {
            sessions.closeAll();
        }
        try {
            // The validator is always reset, but items and triggers are validated only when the
            // resolved provider is installed. An exception here is logged without undoing the
            // installation.
            validator.reset();
            if (resolvedProvider.installed()) {
                validator.validateItems(null, false, settings.debug());
                validator.validateTriggers(null, false, settings.debug());
            }
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE,
                    "The definitions were reloaded, but their post-load validation could not be completed.",
                    exception);
        }
        return true;
    }

    /**
     * Logs every problem at the given level, prefixing each formatted problem with the given text.
     */
    private void reportProblems(java.util.List<ConfigurationProblem> problems, Level level, String prefix) {
        problems.forEach(problem -> logger.log(level, prefix + problem.format()));
    }

    /**
     * An explicit provider counts as installed only when an adapter exists and reports itself
     * operational. Automatic mode picks the reference provider as not installed when none is
     * active, or the single active provider as installed. With two or more it logs their config
     * ids sorted and joined with ", ", then returns null.
     */
    private ResolvedProvider resolvePackProvider(MainConfig settings) {
        if (!settings.packProvider().automatic()) {
            ProviderId configured = settings.packProvider().provider();
            return new ResolvedProvider(configured, providers.adapter(configured)
                    .map(adapter -> adapter.operational())
                    .orElse(false));
        }

        Collection<ProviderId> active = providers.activePackProviders();
        if (active.isEmpty()) {
            return new ResolvedProvider(PORTABLE_REFERENCE_PROVIDER, false);
        }
        if (active.size() == 1) {
            ProviderId detected = active.iterator().next();
            if (settings.debug()) {
                logger.info("pack-provider auto selected '" + detected.configId() + "'.");
            }
            return new ResolvedProvider(detected, true);
        }

        String detected = active.stream().map(ProviderId::configId).sorted()
                .collect(java.util.stream.Collectors.joining(", "));
        logger.severe("Configuration error: config.yml -> pack-provider: auto detected multiple pack providers ("
                + detected + "). Select one explicitly to avoid ambiguous item ids.");
        return null;
    }

    /**
     * Ready requires both an installed provider and a ready registry. Example: a reload while the
     * provider is still loading logs once and stores "loading:" plus its id. A second reload in
     * the same state logs nothing. Once it is ready the key resets to null, so a later loss warns
     * again.
     */
    private void updateProviderWarning(ResolvedProvider resolvedProvider) {
        boolean ready = resolvedProvider.installed() && providers.ready(resolvedProvider.provider());
        if (ready) {
            providerWarningState = null;
            return;
        }
        String state = resolvedProvider.installed()
                ? "loading:" + resolvedProvider.provider().configId()
                : "missing";
        if (state.equals(providerWarningState)) {
            return;
        }
        if (resolvedProvider.installed()) {
            logger.warning("The selected resource-pack provider '"
                    + resolvedProvider.provider().configId()
                    + "' is still loading. Provider-backed workstations will become available after its item registry is ready.");
        } else {
            logger.warning("No supported resource-pack provider is enabled. Provider-backed workstations "
                    + "will remain unavailable. Install a supported provider, load its CustomWorkstations "
                    + "pack from provider-packs/, then run /cw reload.");
        }
        providerWarningState = state;
    }

    /**
     * Warns only when the directory exists and holds at least one regular file whose name ends in
     * ".yml", ignoring case. The early contains check skips listing a directory already reported.
     * Read errors are logged on every call and not recorded, so they repeat on each reload.
     */
    private void warnLegacyDirectory(String name) {
        Path directory = dataDirectory.resolve(name);
        if (!Files.isDirectory(directory) || warnedLegacyDirectories.contains(directory)) {
            return;
        }
        try (Stream<Path> files = Files.list(directory)) {
            boolean hasYaml = files.anyMatch(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".yml"));
            if (hasYaml && warnedLegacyDirectories.add(directory)) {
                logger.warning("Legacy directory '" + name + "' is not loaded by "
                        + "the 0.3 schema. Its files were preserved; migrate them into machines/ and recipes/.");
            }
        } catch (IOException exception) {
            logger.warning("Could not inspect legacy directory '" + name + "': " + exception.getMessage());
        }
    }

    /**
     * Pairs the chosen provider id with whether a usable provider actually backs it; installed
     * gates both the ready check and post-load item validation.
     */
    private record ResolvedProvider(ProviderId provider, boolean installed) {}
}
