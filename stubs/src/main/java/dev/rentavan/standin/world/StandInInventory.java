// Part of the stand-in server (not Paper's code): an inventory, a fixed array of slots with a type, holder and title.
package dev.rentavan.standin.world;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final Component title;
    final ItemStack[] slots;

    public StandInInventory(InventoryType type, int size, InventoryHolder holder, Component title) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.holder = holder;
        // A missing title becomes the enum name, such as CHEST, unlike Paper, which uses the
        // inventory type's default title.
        this.title = title == null ? Component.text(type.name()) : title;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    static ItemStack copy(ItemStack item) {
        return empty(item) ? null : item.clone();
    }

    static ItemStack withAmount(ItemStack item, int amount) {
        if (empty(item) || amount <= 0) {
            return null;
        }
        ItemStack result = item.clone();
        result.setAmount(amount);
        return result;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    /** The live stack in the slot (like Bukkit's mirror), null when empty. */
    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = copy(item);
    }

    /** The number of leading slots addItem and the storage contents cover. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack left = add(items[index]);
            if (left != null) {
                leftovers.put(index, left);
            }
        }
        return leftovers;
    }

    /** Merges into similar stacks, then fills empty slots; returns what did not fit (null when all did). */
    ItemStack add(ItemStack item) {
        if (empty(item)) {
            return null;
        }
        int remaining = item.getAmount();
        int max = item.getMaxStackSize();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = slots[slot];
                if (pass == 0 && !empty(current) && current.isSimilar(item) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                } else if (pass == 1 && empty(current)) {
                    int moved = Math.min(remaining, max);
                    slots[slot] = withAmount(item, moved);
                    remaining -= moved;
                }
            }
        }
        return withAmount(item, remaining);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return copies(storageSize());
    }

    private ItemStack[] copies(int count) {
        ItemStack[] result = new ItemStack[count];
        for (int index = 0; index < count; index++) {
            result[index] = copy(slots[index]);
        }
        return result;
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Expected at most " + storageSize() + " items, got " + items.length);
        }
        for (int index = 0; index < storageSize(); index++) {
            slots[index] = index < items.length ? copy(items[index]) : null;
        }
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        // The useSnapshot argument is ignored, so the same holder comes back either way; Paper can
        // hand back a block-state snapshot when it is true.
        return holder;
    }
}
