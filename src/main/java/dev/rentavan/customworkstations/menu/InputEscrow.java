/*
 * Keeps one pending workstation input per player in the player's persistent data under the
 * plugin's "pending_input" key, so the item can be returned later if handing it back fails. store
 * writes or removes the serialized item. deliver persists the item, clears it, hands it over
 * through ItemDelivery and writes it back if the hand-over fails. restore reads the entry on join
 * or respawn and passes it to deliver. Two per-player sets limit error logging to one SEVERE
 * message per failure streak, and a success or a quit resets them.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.platform.PlatformScheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class InputEscrow implements Listener {

    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    private final NamespacedKey key;
    private final ItemDelivery delivery;
    /**
     * Players whose store failure was already logged; an entry is removed on any successful store
     * or on quit, so the next failure logs again.
     */
    private final Set<UUID> reportedStoreFailures = ConcurrentHashMap.newKeySet();
    private final Set<UUID> reportedRestoreFailures = ConcurrentHashMap.newKeySet();

    public InputEscrow(Plugin plugin, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.key = new NamespacedKey(plugin, "pending_input");
        this.delivery = new ItemDelivery(plugin.getLogger());
    }

    public boolean store(Player player, ItemStack input) {
        try {
            PersistentDataContainer data = player.getPersistentDataContainer();
            if (input == null || input.getType().isAir()) {
                data.remove(key);
            } else {
                data.set(key, PersistentDataType.BYTE_ARRAY, input.serializeAsBytes());
            }
            // A successful write ends both failure streaks, since the entry now matches what the
            // caller asked for.
            reportedStoreFailures.remove(player.getUniqueId());
            reportedRestoreFailures.remove(player.getUniqueId());
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // Set.add returns false for a player already in the set, so repeated failures log only
            // once.
            if (reportedStoreFailures.add(player.getUniqueId())) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not persist a workstation input for " + player.getName()
                                + "; live inventory recovery remains active.",
                        exception);
            }
            return false;
        }
    }

    public boolean clear(Player player) {
        return store(player, null);
    }

    /**
     * Returns true when nothing is pending; otherwise returns the outcome of deliver, which leaves
     * the entry in place when the item could not be handed back.
     */
    public boolean restore(Player player) {
        try {
            PersistentDataContainer data = player.getPersistentDataContainer();
            byte[] serialized = data.get(key, PersistentDataType.BYTE_ARRAY);
            if (serialized == null) {
                reportedRestoreFailures.remove(player.getUniqueId());
                return true;
            }

            ItemStack input = ItemStack.deserializeBytes(serialized);
            // deliver clears the key along the way and writes the item back if it could not be
            // returned, so a false result here keeps the escrow.
            if (!deliver(player, input)) {
                return false;
            }
            plugin.getLogger().info("Restored a pending workstation input for " + player.getName() + ".");
            return true;
        } catch (RuntimeException | LinkageError exception) {
            if (reportedRestoreFailures.add(player.getUniqueId())) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not restore pending workstation input for " + player.getName()
                                + "; the escrow data was kept for manual recovery.",
                        exception);
            }
            return false;
        }
    }

    public boolean deliver(Player player, ItemStack input) {
        if (input == null || input.getType().isAir()) {
            // An empty or air item has nothing to return, so this only removes any pending entry.
            return clear(player);
        }
        // A failed store or clear returns false before anything reaches the player, so no item is
        // handed over while the data container is failing writes.
        if (!store(player, input)) {
            return false;
        }
        if (!clear(player)) {
            return false;
        }
        boolean delivered;
        try {
            delivered = delivery.deliver(player, input);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not return a workstation input to " + player.getName()
                            + "; the escrow will be restored.",
                    exception);
            delivered = false;
        }
        // The item is written back after a failed hand-over, so the next join or respawn retries
        // it.
        if (!delivered) {
            store(player, input);
        }
        return delivered;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        restore(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // Runs restore as a task through the scheduler's player method instead of directly inside
        // the respawn event.
        scheduler.player(event.getPlayer(), () -> restore(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Forgetting the player here means a failure after the next join is logged again.
        reportedStoreFailures.remove(playerId);
        reportedRestoreFailures.remove(playerId);
    }
}
