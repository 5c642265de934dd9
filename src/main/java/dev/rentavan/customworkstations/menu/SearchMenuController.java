/*
 * Moves a workstation session into and out of an anvil search screen. The entry points first check
 * on the calling thread that the player owns the session and that the session's state transition
 * succeeds. They then schedule the inventory swap on the player's thread. The scheduled tasks
 * re-check ownership and state, since either may change before they run. They swap the session's
 * inventory, open the new view and clear the old one. Any failed check or exception goes through
 * abort. If scheduling is refused or throws, the session is retired.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.platform.PlatformScheduler;
import dev.rentavan.customworkstations.provider.ProviderItemException;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.AnvilView;

final class SearchMenuController {

    private final WorkstationSessionManager sessions;
    private final MenuInventoryFactory menus;
    private final SearchInventoryFactory searches;
    private final MenuRenderer renderer;
    private final PlatformScheduler scheduler;
    private final InputEscrow escrow;
    private final MessageService messages;
    private final Logger logger;

    SearchMenuController(
            WorkstationSessionManager sessions,
            MenuInventoryFactory menus,
            SearchInventoryFactory searches,
            MenuRenderer renderer,
            PlatformScheduler scheduler,
            InputEscrow escrow,
            MessageService messages,
            Logger logger) {
        this.sessions = sessions;
        this.menus = menus;
        this.searches = searches;
        this.renderer = renderer;
        this.scheduler = scheduler;
        this.escrow = escrow;
        this.messages = messages;
        this.logger = logger;
    }

    void open(Player player, WorkstationSession session) {
        open(player, session, ignored -> {
        });
    }

    /**
     * The callback gets false on every early exit and when scheduling is rejected. Otherwise
     * openOnPlayerThread reports the outcome.
     */
    void open(Player player, WorkstationSession session, Consumer<Boolean> callback) {
        if (!session.playerId().equals(player.getUniqueId())
                || !sessions.owns(session)
                || !session.isOpen()
                || !SearchAccess.available(session)) {
            callback.accept(false);
            return;
        }
        // The input is stored in escrow before the view switch begins. If storing fails, the
        // player is sent the input-recovery-pending message and no switch starts.
        if (!escrow.store(player, session.input())) {
            messages.send(player, "input-recovery-pending");
            callback.accept(false);
            return;
        }
        // Only a caller whose beginViewSwitch succeeds goes on to schedule the open.
        if (!session.beginViewSwitch()) {
            callback.accept(false);
            return;
        }
        schedule(player, session, () -> openOnPlayerThread(player, session, callback), () -> callback.accept(false));
    }

    /**
     * The identity check ties this anvil to the session, and beginSearchReturn takes the typed
     * query. Virtual anvil items are cleared immediately on the calling thread, before the return
     * is scheduled.
     */
    void submit(Player player, WorkstationSession session, AnvilView view) {
        AnvilInventory inventory = view.getTopInventory();
        if (!session.playerId().equals(player.getUniqueId())
                || session.inventory() != inventory
                || !sessions.owns(session)
                || !session.beginSearchReturn(searches.query(view))) {
            return;
        }
        discardVirtualItems(session, inventory);
        schedule(player, session, () -> returnOnPlayerThread(player, session));
    }

    /**
     * Unlike submit, no anvil match is needed, so the prepare and restore failure paths can call
     * this. The inventory is read before beginSearchCancel so the virtual items of that screen are
     * cleared.
     */
    void cancel(Player player, WorkstationSession session) {
        Inventory inventory = session.inventory();
        if (!session.playerId().equals(player.getUniqueId())
                || !sessions.owns(session)
                || !session.beginSearchCancel()) {
            return;
        }
        discardVirtualItems(session, inventory);
        schedule(player, session, () -> returnOnPlayerThread(player, session));
    }

    void preserveInput(Player player, WorkstationSession session, AnvilView view) {
        if (!session.playerId().equals(player.getUniqueId())
                || session.inventory() != view.getTopInventory()
                || !sessions.owns(session)
                || !session.isSearching()) {
            return;
        }
        // The query is read now, because the anvil text may change before the scheduled restore
        // runs.
        String query = searches.query(view);
        schedule(player, session, () -> restoreInputOnPlayerThread(player, session, view, query));
    }

    /**
     * Only prepare events for this session's own search inventory are handled. A render failure
     * empties the result slot and cancels the search when the viewer is a Player.
     */
    void prepare(PrepareAnvilEvent event, WorkstationSession session) {
        if (!session.isSearching() || event.getInventory() != session.inventory()) {
            return;
        }
        try {
            searches.prepare(event);
        } catch (RuntimeException | LinkageError exception) {
            event.setResult(null);
            logger.log(Level.SEVERE, "Could not render search controls for workstation '"
                    + session.machine().id() + "'. The search will be closed safely.", exception);
            if (event.getView().getPlayer() instanceof Player player) {
                cancel(player, session);
            }
        }
    }

    private void openOnPlayerThread(Player player, WorkstationSession session, Consumer<Boolean> callback) {
        Inventory previous = session.inventory();
        Inventory replacement = null;
        try {
            // The player's top inventory must still be the session's previous inventory. Otherwise
            // the player has since left that menu, and the open is aborted.
            if (!sessions.owns(session)
                    || !session.isSwitching()
                    || !session.isActive()
                    || player.getOpenInventory().getTopInventory() != previous) {
                abort(player, session, previous, null);
                callback.accept(false);
                return;
            }
            AnvilView replacementView = searches.create(player, session);
            replacement = replacementView.getTopInventory();
            // The session is pointed at the anvil before completeSearchOpen, so abort can find and
            // clear whichever inventory the session no longer holds.
            session.replaceInventory(replacement);
            if (!session.completeSearchOpen()) {
                abort(player, session, previous, replacement);
                callback.accept(false);
                return;
            }
            player.openInventory(replacementView);
            // After opening, the top inventory is checked again, because opening may not have
            // produced this anvil, or the session may have changed in between.
            if (player.getOpenInventory().getTopInventory() != replacement
                    || !sessions.owns(session)
                    || !session.isSearching()
                    || !session.isActive()) {
                abort(player, session, previous, replacement);
                callback.accept(false);
                return;
            }
            // The old menu is cleared only after the anvil is confirmed open, so a failure earlier
            // leaves abort to handle both inventories.
            sessions.clearInventory(previous, session.machine().id());
            callback.accept(true);
        } catch (ProviderItemException | RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not open search for workstation '"
                    + session.machine().id() + "'. The session will be closed safely.", exception);
            abort(player, session, previous, replacement);
            callback.accept(false);
        }
    }

    private void returnOnPlayerThread(Player player, WorkstationSession session) {
        Inventory previous = session.inventory();
        Inventory replacement = null;
        try {
            if (!sessions.owns(session) || !session.isSwitching() || !session.isActive()) {
                abort(player, session, previous, null);
                return;
            }
            Inventory open = player.getOpenInventory().getTopInventory();
            // Besides the anvil, the player's own crafting or creative inventory is accepted as
            // the top inventory. This lets a return proceed after the anvil has already been
            // closed.
            if (open != previous && !isPlayerInventory(open)) {
                abort(player, session, previous, null);
                return;
            }
            // The render plan is prepared before any replacement is built, so a null plan aborts
            // without creating an inventory.
            MenuRenderPlan plan = renderer.prepare(session);
            if (plan == null) {
                abort(player, session, previous, null);
                return;
            }
            replacement = menus.replacement(session);
            session.replaceInventory(replacement);
            session.markTitleRendered();
            if (!renderer.render(session, plan)) {
                abort(player, session, previous, replacement);
                return;
            }
            InventoryView opened = player.openInventory(replacement);
            // openInventory may return null, and the state is re-checked because opening can
            // change it.
            if (opened == null
                    || opened.getTopInventory() != replacement
                    || !sessions.owns(session)
                    || !session.isSwitching()
                    || !session.isActive()) {
                abort(player, session, previous, replacement);
                return;
            }
            sessions.clearInventory(previous, session.machine().id());
            // The switch completes only after the new menu is open and the old inventory is
            // cleared.
            session.completeViewSwitch();
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not return from search for workstation '"
                    + session.machine().id() + "'. The session will be closed safely.", exception);
            abort(player, session, previous, replacement);
        }
    }

    private void restoreInputOnPlayerThread(
            Player player,
            WorkstationSession session,
            AnvilView view,
            String query) {
        // A stale restore just returns without aborting. Only a failure inside restoreInput
        // cancels the search.
        if (!sessions.owns(session)
                || !session.isSearching()
                || !session.isActive()
                || session.inventory() != view.getTopInventory()
                || player.getOpenInventory().getTopInventory() != session.inventory()) {
            return;
        }
        try {
            searches.restoreInput(view, session, query);
        } catch (ProviderItemException | RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not restore the virtual search input for workstation '"
                    + session.machine().id() + "'. The search will be closed safely.", exception);
            cancel(player, session);
        }
    }

    /**
     * CRAFTING and CREATIVE are the top-inventory types Bukkit reports when a player has no
     * container open.
     */
    private boolean isPlayerInventory(Inventory inventory) {
        return inventory.getType() == InventoryType.CRAFTING
                || inventory.getType() == InventoryType.CREATIVE;
    }

    private void discardVirtualItems(WorkstationSession session, Inventory inventory) {
        sessions.clearInventory(inventory, session.machine().id());
    }

    private void schedule(Player player, WorkstationSession session, Runnable task) {
        schedule(player, session, task, () -> {
        });
    }

    /**
     * Both the scheduler's own rejection callback and a false return retire the session and then
     * run the caller's rejected action. A throwing scheduler is handled the same way after
     * logging.
     */
    private void schedule(
            Player player,
            WorkstationSession session,
            Runnable task,
            Runnable rejected) {
        boolean accepted;
        try {
            accepted = scheduler.player(player, task, () -> {
                sessions.retire(session);
                rejected.run();
            });
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not schedule a search task for workstation '"
                    + session.machine().id() + "'.", exception);
            sessions.retire(session);
            rejected.run();
            return;
        }
        if (!accepted) {
            sessions.retire(session);
            rejected.run();
        }
    }

    /**
     * The session is finished first. Previous and replacement are cleared only if they differ from
     * the session's inventory after finish. The player's view is closed only when it shows one of
     * these two inventories, so a menu opened elsewhere stays open.
     */
    private void abort(
            Player player,
            WorkstationSession session,
            Inventory previous,
            Inventory replacement) {
        sessions.finish(player, session);
        if (previous != session.inventory()) {
            sessions.clearInventory(previous, session.machine().id());
        }
        if (replacement != null && replacement != session.inventory()) {
            sessions.clearInventory(replacement, session.machine().id());
        }
        Inventory open = player.getOpenInventory().getTopInventory();
        if (open == previous || open == replacement) {
            player.closeInventory();
        }
    }
}
