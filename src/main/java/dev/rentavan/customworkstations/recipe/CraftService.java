/*
 * Entry point for a craft request from a workstation menu. It first checks that the session still
 * belongs to the player's open top inventory, then fires WorkstationCraftEvent so listeners can
 * veto. Only then does it hand the same session validator to RecipeTransaction. Afterwards it
 * plays the machine's craft sound on success, closes the session when the result is stale, and
 * redraws the menu if the session is still the current one.
 */
package dev.rentavan.customworkstations.recipe;

import dev.rentavan.customworkstations.api.v1.CraftAmount;
import dev.rentavan.customworkstations.api.v1.event.WorkstationCraftEvent;
import dev.rentavan.customworkstations.config.RecipeOutput;
import dev.rentavan.customworkstations.menu.WorkstationSession;
import dev.rentavan.customworkstations.menu.WorkstationSessionManager;
import dev.rentavan.customworkstations.sound.MachineSoundPlayer;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Fires the public API's cancellable craft event before delegating to the
 * ordinary atomic transaction pipeline.
 */
public final class CraftService {

    private final RecipeTransaction transactions;
    private final WorkstationSessionManager sessions;
    private final BiPredicate<Player, WorkstationSession> sessionValidator;
    private final MachineSoundPlayer sounds;
    private final PluginManager pluginManager;

    public CraftService(
            RecipeTransaction transactions,
            WorkstationSessionManager sessions,
            BiPredicate<Player, WorkstationSession> sessionValidator,
            PluginManager pluginManager,
            Logger logger
    ) {
        this.transactions = Objects.requireNonNull(transactions, "transactions");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.sessionValidator = Objects.requireNonNull(sessionValidator, "sessionValidator");
        this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
        this.sounds = new MachineSoundPlayer(logger);
    }

    public TransactionResult execute(
            Player player,
            WorkstationSession session,
            RecipeOutput choice,
            CraftMode mode
    ) {
        // Stale sessions are caught before the event fires, so listeners never see crafts from a
        // closed or replaced menu. The transaction repeats this check once it holds the mutation
        // lock.
        if (!sessionValidator.test(player, session)
                || player.getOpenInventory().getTopInventory() != session.inventory()) {
            sessions.requestClose(player, session);
            return TransactionResult.STALE_SESSION;
        }
        WorkstationCraftEvent event = new WorkstationCraftEvent(
                player,
                session.machine().id(),
                choice.recipe().id(),
                choice.output().itemId(),
                mode == CraftMode.MAX_TO_INVENTORY ? CraftAmount.MAXIMUM : CraftAmount.ONE
        );
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return TransactionResult.CANCELLED;
        }
        TransactionResult result = transactions.execute(
                player,
                session,
                choice,
                mode,
                sessionValidator
        );
        if (result == TransactionResult.SUCCESS) {
            sounds.play(
                    player,
                    session.machine().sounds().craft(),
                    session.machine().id(),
                    "craft"
            );
        } else if (result == TransactionResult.STALE_SESSION) {
            // Staleness detected inside the transaction also closes the menu.
            sessions.requestClose(player, session);
        }
        // Every result, including failures, triggers a redraw, but only while the session is still
        // current; a session just closed above is not redrawn.
        if (sessions.isCurrent(session)) {
            sessions.refresh(player, session);
        }
        return result;
    }
}
