// Part of the stand-in server (not Paper's code): an open window, the top inventory over the player's inventory.
package dev.rentavan.standin.world;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;

/**
 * Raw slots as in Bukkit: the top slots first, then the player's storage 9..35, then the hotbar 0..8. The player's
 * own crafting view (nothing open) has 5 crafting slots, armour 5..8, storage 9..35, hotbar 36..44, off hand 45.
 */
public class StandInView implements InventoryView {
    final StandInPlayer player;
    private final StandInInventory top;
    private final Component title;
    private final boolean crafting;

    StandInView(StandInPlayer player, StandInInventory top, Component title, boolean crafting) {
        this.player = player;
        this.top = top;
        this.title = title;
        this.crafting = crafting;
    }

    record Slot(StandInInventory inventory, int index) {
    }

    @Override
    public StandInInventory getTopInventory() {
        return top;
    }

    @Override
    public StandInPlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public StandInPlayer getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public Component title() {
        return title;
    }

    int countSlots() {
        return crafting ? 46 : top.getSize() + 36;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        if (crafting) {
            return rawSlot < 9 ? 44 - rawSlot : rawSlot < 36 ? rawSlot : rawSlot < 45 ? rawSlot - 36 : 40;
        }
        int index = rawSlot - topSize;
        return index < 27 ? index + 9 : index - 27;
    }

    /** The raw slot showing a slot of the player's inventory, or -1 when this view does not show it. */
    int rawSlot(int inventorySlot) {
        if (crafting) {
            return inventorySlot < 9 ? inventorySlot + 36 : inventorySlot < 36 ? inventorySlot
                    : inventorySlot < 40 ? 44 - inventorySlot : 45;
        }
        int topSize = top.getSize();
        return inventorySlot < 9 ? topSize + 27 + inventorySlot : inventorySlot < 36 ? topSize + inventorySlot - 9 : -1;
    }

    /** The inventory a raw slot belongs to; null outside the window. */
    StandInInventory inventoryAt(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    /** Where a shift-click on the raw slot moves the stack to, in filling order (vanilla-like). */
    List<Slot> shiftTargets(int rawSlot) {
        List<Slot> targets = new ArrayList<>();
        StandInPlayerInventory bottom = player.getInventory();
        int slot = convertSlot(rawSlot);
        if (rawSlot < top.getSize()) {
            range(targets, bottom, 8, 0);
            range(targets, bottom, 35, 9);
        } else if (crafting) {
            if (slot < 9) {
                range(targets, bottom, 9, 35);
            } else if (slot < 36) {
                range(targets, bottom, 0, 8);
            } else {
                range(targets, bottom, 9, 35);
                range(targets, bottom, 0, 8);
            }
        } else if (top.getType() == InventoryType.ANVIL) {
            range(targets, top, 0, 1);
        } else {
            range(targets, top, 0, top.getSize() - 1);
        }
        return targets;
    }

    private static void range(List<Slot> targets, StandInInventory inventory, int from, int to) {
        int step = from <= to ? 1 : -1;
        for (int index = from; index != to + step; index += step) {
            targets.add(new Slot(inventory, index));
        }
    }
}
