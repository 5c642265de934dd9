// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.CustomStack (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api;

import dev.rentavan.standin.providers.ItemsAdderStandIn;

import org.bukkit.inventory.ItemStack;

public class CustomStack {
    private final String namespacedId;

    protected CustomStack(String namespacedId) {
        this.namespacedId = namespacedId;
    }

    /** The registered item with that namespaced id, or null. */
    public static CustomStack getInstance(String namespacedId) {
        return ItemsAdderStandIn.current().entry(namespacedId) == null ? null : new CustomStack(namespacedId);
    }

    /** The custom item this stack is, or null for any other stack. */
    public static CustomStack byItemStack(ItemStack itemStack) {
        String id = ItemsAdderStandIn.current().idOf(itemStack);
        return id == null ? null : new CustomStack(id);
    }

    /** A new stack of this item. */
    public ItemStack getItemStack() {
        return ItemsAdderStandIn.current().create(namespacedId);
    }

    public String getNamespacedID() {
        return namespacedId;
    }
}
