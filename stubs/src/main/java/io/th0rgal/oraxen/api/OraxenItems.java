// Stand-in for Oraxen's API type io.th0rgal.oraxen.api.OraxenItems (not Oraxen's code): only what CustomWorkstations calls.
package io.th0rgal.oraxen.api;

import dev.rentavan.standin.providers.OraxenStandIn;

import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;

public final class OraxenItems {
    private OraxenItems() {
    }

    /** The builder of the registered item with that (flat) id, or null. */
    public static ItemBuilder getItemById(String id) {
        ItemStack item = OraxenStandIn.current().create(id);
        return item == null ? null : new ItemBuilder(item);
    }

    /** The id of the Oraxen item this stack is, or null. */
    public static String getIdByItem(ItemStack item) {
        return OraxenStandIn.current().idOf(item);
    }
}
