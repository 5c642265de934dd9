/*
 * Opens workstation menus for players on each player's own scheduler thread. Before handing off to
 * the session manager, it checks the configuration, provider readiness, trigger validity,
 * permission and a per-player cooldown. All configuration lives in one immutable snapshot held in
 * a volatile field: prepareDefinitions builds a new one without touching live state, and
 * installDefinitions swaps it in and bumps a revision that open sessions are compared against.
 * Trigger interactions are coalesced per player: the first one queues a task, later ones replace
 * the queued entry only when their priority is higher, and the task removes the entry before
 * opening. Cooldown stamps and queued interactions are both keyed by player UUID and are cleared
 * on every install and by forget.
 */
package dev.rentavan.customworkstations.machine;

import dev.rentavan.customworkstations.api.v1.MenuType;
import dev.rentavan.customworkstations.api.v1.event.WorkstationOpenEvent;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerProviderId;
import dev.rentavan.customworkstations.config.TriggerType;
import dev.rentavan.customworkstations.config.layout.Layout;
import dev.rentavan.customworkstations.menu.MenuView;
import dev.rentavan.customworkstations.menu.SessionOpenResult;
import dev.rentavan.customworkstations.menu.WorkstationSession;
import dev.rentavan.customworkstations.menu.WorkstationSessionManager;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.permission.Permissions;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.provider.ProviderRegistry;
import dev.rentavan.customworkstations.provider.TriggerAvailability;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.TriggerAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;
import dev.rentavan.customworkstations.trigger.TriggerKey;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import static java.util.Objects.requireNonNull;

/**
 * Opens workstations for players and tracks their recent and pending opens.
 */
public final class WorkstationService {
    private final ProviderRegistry providers;
    private final WorkstationSessionManager sessions;
    private final PlatformScheduler scheduler;
    private final MessageService messages;
    private final TriggerAvailability triggerAvailability;
    private final WorkstationAvailability availability;
    private final InteractionGuard interactionGuard;
    private final Consumer<WorkstationOpenEvent> eventDispatcher;
    /**
     * Holds the last open attempt per player, used for the cooldown check; an entry stays only
     * when the open reached OPENED.
     */
    private final Map<UUID, OpenStamp> recentOpens = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued interaction per player; finding an entry tells interact that a
     * drain task is already scheduled.
     */
    private final Map<UUID, PendingInteraction> pendingInteractions = new ConcurrentHashMap<>();
    /**
     * Holds the starting state before any install: no machines, revision 0 (so the first install
     * yields 1) and no cooldown; the last value is already squared, so 64.0 means a reach of 8.
     */
    private volatile DefinitionSnapshot definitions = new DefinitionSnapshot(
            Map.of(),
            TriggerIndex.empty(),
            Map.of(),
            null,
            0,
            0,
            64.0D
    );

    /** Creates a service. */
    public WorkstationService(ProviderRegistry providers,
                              WorkstationSessionManager sessions,
                              PlatformScheduler scheduler,
                              MessageService messages,
                              TriggerAvailability triggerAvailability) {
        // Uses a fresh availability tracker and a dispatcher that discards events, so open events
        // are created but delivered to no listener.
        this(providers, sessions, scheduler, messages, triggerAvailability, new WorkstationAvailability(), event -> {});
    }

    /** Creates a service that dispatches {@link WorkstationOpenEvent}. */
    public WorkstationService(ProviderRegistry providers,
                              WorkstationSessionManager sessions,
                              PlatformScheduler scheduler,
                              MessageService messages,
                              TriggerAvailability triggerAvailability,
                              PluginManager pluginManager) {
        // Routes open events through the plugin manager, so listeners can cancel them; a null
        // manager fails here with a named message instead of on the first open.
        this(
                providers,
                sessions,
                scheduler,
                messages,
                triggerAvailability,
                new WorkstationAvailability(),
                requireNonNull(pluginManager, "pluginManager")::callEvent
        );
    }

    /** Creates a service with shared machine availability state. */
    public WorkstationService(ProviderRegistry providers,
                              WorkstationSessionManager sessions,
                              PlatformScheduler scheduler,
                              MessageService messages,
                              TriggerAvailability triggerAvailability,
                              WorkstationAvailability availability,
                              PluginManager pluginManager) {
        // Same as the constructor above, but shares a caller-owned availability tracker so other
        // code can mark machines available or not.
        this(
                providers,
                sessions,
                scheduler,
                messages,
                triggerAvailability,
                availability,
                requireNonNull(pluginManager, "pluginManager")::callEvent
        );
    }

    private WorkstationService(ProviderRegistry providers,
                               WorkstationSessionManager sessions,
                               PlatformScheduler scheduler,
                               MessageService messages,
                               TriggerAvailability triggerAvailability,
                               WorkstationAvailability availability,
                               Consumer<WorkstationOpenEvent> eventDispatcher) {
        this.providers = providers;
        this.sessions = sessions;
        this.scheduler = scheduler;
        this.messages = messages;
        this.triggerAvailability = triggerAvailability;
        // Only availability is null-checked here; the other collaborators are stored as given.
        this.availability = requireNonNull(availability, "availability");
        // Builds the guard from the same provider registry this service uses for readiness checks.
        this.interactionGuard = new InteractionGuard(providers);
        this.eventDispatcher = eventDispatcher;
    }

    /** Replaces the active definitions. */
    public synchronized void replaceDefinitions(Map<String, MachineDefinition> newDefinitions,
                                                Map<String, Layout> newLayouts,
                                                long openCooldownMillis,
                                                double maxUseDistance) {
        // Runs prepare and install as one locked step, so a concurrent installDefinitions cannot
        // interleave with it.
        installDefinitions(prepareDefinitions(newDefinitions, newLayouts, openCooldownMillis, maxUseDistance));
    }

    /** Creates a definitions snapshot without changing live state. */
    public DefinitionUpdate prepareDefinitions(Map<String, MachineDefinition> newDefinitions,
                                               Map<String, Layout> newLayouts,
                                               long openCooldownMillis,
                                               double maxUseDistance) {
        // Passes no pack provider, which makes packProviderAvailable treat pack content as always
        // ready.
        return prepareDefinitions(newDefinitions, newLayouts, null, openCooldownMillis, maxUseDistance);
    }

    /** Creates a definitions snapshot without changing live state. */
    public DefinitionUpdate prepareDefinitions(Map<String, MachineDefinition> newDefinitions,
                                               Map<String, Layout> newLayouts,
                                               ProviderId packProvider,
                                               long openCooldownMillis,
                                               double maxUseDistance) {
        // Replaces a NaN, infinite, zero or negative reach with 1.0; a reach of 5.0 stays 5.0 and
        // is stored below as 25.0.
        double safeDistance = Double.isFinite(maxUseDistance) && maxUseDistance > 0.0D ? maxUseDistance : 1.0D;
        // Copies the map first so the trigger index and the stored map are built from the same
        // entries; later edits to the caller's map have no effect.
        Map<String, MachineDefinition> copiedDefinitions = Map.copyOf(newDefinitions);
        // Converts the cooldown from milliseconds to nanoseconds: 500 ms becomes 500,000,000 ns,
        // negatives become 0, and values large enough to overflow become Long.MAX_VALUE.
        return new DefinitionUpdate(
                copiedDefinitions,
                TriggerIndex.from(copiedDefinitions),
                Map.copyOf(newLayouts),
                packProvider,
                openCooldownMillis > Long.MAX_VALUE / 1_000_000L
                        ? Long.MAX_VALUE
                        : Math.max(0L, openCooldownMillis) * 1_000_000L,
                safeDistance * safeDistance
        );
    }

    /** Installs a prepared snapshot and clears cooldown and pending open state. */
    public synchronized void installDefinitions(DefinitionUpdate update) {
        // Can be called with an update prepared earlier; the lock keeps the revision increment
        // from losing updates, while readers use the volatile field without locking.
        requireNonNull(update, "update");
        // Gives the new snapshot the previous revision plus one, so isCurrent rejects every
        // session opened under an earlier snapshot.
        definitions = new DefinitionSnapshot(
                update.machines,
                update.machinesByTrigger,
                update.layouts,
                update.packProvider,
                definitions.revision() + 1L,
                update.openCooldownNanos,
                update.maxUseDistanceSquared
        );
        // Resets all cooldowns and drops queued interactions that were resolved against the old
        // trigger index; a drain task already queued will then find no entry and do nothing.
        recentOpens.clear();
        pendingInteractions.clear();
    }

    /** Opens the machine identified by its configured id for the supplied player. */
    public void openFor(Player player, String machineId) {
        // Passes no interaction, so openOnPlayerThread skips the trigger, trigger-provider and
        // reach checks; feedback is on and the result is ignored.
        requestOpen(player, machineId, MenuView.WORKSTATION, null, true, result -> {});
    }

    /** Opens a specific window or catalogue view for the supplied player. */
    public void requestOpen(Player player,
                            String machineId,
                            MenuView view,
                            String ingredientId,
                            boolean sendFeedback,
                            Consumer<WorkstationOpenResult> completion) {
        requireNonNull(player, "player");
        requireNonNull(machineId, "machineId");
        requireNonNull(view, "view");
        requireNonNull(completion, "completion");
        // Fails fast when the player is offline, before anything is scheduled.
        if (!player.isOnline()) {
            completion.accept(WorkstationOpenResult.PLAYER_OFFLINE);
            return;
        }
        boolean scheduled;
        try {
            // Runs the open on the player's scheduler context; the second callback reports
            // PLAYER_OFFLINE when the scheduler runs it in place of the task.
            scheduled = scheduler.player(
                    player,
                    () -> openOnPlayerThread(player, machineId, null, view, ingredientId, sendFeedback, completion),
                    () -> completion.accept(WorkstationOpenResult.PLAYER_OFFLINE)
            );
        } catch (RuntimeException | LinkageError exception) {
            // Reports both exceptions and linkage errors from the scheduler as SCHEDULING_FAILED
            // instead of letting them reach the caller.
            completion.accept(WorkstationOpenResult.SCHEDULING_FAILED);
            return;
        }
        if (!scheduled) {
            completion.accept(WorkstationOpenResult.SCHEDULING_FAILED);
        }
    }

    /** Opens the machine associated with a generic trigger interaction. */
    public boolean interact(Player player, TriggerInteraction interaction) {
        // Looks up the trigger in the current index; a trigger no machine uses returns false so
        // the caller leaves the event unclaimed.
        String machineId = resolve(interaction.key());
        if (machineId == null) {
            return false;
        }
        PendingInteraction candidate = new PendingInteraction(machineId, interaction, interactionPriority(interaction));
        // Uses a one-element array because the lambda cannot assign a local; compute runs
        // atomically per key, so only one concurrent interaction finds no entry and queues the
        // task.
        boolean[] needsTask = {false};
        pendingInteractions.compute(player.getUniqueId(), (ignored, current) -> {
            if (current == null) {
                needsTask[0] = true;
                return candidate;
            }
            // Ties keep the earlier entry. For example, a vanilla block (1) followed by an item
            // (0) keeps the block, while a non-vanilla trigger (2) replaces the vanilla one.
            return candidate.priority() > current.priority() ? candidate : current;
        });
        UUID playerId = player.getUniqueId();
        // Only the interaction that created the entry schedules the drain task; later ones just
        // return true after the merge.
        if (needsTask[0] && !scheduler.player(
                player,
                () -> openPending(player),
                () -> pendingInteractions.remove(playerId, candidate)
        )) {
            // Removes the entry only while it is still this candidate, using the two-argument
            // remove.
            pendingInteractions.remove(playerId, candidate);
            return false;
        }
        return true;
    }

    /** Closes machine sessions whose physical trigger was replaced or removed. */
    public void removed(TriggerKey key, TriggerAnchor anchor) {
        String machineId = resolve(key);
        if (machineId != null) {
            // Drop pending opens that came from the removed anchor.
            pendingInteractions.entrySet().removeIf(entry -> {
                PendingInteraction pending = entry.getValue();
                // Matches queued entries on both machine id and anchor, so queued opens of the
                // same machine from other anchors survive.
                return pending.machineId().equals(machineId) && sameAnchor(pending.interaction().anchor(), anchor);
            });
            // Closes open sessions tied to that anchor; a trigger no machine uses changes nothing.
            sessions.closeAnchor(machineId, anchor);
        }
    }

    /** Closes machine sessions that depend on a removed item provider. */
    public void closeItemProvider(ProviderId provider) {
        // Treats a machine as depending on the provider through its own provider, any recipe input
        // or output, any icon in its layout, or a non-vanilla placement display icon.
        for (MachineDefinition machine : definitions.machines().values()) {
            Layout layout = definitions.layouts().get(machine.layoutId());
            boolean recipeProvider = machine.recipes().stream().anyMatch(recipe ->
                    recipe.input().usesProvider(machine.provider(), provider)
                            || recipe.outputs().stream()
                            .anyMatch(output -> output.item().provider(machine.provider()) == provider));
            // A machine whose layout is missing counts as having no icon dependency.
            boolean iconProvider = layout != null && layout.icons().values().stream()
                    .anyMatch(icon -> icon.provider() == provider);
            boolean placementProvider = machine.placement() != null
                    && !machine.placement().displayIcon().isVanilla()
                    && machine.placement().displayIcon().provider() == provider;
            // Any single match closes every session of that machine by id.
            if (machine.provider() == provider || recipeProvider || iconProvider || placementProvider) {
                sessions.closeMachine(machine.id());
            }
        }
    }

    /** Closes machine sessions that depend on a removed trigger provider. */
    public void closeTriggerProvider(TriggerProviderId provider) {
        for (MachineDefinition machine : definitions.machines().values()) {
            // Compares provider ids by identity and closes all sessions of each matching machine.
            if (machine.trigger().provider() == provider) {
                sessions.closeMachine(machine.id());
            }
        }
    }

    /** Checks whether a currently open session still has a valid player and trigger. */
    public boolean isCurrent(Player player, WorkstationSession session) {
        // Reads the snapshot once so every check below sees the same configuration even if an
        // install happens meanwhile.
        DefinitionSnapshot snapshot = definitions;
        MachineDefinition currentDefinition = snapshot.machines().get(session.machine().id());
        // Requires the session to be live in the manager and owned by this player. Its revision
        // and definition object must match the current snapshot, and the machine must be
        // available. The trigger provider is checked only when the session came from an
        // interaction, and the reach guard is always checked.
        return sessions.isCurrent(session)
                && session.playerId().equals(player.getUniqueId())
                && session.configurationRevision() == snapshot.revision()
                && currentDefinition == session.machine()
                && available(snapshot, session.machine())
                && (session.interaction() == null || triggerAvailability.isActive(session.machine().trigger().provider()))
                && interactionGuard.isValid(player, session.interaction(), snapshot.maxUseDistanceSquared());
    }

    /** Returns the configured machine identifiers. */
    public Collection<String> machineIds() {
        // Returns the key view of the snapshot current at call time; a later install does not
        // change the returned collection.
        return definitions.machines().keySet();
    }

    /** Returns a configured machine. */
    public Optional<MachineDefinition> machine(String machineId) {
        return Optional.ofNullable(definitions.machines().get(machineId));
    }

    /** Checks runtime availability of a configured machine definition. */
    public boolean available(String machineId) {
        DefinitionSnapshot snapshot = definitions;
        MachineDefinition machine = snapshot.machines().get(machineId);
        // Returns false for an unknown id as well as for a known machine that is not available.
        return machine != null && available(snapshot, machine);
    }

    /** Checks whether every referenced content provider is ready. */
    public boolean providerContentAvailable() {
        DefinitionSnapshot snapshot = definitions;
        // Requires pack content to be ready and every machine tracked by the shared availability
        // state to be available.
        return packProviderAvailable(snapshot) && availability.allAvailable();
    }

    /** Returns a snapshot of the active definitions. */
    public Collection<MachineDefinition> definitions() {
        return definitions.machines().values();
    }

    /** Returns the item providers used by item triggers in the active definitions. */
    public Set<ProviderId> itemTriggerProviders() {
        // Reads the item providers the trigger index collected when the current snapshot was
        // prepared.
        return definitions.machinesByTrigger().itemProviders();
    }

    /** Checks whether the active definitions contain a machine trigger. */
    public boolean hasTrigger(TriggerKey key) {
        return resolve(key) != null;
    }

    /** Returns the current configuration revision. */
    public long revision() {
        return definitions.revision();
    }

    /** Removes cooldown and pending state for a disconnected player. */
    public void forget(UUID playerId) {
        recentOpens.remove(playerId);
        // Drops only map entries; a drain task already queued for the player will find nothing and
        // do nothing.
        pendingInteractions.remove(playerId);
    }

    /**
     * Runs the open checks in a fixed order and reports exactly one result. Messages are sent only
     * for an unknown machine, an unavailable provider or missing layout, missing permission, and
     * pending input recovery. Trigger mismatch, trigger-provider and reach failures are reported
     * silently.
     */
    private void openOnPlayerThread(Player player,
                                    String machineId,
                                    TriggerInteraction interaction,
                                    MenuView view,
                                    String ingredientId,
                                    boolean sendFeedback,
                                    Consumer<WorkstationOpenResult> completion) {
        // Checks again because the player may have left between scheduling and running.
        if (!player.isOnline()) {
            completion.accept(WorkstationOpenResult.PLAYER_OFFLINE);
            return;
        }
        DefinitionSnapshot snapshot = definitions;
        MachineDefinition machine = snapshot.machines().get(machineId);
        if (machine == null) {
            if (sendFeedback) {
                messages.send(player, "unknown-machine", MessageService.value("machine", machineId));
            }
            completion.accept(WorkstationOpenResult.UNKNOWN_MACHINE);
            return;
        }
        if (!available(snapshot, machine)) {
            if (sendFeedback) {
                messages.send(player, "provider-unavailable");
            }
            completion.accept(WorkstationOpenResult.UNAVAILABLE);
            return;
        }
        // Rechecks the trigger because a new snapshot may have been installed after the
        // interaction was queued, mapping the same key to a different machine.
        if (interaction != null && !interaction.key().matches(machine.trigger())) {
            completion.accept(WorkstationOpenResult.UNAVAILABLE);
            return;
        }
        if (interaction != null && !triggerAvailability.isActive(machine.trigger().provider())) {
            completion.accept(WorkstationOpenResult.UNAVAILABLE);
            return;
        }
        if (interaction != null && !interactionGuard.isValid(player, interaction, snapshot.maxUseDistanceSquared())) {
            completion.accept(WorkstationOpenResult.UNAVAILABLE);
            return;
        }
        if (!Permissions.canUse(player, machine)) {
            if (sendFeedback) {
                messages.send(player, "no-permission");
            }
            completion.accept(WorkstationOpenResult.NO_PERMISSION);
            return;
        }
        // A layout id with no matching layout in the snapshot is reported as an unavailable
        // provider.
        Layout layout = snapshot.layouts().get(machine.layoutId());
        if (layout == null) {
            if (sendFeedback) {
                messages.send(player, "provider-unavailable");
            }
            completion.accept(WorkstationOpenResult.UNAVAILABLE);
            return;
        }
        long now = System.nanoTime();
        TriggerAnchor anchor = interaction == null ? null : interaction.anchor();
        UUID playerId = player.getUniqueId();
        OpenStamp stamp = new OpenStamp(machineId, anchor, now);
        OpenStamp previous = recentOpens.get(playerId);
        // Throttles only repeat opens of the same machine from the same anchor. With a 500 ms
        // cooldown, a repeat 200 ms later gives 200,000,000 < 500,000,000 and returns BUSY; a zero
        // cooldown never throttles.
        if (previous != null
                && previous.machineId().equals(machineId)
                && Objects.equals(previous.anchor(), anchor)
                && now - previous.timestampNanos() < snapshot.openCooldownNanos()) {
            completion.accept(WorkstationOpenResult.BUSY);
            return;
        }
        // Records the stamp before dispatching the event, so a second open racing on the same
        // player sees it.
        recentOpens.put(playerId, stamp);
        WorkstationOpenEvent event = new WorkstationOpenEvent(player, machine.id(), menuType(view), ingredientId);
        eventDispatcher.accept(event);
        if (event.isCancelled()) {
            // Removes only this stamp, so a newer stamp written meanwhile is kept; a cancelled
            // open does not start a cooldown.
            recentOpens.remove(playerId, stamp);
            completion.accept(WorkstationOpenResult.CANCELLED);
            return;
        }
        // Passes the snapshot revision so the session can later be compared in isCurrent.
        SessionOpenResult opened = sessions.openNow(
                player,
                machine,
                layout,
                snapshot.revision(),
                interaction,
                view,
                ingredientId
        );
        // Maps session results onto service results; pending input recovery is reported as
        // UNAVAILABLE, and an invalid view as UNKNOWN_INGREDIENT.
        WorkstationOpenResult outcome = switch (opened) {
            case OPENED -> WorkstationOpenResult.OPENED;
            case BUSY -> WorkstationOpenResult.BUSY;
            case INPUT_RECOVERY_PENDING -> WorkstationOpenResult.UNAVAILABLE;
            case INVALID_VIEW -> WorkstationOpenResult.UNKNOWN_INGREDIENT;
            case FAILED -> WorkstationOpenResult.FAILED;
        };
        if (sendFeedback && opened == SessionOpenResult.INPUT_RECOVERY_PENDING) {
            messages.send(player, "input-recovery-pending");
        }
        // Only a successful open keeps the cooldown stamp, so failed attempts can be retried at
        // once.
        if (opened != SessionOpenResult.OPENED) {
            recentOpens.remove(playerId, stamp);
        }
        completion.accept(outcome);
    }

    /**
     * Reads the volatile snapshot on each call, so two calls may see different snapshots.
     */
    private String resolve(TriggerKey key) {
        return definitions.machinesByTrigger().resolve(key);
    }

    private boolean available(DefinitionSnapshot snapshot, MachineDefinition machine) {
        // Requires both the shared pack provider and this machine's own runtime availability.
        return packProviderAvailable(snapshot) && availability.available(machine.id());
    }

    private boolean packProviderAvailable(DefinitionSnapshot snapshot) {
        // A null pack provider means no pack content is needed.
        return snapshot.packProvider() == null || providers.ready(snapshot.packProvider());
    }

    private void openPending(Player player) {
        // Removes the entry before opening so the next interaction queues a fresh task; only the
        // highest-priority interaction merged so far is opened.
        PendingInteraction pending = pendingInteractions.remove(player.getUniqueId());
        if (pending != null) {
            // Queued interactions always open the main workstation view with feedback on, and
            // their result is discarded.
            openOnPlayerThread(
                    player,
                    pending.machineId(),
                    pending.interaction(),
                    MenuView.WORKSTATION,
                    null,
                    true,
                    result -> {}
            );
        }
    }

    /**
     * Translates internal menu views into the public API type carried by the open event.
     */
    private MenuType menuType(MenuView view) {
        return switch (view) {
            case WORKSTATION -> MenuType.WORKSTATION;
            case CATALOG_CATEGORIES -> MenuType.RECIPE_CATALOG;
            case CATALOG_RECIPES -> MenuType.RECIPE_DETAILS;
        };
    }

    /**
     * Ranks item triggers 0, vanilla block or entity triggers 1 and other providers 2; higher wins
     * when interactions are merged.
     */
    private int interactionPriority(TriggerInteraction interaction) {
        if (interaction.key().type() == TriggerType.ITEM) {
            return 0;
        }
        return interaction.key().provider() == TriggerProviderId.VANILLA ? 1 : 2;
    }

    private boolean sameAnchor(TriggerAnchor first, TriggerAnchor second) {
        // Compares two block anchors by position only; any other pair is compared with equals.
        if (first instanceof BlockAnchor firstBlock && second instanceof BlockAnchor secondBlock) {
            return firstBlock.samePosition(secondBlock);
        }
        return first.equals(second);
    }


    /** Prepared immutable definition lookup tables. */
    public static final class DefinitionUpdate {
        /**
         * Accessible only from the enclosing class, and only prepareDefinitions can create it, so
         * an update always carries copied maps and normalised values.
         */
        private final Map<String, MachineDefinition> machines;
        private final TriggerIndex machinesByTrigger;
        private final Map<String, Layout> layouts;
        private final ProviderId packProvider;
        private final long openCooldownNanos;
        private final double maxUseDistanceSquared;

        private DefinitionUpdate(Map<String, MachineDefinition> machines,
                                 TriggerIndex machinesByTrigger,
                                 Map<String, Layout> layouts,
                                 ProviderId packProvider,
                                 long openCooldownNanos,
                                 double maxUseDistanceSquared) {
            this.machines = machines;
            this.machinesByTrigger = machinesByTrigger;
            this.layouts = layouts;
            this.packProvider = packProvider;
            this.openCooldownNanos = openCooldownNanos;
            this.maxUseDistanceSquared = maxUseDistanceSquared;
        }
    }

    /**
     * Records which machine and anchor a player last opened, and the nanoTime of that attempt.
     */
    private record OpenStamp(String machineId, TriggerAnchor anchor, long timestampNanos) {
    }

    /**
     * Holds the resolved machine id, so the trigger index is not consulted again when the task
     * runs.
     */
    private record PendingInteraction(String machineId, TriggerInteraction interaction, int priority) {
    }

    /**
     * Holds everything one configuration needs, replaced as a whole so readers never see a mix of
     * old and new values.
     */
    private record DefinitionSnapshot(Map<String, MachineDefinition> machines,
                                      TriggerIndex machinesByTrigger,
                                      Map<String, Layout> layouts,
                                      ProviderId packProvider,
                                      long revision,
                                      long openCooldownNanos,
                                      double maxUseDistanceSquared) {
    }
}
