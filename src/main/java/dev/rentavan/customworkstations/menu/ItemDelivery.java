/*
 * Hands an item stack to a player, either in the inventory or as one dropped entity at their
 * location. A capacity check picks the path. When adding to the inventory, a snapshot is taken
 * first; if addItem leaves leftovers or throws, the snapshot is written back and the whole item is
 * dropped instead. A false result means the item may not have reached the player.
 */
package dev.rentavan.customworkstations.menu;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class ItemDelivery {

    private final Logger logger;

    ItemDelivery(Logger logger) {
        this.logger = logger;
    }

    boolean deliver(Player player, ItemStack item) {
        if (empty(item)) {
            return true;
        }
        // Items that cannot fit in full are dropped whole rather than partly added.
        if (!canFitCompletely(player, item)) {
            return drop(player, item);
        }

        ItemStack[] snapshot = copy(player.getInventory().getStorageContents());
        try {
            // A clone is added so that addItem does not change the caller's stack.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item.clone());
            if (leftovers.isEmpty()) {
                return true;
            }
            if (!restore(player, snapshot)) {
                return false;
            }
            return drop(player, item);
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not return a workstation input to "
                    + player.getName() + "'s inventory.", exception);
            // The drop only runs if the snapshot was written back, so a failed restore returns
            // false without also dropping a copy.
            return restore(player, snapshot) && drop(player, item);
        }
    }

    /**
     * Sums free space: each empty slot counts the input's max stack size, and each similar stack
     * counts its unused room. Example with 40 items of max 64: a similar stack of 30 leaves 6
     * remaining, then an empty slot takes it below zero, so this returns true.
     */
    private boolean canFitCompletely(Player player, ItemStack input) {
        int remaining = input.getAmount();
        for (ItemStack content : player.getInventory().getStorageContents()) {
            if (empty(content)) {
                remaining -= input.getMaxStackSize();
            } else if (content.isSimilar(input)) {
                remaining -= Math.max(0, content.getMaxStackSize() - content.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    private boolean restore(Player player, ItemStack[] snapshot) {
        try {
            player.getInventory().setStorageContents(copy(snapshot));
            return true;
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not restore " + player.getName()
                    + "'s inventory snapshot; the workstation escrow was retained.", exception);
            return false;
        }
    }

    private boolean drop(Player player, ItemStack item) {
        try {
            UUID owner = player.getUniqueId();
            Item dropped = player.getWorld().dropItem(player.getLocation(),
                    item.clone(), entity -> entity.setOwner(owner));
            // Success needs a spawned entity that is still valid and not dead.
            return dropped.isValid() && !dropped.isDead();
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not drop a workstation input for " + player.getName()
                    + "; the workstation escrow was retained.", exception);
            return false;
        }
    }

    private ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            result[index] = contents[index] == null ? null : contents[index].clone();
        }
        return result;
    }

    private boolean empty(ItemStack item) {
        // A zero or negative amount counts as empty, so deliver returns true without doing
        // anything.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
