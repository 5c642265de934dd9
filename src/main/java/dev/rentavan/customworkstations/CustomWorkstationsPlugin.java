/*
 * Bukkit plugin entry point that builds and wires the workstation services on enable and tears
 * them down on disable. Startup runs in a fixed order: bundled resources and language files are
 * installed, the main and language configs are loaded (either failing disables the plugin), and
 * then the item store, provider registry, sessions, workstation service, validator and reloader
 * are built. Integration callbacks and the reload command feed back into the private refresh
 * methods, which revalidate definitions on the global scheduler. The volatile activeConfig is the
 * config those later tasks read; it is replaced only after a definition reload succeeds.
 */
package dev.rentavan.customworkstations;

import dev.rentavan.customworkstations.api.v1.CustomWorkstationsApi;
import dev.rentavan.customworkstations.command.WorkstationCommand;
import dev.rentavan.customworkstations.config.InstallationStateStore;
import dev.rentavan.customworkstations.config.LanguageConfig;
import dev.rentavan.customworkstations.config.LanguageConfigLoadResult;
import dev.rentavan.customworkstations.config.LanguageConfigLoader;
import dev.rentavan.customworkstations.config.MainConfig;
import dev.rentavan.customworkstations.config.MainConfigLoadResult;
import dev.rentavan.customworkstations.config.MainConfigLoader;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.definition.DefinitionReloader;
import dev.rentavan.customworkstations.definition.DefinitionValidator;
import dev.rentavan.customworkstations.internal.api.BukkitCustomWorkstationsApi;
import dev.rentavan.customworkstations.item.ImportedItemStore;
import dev.rentavan.customworkstations.machine.MachineItemService;
import dev.rentavan.customworkstations.machine.WorkstationAvailability;
import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.menu.InputEscrow;
import dev.rentavan.customworkstations.menu.MenuRenderer;
import dev.rentavan.customworkstations.menu.WorkstationMenuListener;
import dev.rentavan.customworkstations.menu.WorkstationSessionManager;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.permission.DynamicPermissionRegistry;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.provider.ImportedItemAdapter;
import dev.rentavan.customworkstations.provider.IntegrationEvents;
import dev.rentavan.customworkstations.provider.IntegrationManager;
import dev.rentavan.customworkstations.provider.PackProviderNoticeListener;
import dev.rentavan.customworkstations.provider.ProviderRegistry;
import dev.rentavan.customworkstations.provider.TriggerAvailability;
import dev.rentavan.customworkstations.recipe.CraftService;
import dev.rentavan.customworkstations.recipe.RecipeTransaction;
import dev.rentavan.customworkstations.resource.DefaultContentInstaller;
import dev.rentavan.customworkstations.resource.LegacyResourceMigration;
import dev.rentavan.customworkstations.resource.ManagedExampleInstaller;
import dev.rentavan.customworkstations.resource.ProviderPackInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class CustomWorkstationsPlugin extends JavaPlugin {
    private MessageService messages;
    private ImportedItemStore importedItems;
    private ProviderRegistry providers;
    private WorkstationSessionManager sessions;
    private WorkstationService workstations;
    private MachineItemService machineItems;
    private DynamicPermissionRegistry dynamicPermissions;
    private InputEscrow escrow;
    private IntegrationManager integrations;
    private DefinitionReloader definitionReloader;
    private DefinitionValidator definitionValidator;
    private PackProviderNoticeListener providerNotice;
    private MainConfigLoader mainConfigLoader;
    private PlatformScheduler scheduler;
    private CustomWorkstationsApi api;
    /**
     * Written in onEnable and after each successful definition reload, and read inside tasks
     * queued on the global scheduler; volatile makes the latest assignment visible to whichever
     * thread runs those tasks.
     */
    private volatile MainConfig activeConfig;

    @Override
    public void onEnable() {
        final var configFile = getDataFolder().toPath().resolve("config.yml");
        // Must be computed before saveDefaultConfig, because that call writes config.yml when it
        // is absent and the file would then always exist; the flag reaches
        // InstallationStateStore.load through prepareResources.
        final var newConfiguration = !Files.exists(configFile, LinkOption.NOFOLLOW_LINKS);
        saveDefaultConfig();
        // Resources and language files are prepared before any loader runs so the loaders read the
        // refreshed files on disk.
        prepareResources(newConfiguration);
        installBundledLanguages();
        mainConfigLoader = new MainConfigLoader(getDataFolder().toPath().resolve("config.yml"),
                () -> getResource("config.yml"));
        // The loader is kept in a field so reloadPlugin can reread the same file with the same
        // bundled fallback supplier.
        final var startupResult = mainConfigLoader.load();
        reportMainConfig(startupResult);
        MainConfig startupConfig = startupResult.config().orElse(null);
        if (startupConfig == null) {
            // Startup stops here with most fields still null, which is why every step in onDisable
            // checks for null first.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        final var startupLanguageResult = loadLanguage(startupConfig);
        reportLanguageConfig(startupLanguageResult);
        LanguageConfig startupLanguage = startupLanguageResult.config().orElse(null);
        if (startupLanguage == null) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Set before any provider callback can be queued, because providerRefreshed and its
        // sibling methods read activeConfig.debug() without a null check.
        activeConfig = startupConfig;
        messages = new MessageService();
        messages.reload(startupLanguage.messageValues());
        Path importedItemRoot = getDataFolder().toPath().resolve("imported-items");
        // Migration runs before the store is constructed and loaded, so load reads the migrated
        // imported-items directory; an IOException only logs a warning and startup continues with
        // the new directory.
        try {
            var migration = ImportedItemStore.migrateLegacyDirectory(
                    getDataFolder().toPath().resolve("items"), importedItemRoot);
            if (migration == ImportedItemStore.MigrationResult.MIGRATED) {
                getLogger().info("Migrated imported items to imported-items/categories/.");
            } else if (migration == ImportedItemStore.MigrationResult.TARGET_ALREADY_EXISTS) {
                getLogger().warning("Both items/ and imported-items/ exist. The legacy items/ directory was left untouched and imported-items/ will be used.");
            }
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not migrate the legacy items/ directory. imported-items/ will be used.", exception);
        }
        importedItems = new ImportedItemStore(importedItemRoot, getLogger());
        try {
            // A load failure is only a warning here, unlike in reloadPlugin, where the same
            // failure aborts the reload.
            importedItems.load();
        } catch (IOException exception) {
            getLogger().log(Level.WARNING,
                    "Could not load imported items. Existing machine and recipe files will still load.", exception);
        }
        providers = new ProviderRegistry();
        // The imported-item adapter is registered before integrations start, so imported items are
        // resolvable before any pack provider reports in.
        providers.register(new ImportedItemAdapter(importedItems));
        final var availability = new WorkstationAvailability();
        var triggerAvailability = new TriggerAvailability();
        final var pluginManager = getServer().getPluginManager();
        scheduler = new PlatformScheduler(this);
        final var renderer = new MenuRenderer(this, providers, messages);
        escrow = new InputEscrow(this, scheduler);
        sessions = new WorkstationSessionManager(renderer, providers, messages, scheduler, escrow, getLogger());
        workstations = new WorkstationService(
                providers, sessions, scheduler, messages,
                triggerAvailability, availability, pluginManager);
        machineItems = new MachineItemService(this, providers, messages);
        dynamicPermissions = new DynamicPermissionRegistry(getServer().getPluginManager());
        definitionValidator = new DefinitionValidator(
                workstations,
                providers,
                triggerAvailability,
                availability,
                getLogger());
        definitionReloader = new DefinitionReloader(
                getDataFolder().toPath(), workstations, sessions, messages,
                dynamicPermissions, definitionValidator, providers, Material::isItem, getLogger());
        // The transaction shares the escrow with the menu listener and sessions, so crafting and
        // menus work against one escrow instance.
        final var transaction = new RecipeTransaction(providers, escrow, getLogger());
        final var crafting = new CraftService(
                transaction, sessions, workstations::isCurrent, pluginManager, getLogger());
        final var menuListener = new WorkstationMenuListener(
                sessions, crafting, messages, workstations::forget, escrow, getLogger());
        pluginManager.registerEvents(menuListener, this);
        pluginManager.registerEvents(escrow, this);
        // The anonymous IntegrationEvents routes each integration callback to one of the private
        // refresh methods below, which queue their work on the global scheduler.
        integrations = new IntegrationManager(this, providers, workstations, machineItems, messages,
                sessions, scheduler, new IntegrationEvents() {
            @Override
            public void itemRefreshed(ProviderId provider) {
                CustomWorkstationsPlugin.this.providerRefreshed(provider);
            }

            @Override
            public void itemDisabled(ProviderId provider) {
                CustomWorkstationsPlugin.this.providerDisabled(provider);
            }

            @Override
            public void triggerRefreshed(TriggerProviderId provider) {
                CustomWorkstationsPlugin.this.triggerProviderRefreshed(provider);
            }
        }, triggerAvailability);
        // Integrations start before the first definition load, so providers already present can be
        // registered when definitions are validated.
        integrations.start();
        // initialLoad is true here, so reloadDefinitions skips updateTagPreviewInterval; the
        // interval is applied later by sessions.start.
        if (!reloadDefinitions(startupConfig, startupLanguage, true)) {
            pluginManager.disablePlugin(this);
            return;
        }
        // Created only after the first definition load; until then providerNotice is null and
        // refreshProviderNotice does nothing, so online players are refreshed explicitly on the
        // next line.
        providerNotice = new PackProviderNoticeListener(workstations, messages, scheduler);
        pluginManager.registerEvents(providerNotice, this);
        providerNotice.refresh(getServer().getOnlinePlayers());
        final var commandHandler = new WorkstationCommand(
                workstations,
                providers,
                machineItems,
                importedItems,
                messages,
                scheduler,
                () -> providerRefreshed(ProviderId.IMPORTED),
                this::reloadPlugin,
                getLogger());
        final PluginCommand command = getCommand("workstation");
        // getCommand returns null when plugin.yml does not declare the command, and startup is
        // aborted in that case.
        if (command == null) {
            getLogger().severe("Command 'workstation' is missing from plugin.yml.");
            pluginManager.disablePlugin(this);
            return;
        }
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);
        api = new BukkitCustomWorkstationsApi(
                workstations, sessions, crafting, scheduler, pluginManager, getLogger());
        // The API is published only after every service it wraps exists, which makes it the last
        // externally visible step before sessions start.
        getServer().getServicesManager().register(
                CustomWorkstationsApi.class, api, this, ServicePriority.Normal);
        // Starts session timers with the startup tag preview interval; later reloads change it
        // through updateTagPreviewInterval instead.
        sessions.start(startupConfig.tagPreviewIntervalTicks());
        // Players already online when the plugin enables get their escrowed inputs restored, each
        // on that player's own scheduler.
        for (final Player player : getServer().getOnlinePlayers()) {
            scheduler.player(player, () -> escrow.restore(player));
        }
        getLogger().info("Enabled with " + workstations.definitions().size() + " workstation(s) and "
                + providers.activePackProviders().size() + " custom item provider(s).");
    }

    @Override
    public void onDisable() {
        // The API service is unregistered first, so other plugins stop reaching it before sessions
        // and integrations shut down; each later step is guarded because enable may have stopped
        // early.
        if (api != null) {
            getServer().getServicesManager().unregisterAll(this);
            api = null;
        }
        if (sessions != null) {
            sessions.shutdown();
        }
        if (integrations != null) {
            integrations.stop();
        }
        if (dynamicPermissions != null) {
            dynamicPermissions.clear();
        }
    }

    /**
     * Reloads in stages, returning false at the first failure: main config, language, imported
     * items, then definitions. activeConfig is replaced only inside reloadDefinitions after
     * success, so any earlier failure leaves the running config in place.
     */
    public boolean reloadPlugin() {
        var result = mainConfigLoader.load();
        reportMainConfig(result);
        MainConfig candidate = result.config().orElse(null);
        if (candidate == null) {
            return false;
        }
        var languageResult = loadLanguage(candidate);
        reportLanguageConfig(languageResult);
        LanguageConfig language = languageResult.config().orElse(null);
        if (language == null) {
            return false;
        }
        try {
            importedItems.load();
        } catch (IOException exception) {
            getLogger().log(Level.WARNING,
                    "Could not reload imported items. The previous item library remains active.",
                    exception);
            return false;
        }
        return reloadDefinitions(candidate, language, false);
    }

    /**
     * On success the candidate becomes activeConfig and the provider notice is refreshed; on
     * failure nothing here changes and false is passed back to onEnable or reloadPlugin.
     */
    private boolean reloadDefinitions(MainConfig candidate, LanguageConfig language, boolean initialLoad) {
        if (!definitionReloader.reload(candidate, language, initialLoad)) {
            return false;
        }
        if (!initialLoad) {
            sessions.updateTagPreviewInterval(candidate.tagPreviewIntervalTicks());
        }
        activeConfig = candidate;
        refreshProviderNotice();
        return true;
    }

    /**
     * Each collected problem is logged as severe, and then the failure, if present, is logged with
     * its cause attached.
     */
    private void reportMainConfig(MainConfigLoadResult result) {
        for (var problem : result.problems()) {
            getLogger().severe(problem.format());
        }
        result.failure().ifPresent(failure ->
                getLogger().log(Level.SEVERE, failure.message(), failure.cause()));
    }

    /**
     * Reads lang/<language>.yml from the data folder and falls back to a bundled stream. For
     * language "de_DE" with no bundled lang/de_DE.yml, the supplier returns the bundled
     * lang/en_US.yml instead.
     */
    private LanguageConfigLoadResult loadLanguage(MainConfig config) {
        var loader = new LanguageConfigLoader(
                getDataFolder().toPath().resolve("lang").resolve(config.language() + ".yml"),
                () -> {
                    InputStream localized = getResource("lang/" + config.language() + ".yml");
                    return localized == null ? getResource("lang/en_US.yml") : localized;
                });
        return loader.load();
    }

    /**
     * Copies the three bundled language files into lang/ only when each is absent. The whole loop
     * shares one try, so a failure on fr_FR means es_ES is not attempted, and the plugin only logs
     * a warning.
     */
    private void installBundledLanguages() {
        Path languageDirectory = getDataFolder().toPath().resolve("lang");
        try {
            Files.createDirectories(languageDirectory);
            // A symbolic-link language directory is rejected after createDirectories, so no file
            // is copied through the link.
            if (Files.isSymbolicLink(languageDirectory)) {
                throw new IOException("language directory must not be a symbolic link");
            }
            for (String language : List.of("en_US", "fr_FR", "es_ES")) {
                Path target = languageDirectory.resolve(language + ".yml");
                // NOFOLLOW_LINKS makes a symlink at the target count as existing, so it is skipped
                // rather than followed; Files.copy without REPLACE_EXISTING would also refuse to
                // overwrite an existing file.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                try (InputStream input = getResource("lang/" + language + ".yml")) {
                    if (input == null) {
                        throw new IOException("missing bundled language: " + language);
                    }
                    Files.copy(input, target);
                }
            }
        } catch (IOException exception) {
            getLogger().log(Level.WARNING,
                    "Could not install the bundled language files. Plugin startup will continue.", exception);
        }
    }

    private void reportLanguageConfig(LanguageConfigLoadResult result) {
        for (var problem : result.problems()) {
            getLogger().severe(problem.format());
        }
        result.failure().ifPresent(failure ->
                getLogger().log(Level.SEVERE, failure.message(), failure.cause()));
    }

    /**
     * Queued on the global scheduler: cached results for the provider are cleared before
     * revalidation so stale item resolutions are not reused, then open sessions for its config id
     * are refreshed and the notice is updated.
     */
    private void providerRefreshed(ProviderId providerId) {
        scheduler.global(() -> {
            definitionValidator.clearItemProvider(providerId);
            definitionValidator.validateItems(providerId, true, activeConfig.debug());
            sessions.refreshProvider(providerId.configId());
            refreshProviderNotice();
            if (activeConfig.debug()) {
                getLogger().info("Refreshed " + providerId.configId() + " item definitions.");
            }
        });
    }

    /**
     * Same clear-and-revalidate sequence as providerRefreshed, but open sessions are not refreshed
     * and nothing is logged.
     */
    private void providerDisabled(ProviderId providerId) {
        scheduler.global(() -> {
            definitionValidator.clearItemProvider(providerId);
            definitionValidator.validateItems(providerId, true, activeConfig.debug());
            refreshProviderNotice();
        });
    }

    private void refreshProviderNotice() {
        if (providerNotice != null) {
            providerNotice.refresh(getServer().getOnlinePlayers());
        }
    }

    /**
     * Workstations bound to the trigger provider are closed before its trigger cache is cleared
     * and revalidated, so nothing keeps using triggers from the old registration.
     */
    private void triggerProviderRefreshed(TriggerProviderId provider) {
        scheduler.global(() -> {
            workstations.closeTriggerProvider(provider);
            definitionValidator.clearTriggerProvider(provider);
            definitionValidator.validateTriggers(provider, true, activeConfig.debug());
            if (activeConfig.debug()) {
                getLogger().info("Refreshed " + provider.configId() + " trigger definitions.");
            }
        });
    }

    /**
     * Runs the resource steps in order: legacy migration, managed examples, installation state,
     * provider packs, then default content. Each installer catches IOException and
     * IllegalArgumentException so startup continues. An unreadable state aborts the method before
     * the pack and default-content installers, since both depend on it.
     */
    private void prepareResources(boolean newConfiguration) {
        var migration = new LegacyResourceMigration(getDataFolder().toPath())
                .apply(LegacyResourceMigration.knownResources());
        // The summary is logged only when something was deleted, while failed entries are logged
        // one by one in either case.
        if (migration.deleted() > 0) {
            getLogger().info(migration.summary());
        }
        migration.entries().stream()
                .filter(entry -> entry.action() == LegacyResourceMigration.Action.FAILED)
                .forEach(entry -> getLogger().warning(
                        "Could not migrate legacy resource '" + entry.target() + "': " + entry.detail()));

        var installer = new ManagedExampleInstaller(getDataFolder().toPath(), getClass().getClassLoader());
        try {
            var report = installer.install(List.of(
                    new ManagedExampleInstaller.Example("examples/machine.yml", "machine.yml"),
                    new ManagedExampleInstaller.Example("examples/modelengine-machine.yml", "modelengine-machine.yml"),
                    new ManagedExampleInstaller.Example("examples/recipes.yml", "recipes.yml")
            ));
            // The examples report is logged only when at least one file was created or updated.
            if (report.created() > 0 || report.updated() > 0) {
                getLogger().info(report.summary());
            }
        } catch (IOException | IllegalArgumentException exception) {
            getLogger().log(Level.WARNING,
                    "Could not refresh the managed examples. Plugin startup will continue.", exception);
        }

        var stateStore = new InstallationStateStore(getDataFolder().toPath());
        InstallationStateStore.State state;
        try {
            state = stateStore.load(newConfiguration);
        } catch (IOException | IllegalArgumentException exception) {
            getLogger().log(Level.WARNING,
                    "Could not read the resource installation state. Bundled resources were not changed.",
                    exception);
            return;
        }

        try {
            var report = new ProviderPackInstaller(getDataFolder().toPath(), getClass().getClassLoader())
                    .install(state.providerPackVersion().orElse(null));
            if (report.action() != ProviderPackInstaller.Action.UNCHANGED) {
                stateStore.setProviderPackVersion(report.version());
                getLogger().info(report.summary());
            }
        } catch (IOException | IllegalArgumentException exception) {
            getLogger().log(Level.WARNING,
                    "Could not install the bundled provider packs. Plugin startup will continue.", exception);
        }

        try {
            var report = new DefaultContentInstaller(getDataFolder().toPath(), getClass().getClassLoader())
                    .install(state.defaultContentInstalled());
            // Default content is marked installed only on the INSTALLED action, and later starts
            // pass that flag back to the installer through state.defaultContentInstalled().
            if (report.action() == DefaultContentInstaller.Action.INSTALLED) {
                stateStore.markDefaultContentInstalled();
                getLogger().info(report.summary());
            }
        } catch (IOException | IllegalArgumentException exception) {
            getLogger().log(Level.WARNING,
                    "Could not install the bundled default machines and recipes. Plugin startup will continue.",
                    exception);
        }
    }
}
