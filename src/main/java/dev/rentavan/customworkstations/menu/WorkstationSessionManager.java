/*
 * Keeps the registry of open workstation menus, at most one session per player, in two concurrent
 * maps (by player id and by session id) that are always updated together. Opening builds an
 * inventory and a session, checks and renders the first view, tracks the session and only then
 * shows it to the player; each failure after the inventory is built clears it and marks the
 * session closed. Closing goes through finishNow, which passes any held input item to the escrow.
 * Bulk closes invalidate sessions and usually hand the close to the player's scheduler, retiring
 * any session whose task cannot be scheduled. View switching and search are delegated to helpers
 * that call back into owns, track, retire and clearInventory.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.config.IngredientReference;
import dev.rentavan.customworkstations.config.ItemReference;
import dev.rentavan.customworkstations.config.MachineDefinition;
import dev.rentavan.customworkstations.config.layout.Layout;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.provider.ProviderRegistry;
import dev.rentavan.customworkstations.sound.MachineSoundPlayer;
import dev.rentavan.customworkstations.trigger.BlockAnchor;
import dev.rentavan.customworkstations.trigger.TriggerAnchor;
import dev.rentavan.customworkstations.trigger.TriggerInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public final class WorkstationSessionManager {
    /**
     * Keyed by player UUID; a session counts as the player's current one only while it is the
     * value stored here.
     */
    private final Map<UUID, WorkstationSession> sessionsByPlayer = new ConcurrentHashMap<>();
    /**
     * Keyed by session UUID so sessionFor can map an inventory's holder back to its session; every
     * put and remove is paired with sessionsByPlayer.
     */
    private final Map<UUID, WorkstationSession> sessionsById = new ConcurrentHashMap<>();
    private final MenuRenderer renderer;
    private final MenuInventoryFactory inventories;
    private final WorkstationViewSwitcher viewSwitcher;
    private final SearchMenuController search;
    private final PlatformScheduler scheduler;
    private final InputEscrow escrow;
    private final MachineSoundPlayer sounds;
    private final TagPreviewAnimator tagPreviews;
    private final Logger logger;

    /**
     * The view switcher, search controller and preview animator receive this manager, so they
     * share its session maps through the package-private methods below.
     */
    public WorkstationSessionManager(
            MenuRenderer renderer,
            ProviderRegistry providers,
            MessageService messages,
            PlatformScheduler scheduler,
            InputEscrow escrow,
            Logger logger
    ) {
        this.renderer = renderer;
        MenuTitleRenderer titles = new MenuTitleRenderer(messages);
        this.inventories = new MenuInventoryFactory(titles);
        this.viewSwitcher = new WorkstationViewSwitcher(
                this,
                inventories,
                renderer,
                scheduler,
                logger
        );
        this.search = new SearchMenuController(
                this,
                inventories,
                new SearchInventoryFactory(titles, providers),
                renderer,
                scheduler,
                escrow,
                messages,
                logger
        );
        this.scheduler = scheduler;
        this.escrow = escrow;
        this.sounds = new MachineSoundPlayer(logger);
        this.tagPreviews = new TagPreviewAnimator(this, renderer, scheduler, logger);
        this.logger = logger;
    }

    public void start(int tagPreviewIntervalTicks) {
        tagPreviews.start(tagPreviewIntervalTicks);
    }

    public boolean updateTagPreviewInterval(int intervalTicks) {
        return tagPreviews.updateInterval(intervalTicks);
    }

    /**
     * Runs synchronously. A previous session is ended with finishNow rather than finish, so if it
     * is mid-mutation no retry is scheduled and BUSY is returned before the escrow is touched.
     */
    public SessionOpenResult openNow(
            Player player,
            MachineDefinition machine,
            Layout layout,
            long configurationRevision,
            TriggerInteraction interaction,
            MenuView initialView,
            String initialIngredientId
    ) {
        WorkstationSession previous = sessionsByPlayer.get(player.getUniqueId());
        if (previous != null && finishNow(player, previous) == FinishResult.BUSY) {
            return SessionOpenResult.BUSY;
        }
        // Items held back from an earlier session must be returned before a new one opens.
        if (!escrow.restore(player)) {
            return SessionOpenResult.INPUT_RECOVERY_PENDING;
        }

        // Generated before the inventory because the inventory factory takes it.
        UUID sessionId = UUID.randomUUID();
        Inventory inventory = null;
        WorkstationSession session = null;
        try {
            inventory = inventories.initial(
                    sessionId,
                    machine,
                    layout,
                    initialView,
                    initialIngredientId
            );
            session = new WorkstationSession(
                    sessionId,
                    player.getUniqueId(),
                    configurationRevision,
                    machine,
                    layout,
                    inventory,
                    interaction,
                    player::hasPermission
            );
            // The session is not tracked yet, so a rejected view or ingredient only needs the
            // inventory cleared and the session marked closed.
            if (!session.initializeView(initialView, initialIngredientId)) {
                clearInventory(inventory, machine.id());
                session.markClosed();
                return SessionOpenResult.INVALID_VIEW;
            }
            if (!renderer.initialize(session)) {
                clearInventory(inventory, machine.id());
                session.markClosed();
                return SessionOpenResult.FAILED;
            }
            // Tracked before opening, so current and sessionFor already find the session while the
            // inventory is being opened.
            track(session);
            InventoryView opened = player.openInventory(inventory);
            // A null view, or a top inventory that is not ours, means the open did not take
            // effect; remove(key, value) untracks only this session and leaves any other entry for
            // the player in place.
            if (opened == null || opened.getTopInventory() != inventory) {
                sessionsByPlayer.remove(player.getUniqueId(), session);
                sessionsById.remove(session.id(), session);
                clearInventory(inventory, machine.id());
                session.markClosed();
                return SessionOpenResult.FAILED;
            }
            sounds.play(player, machine.sounds().open(), machine.id(), "open");
            return SessionOpenResult.OPENED;
        } catch (RuntimeException | LinkageError exception) {
            // session is still null when the inventory factory or the session constructor threw.
            if (session != null) {
                sessionsByPlayer.remove(player.getUniqueId(), session);
                sessionsById.remove(session.id(), session);
                session.markClosed();
            }
            if (inventory != null) {
                // clear is called directly rather than through clearInventory, so that its failure
                // is attached to the logged exception as a suppressed one.
                try {
                    inventory.clear();
                } catch (RuntimeException | LinkageError clearFailure) {
                    exception.addSuppressed(clearFailure);
                }
            }
            logger.log(
                    Level.SEVERE,
                    "Could not open workstation '" + machine.id()
                            + "' for " + player.getName() + ".",
                    exception
            );
            return SessionOpenResult.FAILED;
        }
    }

    public WorkstationSession current(Player player) {
        return sessionsByPlayer.get(player.getUniqueId());
    }

    /**
     * The identity check returns null for an inventory the session no longer holds, such as the
     * one that view switching replaced.
     */
    public WorkstationSession sessionFor(Inventory inventory) {
        if (inventory.getHolder(false) instanceof WorkstationInventoryHolder holder) {
            WorkstationSession session = sessionsById.get(holder.sessionId());
            return session == null || session.inventory() != inventory ? null : session;
        }
        return null;
    }

    /**
     * Matches by identity against the player's registered session only, so an inventory from a
     * replaced view yields null.
     */
    public WorkstationSession sessionFor(Player player, Inventory inventory) {
        WorkstationSession session = sessionsByPlayer.get(player.getUniqueId());
        return session == null || session.inventory() != inventory ? null : session;
    }

    /**
     * Requires both that the session is still the player's registered one and that it reports
     * itself active.
     */
    public boolean isCurrent(WorkstationSession session) {
        return sessionsByPlayer.get(session.playerId()) == session && session.isActive();
    }

    public void switchView(
            Player player,
            WorkstationSession session,
            BooleanSupplier viewChange
    ) {
        viewSwitcher.switchView(player, session, viewChange);
    }

    /**
     * Does nothing unless the session is registered, open and shown as the player's top inventory;
     * a null plan or a failed render ends the session through requestClose.
     */
    public void refresh(Player player, WorkstationSession session) {
        if (!owns(session) || !session.isOpen()
                || player.getOpenInventory().getTopInventory() != session.inventory()) {
            return;
        }
        MenuRenderPlan plan = renderer.prepare(session);
        if (plan == null) {
            requestClose(player, session);
            return;
        }
        if (!session.titleMatchesCurrentPagination()) {
            // Reopening the inventory for a new title would disturb an item held on the cursor,
            // so only the contents are redrawn in that case.
            ItemStack cursor = player.getItemOnCursor();
            if (cursor != null && !cursor.getType().isAir() && cursor.getAmount() > 0) {
                if (!renderer.render(session, plan)) {
                    requestClose(player, session);
                }
                return;
            }
            // A view switch whose change always succeeds rebuilds the same view in a new
            // inventory, which carries the current pagination title.
            viewSwitcher.switchView(player, session, () -> true);
            return;
        }
        if (!renderer.render(session, plan)) {
            requestClose(player, session);
        }
    }

    public void openSearch(Player player, WorkstationSession session) {
        search.open(player, session);
    }

    public void openSearch(
            Player player,
            WorkstationSession session,
            Consumer<Boolean> completion
    ) {
        search.open(player, session, completion);
    }

    public boolean searchEnabled(WorkstationSession session) {
        return SearchAccess.enabled(session);
    }

    public boolean searchAvailable(WorkstationSession session) {
        return SearchAccess.available(session);
    }

    public void submitSearch(
            Player player,
            WorkstationSession session,
            AnvilView view
    ) {
        search.submit(player, session, view);
    }

    public void cancelSearch(Player player, WorkstationSession session) {
        search.cancel(player, session);
    }

    public void prepareSearch(PrepareAnvilEvent event, WorkstationSession session) {
        search.prepare(event, session);
    }

    public void preserveSearchInput(
            Player player,
            WorkstationSession session,
            AnvilView view
    ) {
        search.preserveInput(player, session, view);
    }

    /**
     * Returns true when the session was ended or was not current; returns false when it was busy,
     * in which case the same call is queued on the player's scheduler and repeats until it is no
     * longer BUSY or the session is retired.
     */
    public boolean finish(Player player, WorkstationSession session) {
        FinishResult result = finishNow(player, session);
        if (result == FinishResult.BUSY) {
            executeOrRetire(player, session, () -> finish(player, session));
            return false;
        }
        return true;
    }

    /**
     * A session that is no longer registered was already ended or replaced, so it counts as
     * finished, as does one whose beginClose is refused while it is not mutating.
     */
    private FinishResult finishNow(Player player, WorkstationSession session) {
        if (sessionsByPlayer.get(player.getUniqueId()) != session) {
            return FinishResult.FINISHED;
        }
        if (!session.beginClose()) {
            return session.isMutating() ? FinishResult.BUSY : FinishResult.FINISHED;
        }
        sessionsByPlayer.remove(player.getUniqueId(), session);
        sessionsById.remove(session.id(), session);
        // The input is taken before the inventory is cleared so it is not lost; an item that is
        // not air is delivered through the escrow, otherwise the player's escrow entry is cleared.
        ItemStack input = session.takeInput();
        clearInventory(session.inventory(), session.machine().id());
        if (input != null && !input.getType().isAir()) {
            escrow.deliver(player, input);
        } else {
            escrow.clear(player);
        }
        session.markClosed();
        return FinishResult.FINISHED;
    }

    /**
     * Follows the same steps as finishNow, but stores the input in the escrow as it is, so
     * openNow's restore check has to return it before the player can open another session. A
     * mutating session is retried on the player's scheduler; one refused for another reason is
     * left alone.
     */
    public void suspendForRecovery(Player player, WorkstationSession session) {
        if (sessionsByPlayer.get(player.getUniqueId()) != session) {
            return;
        }
        if (!session.beginClose()) {
            if (session.isMutating()) {
                executeOrRetire(player, session, () -> suspendForRecovery(player, session));
            }
            return;
        }
        sessionsByPlayer.remove(player.getUniqueId(), session);
        sessionsById.remove(session.id(), session);
        ItemStack input = session.takeInput();
        clearInventory(session.inventory(), session.machine().id());
        escrow.store(player, input);
        session.markClosed();
    }

    /**
     * Iterates over a copy because retire and the scheduled closes remove entries from the map.
     * Each session is invalidated first, sessions of offline players are retired at once, and the
     * rest are closed on the player's scheduler.
     */
    public void closeAll() {
        for (WorkstationSession session : new ArrayList<>(sessionsByPlayer.values())) {
            session.invalidate();
            Player player = Bukkit.getPlayer(session.playerId());
            if (player == null) {
                retire(session);
                continue;
            }
            requestClose(player, session);
        }
    }

    /**
     * Closes directly instead of scheduling. Players owned by the current region have their menu
     * closed through closeIfCurrent on this thread; sessions of offline players or of players
     * owned by another region are retired, which clears their inventory without closing the
     * player's view.
     */
    public void shutdown() {
        tagPreviews.stop();
        for (WorkstationSession session : new ArrayList<>(sessionsByPlayer.values())) {
            session.invalidate();
            Player player = Bukkit.getPlayer(session.playerId());
            if (player == null) {
                retire(session);
            } else if (Bukkit.isOwnedByCurrentRegion(player)) {
                if (session.inventory() instanceof AnvilInventory) {
                    clearInventory(session.inventory(), session.machine().id()); // as a search close discards
                }
                closeIfCurrent(player, session);
            } else {
                retire(session);
            }
        }
    }

    /**
     * Matches sessions by machine id alone, with the same invalidate-then-close or retire steps as
     * closeAll.
     */
    public void closeMachine(String machineId) {
        for (WorkstationSession session : new ArrayList<>(sessionsByPlayer.values())) {
            if (!session.machine().id().equals(machineId)) {
                continue;
            }
            session.invalidate();
            Player player = Bukkit.getPlayer(session.playerId());
            if (player == null) {
                retire(session);
            } else {
                requestClose(player, session);
            }
        }
    }

    /**
     * A session with no recorded interaction never matches, so menus opened without a trigger stay
     * open.
     */
    public void closeAnchor(String machineId, TriggerAnchor anchor) {
        for (WorkstationSession session :
                new ArrayList<>(sessionsByPlayer.values())) {
            TriggerInteraction interaction = session.interaction();
            if (!session.machine().id().equals(machineId)
                    || interaction == null
                    || !sameAnchor(interaction.anchor(), anchor)) {
                continue;
            }
            session.invalidate();
            Player player = Bukkit.getPlayer(session.playerId());
            if (player == null) {
                retire(session);
            } else {
                requestClose(player, session);
            }
        }
    }

    /**
     * A session is affected when the id names its machine's provider, the provider that
     * item.provider or output.item().provider returns when passed the machine's provider, or the
     * provider of any layout icon. Inputs that are not item references are checked only through
     * their recipe's outputs. For example, a machine using provider A whose recipe outputs a
     * provider B item is refreshed for either A or B.
     */
    public void refreshProvider(String providerId) {
        for (WorkstationSession session : new ArrayList<>(sessionsByPlayer.values())) {
            boolean matchingRecipe = session.machine().provider().configId().equals(providerId)
                    || session.machine().recipes().stream()
                            .anyMatch(recipe -> {
                        IngredientReference reference =
                                recipe.input().reference();
                        if (reference instanceof ItemReference item) {
                            String ingredientProvider = item.provider(
                                    session.machine().provider()
                            ).configId();
                            if (ingredientProvider.equals(providerId)) {
                                return true;
                            }
                        }
                                return recipe.outputs().stream()
                                        .anyMatch(output -> output.item().provider(
                                                        session.machine().provider())
                                                .configId().equals(providerId));
                            });
            boolean matchingLayoutIcon = session.layout().icons().values().stream()
                    .anyMatch(icon -> icon.provider() != null
                            && icon.provider().configId().equals(providerId));
            if (!matchingRecipe && !matchingLayoutIcon) {
                continue;
            }
            Player player = Bukkit.getPlayer(session.playerId());
            if (player != null) {
                // Checked again on the player's thread because the session may have ended between
                // scheduling and running; the search index is cleared even when the menu is not
                // open, but a redraw needs it open.
                executeOrRetire(player, session, () -> {
                    if (isCurrent(session)) {
                        session.clearSearchIndex();
                    }
                    if (isCurrent(session) && session.isOpen()) {
                        refresh(player, session);
                    }
                });
            }
        }
    }

    /**
     * Failures are logged instead of thrown, so the callers in close paths still reach the escrow
     * handling and markClosed.
     */
    void clearInventory(Inventory inventory, String machineId) {
        try {
            inventory.clear();
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.SEVERE,
                    "Could not clear the closed inventory for workstation '"
                            + machineId + "'.",
                    exception
            );
        }
    }

    // Block anchors are compared by position only; other anchors by equality.
    private boolean sameAnchor(TriggerAnchor first, TriggerAnchor second) {
        if (first instanceof BlockAnchor firstBlock
                && second instanceof BlockAnchor secondBlock) {
            return firstBlock.samePosition(secondBlock);
        }
        return first.equals(second);
    }

    /**
     * If the close cannot be scheduled on the player's scheduler, the session is retired instead.
     */
    public void requestClose(Player player, WorkstationSession session) {
        executeOrRetire(player, session, () -> closeIfCurrent(player, session));
    }

    /**
     * Closes the player's view when it shows this session's inventory; otherwise, for example
     * while another inventory is on top, the session is finished directly so it does not stay
     * registered.
     */
    private void closeIfCurrent(Player player, WorkstationSession session) {
        if (sessionsByPlayer.get(session.playerId()) != session) {
            return;
        }
        if (player.getOpenInventory().getTopInventory() == session.inventory()) {
            player.closeInventory();
        } else {
            finish(player, session);
        }
    }

    boolean owns(WorkstationSession session) {
        return sessionsByPlayer.get(session.playerId()) == session;
    }

    /**
     * Immutable copy for callers that iterate while sessions are being added or removed.
     */
    List<WorkstationSession> snapshot() {
        return List.copyOf(sessionsByPlayer.values());
    }

    /**
     * Overwrites any session already stored for the player without closing it; openNow tries to
     * end the previous one before it calls this.
     */
    void track(WorkstationSession session) {
        sessionsByPlayer.put(session.playerId(), session);
        sessionsById.put(session.id(), session);
    }

    /**
     * Ends a session without taking its input or touching the escrow: it untracks the session,
     * clears the inventory and marks the session closed.
     */
    void retire(WorkstationSession session) {
        sessionsByPlayer.remove(session.playerId(), session);
        sessionsById.remove(session.id(), session);
        clearInventory(session.inventory(), session.machine().id());
        session.markClosed();
    }

    /**
     * Handles three outcomes: the task is scheduled, the scheduler returns false, or scheduling
     * throws; the last two retire the session immediately. retire is also passed to the scheduler
     * as its alternative action.
     */
    private void executeOrRetire(Player player, WorkstationSession session, Runnable task) {
        boolean scheduled;
        try {
            scheduled = scheduler.player(player, task, () -> retire(session));
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.SEVERE,
                    "Could not schedule a workstation session task for "
                            + player.getName() + ". The session was retired safely.",
                    exception
            );
            retire(session);
            return;
        }
        if (!scheduled) {
            retire(session);
        }
    }

    /**
     * BUSY means beginClose was refused while the session was mutating, so the close has to be
     * retried later.
     */
    private enum FinishResult {
        FINISHED,
        BUSY
    }

}
