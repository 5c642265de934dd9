/*
 * Sends each player with the admin permission the "pack-provider-unavailable" message once while
 * workstation provider content is unavailable. Joins check directly. refresh schedules a check for
 * each given player, or clears the record once content is available so admins are told again at a
 * later outage.
 */
package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.machine.WorkstationService;
import dev.rentavan.customworkstations.message.MessageService;
import dev.rentavan.customworkstations.permission.PermissionNodes;
import dev.rentavan.customworkstations.platform.PlatformScheduler;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PackProviderNoticeListener implements Listener {

    private final WorkstationService workstations;
    private final MessageService messages;
    private final PlatformScheduler scheduler;
    /**
     * Concurrent set, since notify runs from join handlers and from per-player scheduled tasks.
     */
    private final Set<UUID> notified = ConcurrentHashMap.newKeySet();

    public PackProviderNoticeListener(
            WorkstationService workstations,
            MessageService messages,
            PlatformScheduler scheduler
    ) {
        this.workstations = workstations;
        this.messages = messages;
        this.scheduler = scheduler;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        notify(event.getPlayer());
    }

    public void refresh(Collection<? extends Player> players) {
        if (workstations.providerContentAvailable()) {
            notified.clear();
            return;
        }
        for (Player player : players) {
            scheduler.player(player, () -> notify(player));
        }
    }

    private void notify(Player player) {
        // The add comes last, so only players who are actually messaged are recorded, and a repeat
        // add returns false and suppresses the message.
        if (!workstations.providerContentAvailable()
                && player.hasPermission(PermissionNodes.ADMIN)
                && notified.add(player.getUniqueId())) {
            messages.send(player, "pack-provider-unavailable");
        }
    }
}
