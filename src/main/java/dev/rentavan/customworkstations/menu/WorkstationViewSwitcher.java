/*
 * Replaces a session's inventory with a newly built one when its view changes, doing the work on
 * the player's scheduler. switchView marks the session as switching and schedules
 * switchOnPlayerThread, which checks ownership and state again, applies the change, renders into
 * the replacement and opens it, and only then clears the old inventory and completes the switch.
 * Every failure on the way goes through abort, which finishes the session, clears the inventories
 * it no longer holds and closes the player's view if it still shows one of them.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.platform.PlatformScheduler;

import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class WorkstationViewSwitcher {
    private final WorkstationSessionManager sessions;
    private final MenuInventoryFactory inventories;
    private final MenuRenderer renderer;
    private final PlatformScheduler scheduler;
    private final Logger logger;

    WorkstationViewSwitcher(
            WorkstationSessionManager sessions,
            MenuInventoryFactory inventories,
            MenuRenderer renderer,
            PlatformScheduler scheduler,
            Logger logger
    ) {
        this.sessions = sessions;
        this.inventories = inventories;
        this.renderer = renderer;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /**
     * Rejects a player who is not the session's owner, a session that is no longer registered, or
     * a session where beginViewSwitch refuses; if the task cannot be scheduled, the session is
     * retired.
     */
    void switchView(
            Player player,
            WorkstationSession session,
            BooleanSupplier viewChange
    ) {
        if (!session.playerId().equals(player.getUniqueId())
                || !sessions.owns(session)
                || !session.beginViewSwitch()) {
            return;
        }
        boolean scheduled = scheduler.player(
                player,
                () -> switchOnPlayerThread(player, session, viewChange),
                () -> sessions.retire(session)
        );
        if (!scheduled) {
            sessions.retire(session);
        }
    }

    private void switchOnPlayerThread(
            Player player,
            WorkstationSession session,
            BooleanSupplier viewChange
    ) {
        Inventory previous = session.inventory();
        Inventory replacement = null;
        try {
            // Checked again because the session may have closed or been replaced between
            // scheduling and running; a session that is no longer switching is left untouched.
            if (!sessions.owns(session) || !session.isSwitching()) {
                return;
            }
            if (!session.isActive() || player.getOpenInventory().getTopInventory() != previous) {
                abort(player, session, previous, null);
                return;
            }
            // A change that returns false cancels the switch and leaves the current inventory open
            // and unchanged.
            if (!viewChange.getAsBoolean()) {
                session.cancelViewSwitch();
                return;
            }

            MenuRenderPlan plan = renderer.prepare(session);
            if (plan == null) {
                abort(player, session, previous, null);
                return;
            }
            // The replacement is installed before drawing, so from here on a failure must clear it
            // too, which is why it is passed to abort.
            replacement = inventories.replacement(session);
            session.replaceInventory(replacement);
            session.markTitleRendered();
            if (!renderer.render(session, plan)) {
                abort(player, session, previous, replacement);
                return;
            }
            InventoryView opened = player.openInventory(replacement);
            // Opening fires inventory events, so ownership and session state are checked again
            // after the open.
            if (opened == null || opened.getTopInventory() != replacement
                    || !sessions.owns(session) || !session.isSwitching() || !session.isActive()) {
                abort(player, session, previous, replacement);
                return;
            }
            // The old inventory is cleared only once the replacement is confirmed open.
            sessions.clearInventory(previous, session.machine().id());
            session.completeViewSwitch();
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                    Level.SEVERE,
                    "Could not switch menu view for workstation '"
                            + session.machine().id()
                            + "'. The session will be closed safely.",
                    exception
            );
            abort(player, session, previous, replacement);
        }
    }

    // Ends the session and clears whichever of the two inventories it no longer holds.
    private void abort(
            Player player,
            WorkstationSession session,
            Inventory previous,
            Inventory replacement
    ) {
        // Finishing first lets session.inventory() show which inventory the session still holds;
        // if finish was busy and got rescheduled, that inventory is left uncleared.
        sessions.finish(player, session);
        if (previous != session.inventory()) {
            sessions.clearInventory(previous, session.machine().id());
        }
        if (replacement != null && replacement != session.inventory()) {
            sessions.clearInventory(replacement, session.machine().id());
        }
        // The view is closed only if it still shows one of the two inventories from this switch.
        Inventory open = player.getOpenInventory().getTopInventory();
        if (open == previous || open == replacement) {
            player.closeInventory();
        }
    }
}
