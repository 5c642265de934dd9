// Stand-in for Nexo's API type com.nexomc.nexo.api.NexoItems (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;

import dev.rentavan.standin.providers.NexoStandIn;

import org.bukkit.inventory.ItemStack;

public final class NexoItems {
    private NexoItems() {
    }

    /** The builder of the registered item with that (flat) id, or null. */
    public static ItemBuilder itemFromId(String id) {
        ItemStack item = NexoStandIn.current().create(id);
        return item == null ? null : new ItemBuilder(item);
    }

    /** The id of the Nexo item this stack is, or null. */
    public static String idFromItem(ItemStack item) {
        return NexoStandIn.current().idOf(item);
    }
}
