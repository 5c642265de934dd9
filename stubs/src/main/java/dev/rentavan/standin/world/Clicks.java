// Part of the stand-in server (not Paper's code): vanilla-like inventory actions of a click and their effect.
package dev.rentavan.standin.world;

import static dev.rentavan.standin.world.StandInInventory.empty;
import static dev.rentavan.standin.world.StandInInventory.withAmount;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * Works out the InventoryAction of a click from the cursor and the clicked slot before the click
 * event fires, then, if the event is not cancelled, moves stacks between slot, cursor and ground
 * for that action.
 */
final class Clicks {
    private Clicks() {
    }

    /** The action a click would perform (computed before the event, as Bukkit does). */
    static InventoryAction action(StandInPlayer player, StandInView view, int raw, ClickType click) {
        ItemStack cursor = player.cursor();
        if (raw < 0) {
            if (cursor == null) {
                return InventoryAction.NOTHING;
            }
            return click == ClickType.LEFT ? InventoryAction.DROP_ALL_CURSOR
                    : click == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.NOTHING;
        }
        ItemStack current = view.inventoryAt(raw).getItem(view.convertSlot(raw));
        boolean slotEmpty = empty(current);
        if (click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT) {
            return slotEmpty ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        // Any click but RIGHT counts as a left click here, so NUMBER_KEY or DROP yield PICKUP_ALL,
        // PLACE_ALL and the like, where Bukkit reports actions such as HOTBAR_SWAP or
        // DROP_ONE_SLOT.
        boolean right = click == ClickType.RIGHT;
        if (slotEmpty) {
            return cursor == null ? InventoryAction.NOTHING
                    : right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        if (cursor == null) {
            return right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (!current.isSimilar(cursor)) {
            return InventoryAction.SWAP_WITH_CURSOR;
        }
        int room = current.getMaxStackSize() - current.getAmount();
        if (room <= 0) {
            return InventoryAction.NOTHING;
        }
        return right ? InventoryAction.PLACE_ONE
                : cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    /** Performs the action (the click event was not cancelled). */
    static void apply(StandInPlayer player, StandInView view, int raw, InventoryAction action) {
        ItemStack cursor = player.cursor();
        StandInInventory inventory = raw < 0 ? null : view.inventoryAt(raw);
        int slot = raw < 0 ? raw : view.convertSlot(raw);
        ItemStack current = inventory == null ? null : inventory.getItem(slot);
        int has = empty(current) ? 0 : current.getAmount();
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                inventory.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int taken = (has + 1) / 2;
                player.setItemOnCursor(withAmount(current, taken));
                inventory.setItem(slot, withAmount(current, has - taken));
            }
            case PLACE_ALL -> {
                inventory.setItem(slot, withAmount(cursor, has + cursor.getAmount()));
                player.setItemOnCursor(null);
            }
            case PLACE_SOME -> {
                int room = current.getMaxStackSize() - has;
                inventory.setItem(slot, withAmount(current, has + room));
                player.setItemOnCursor(withAmount(cursor, cursor.getAmount() - room));
            }
            case PLACE_ONE -> {
                inventory.setItem(slot, withAmount(cursor, has + 1));
                player.setItemOnCursor(withAmount(cursor, cursor.getAmount() - 1));
            }
            case SWAP_WITH_CURSOR -> {
                inventory.setItem(slot, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> inventory.setItem(slot, move(current, view.shiftTargets(raw)));
            case DROP_ONE_CURSOR -> {
                drop(player, withAmount(cursor, 1));
                player.setItemOnCursor(withAmount(cursor, cursor.getAmount() - 1));
            }
            case DROP_ALL_CURSOR -> {
                drop(player, cursor);
                player.setItemOnCursor(null);
            }
            default -> {
            }
        }
    }

    /** Moves the stack into similar stacks of the targets, then into empty ones; returns what stays behind. */
    private static ItemStack move(ItemStack moving, Iterable<StandInView.Slot> targets) {
        int remaining = moving.getAmount();
        int max = moving.getMaxStackSize();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (StandInView.Slot target : targets) {
                ItemStack there = target.inventory().getItem(target.index());
                int has = empty(there) ? 0 : there.getAmount();
                boolean fits = pass == 0 ? has > 0 && there.isSimilar(moving) : has == 0;
                if (fits && has < max && remaining > 0) {
                    int moved = Math.min(remaining, max - has);
                    target.inventory().setItem(target.index(), withAmount(moving, has + moved));
                    remaining -= moved;
                }
            }
        }
        return withAmount(moving, remaining);
    }

    private static void drop(StandInPlayer player, ItemStack item) {
        if (!empty(item)) {
            player.world().dropItem(player.getEyeLocation().add(0, -0.3, 0), item, null);
        }
    }
}
