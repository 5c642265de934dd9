// Stand-in for ItemsAdder's API type dev.lone.itemsadder.api.ItemsAdder (not ItemsAdder's code): only what CustomWorkstations calls.
package dev.lone.itemsadder.api;

import dev.rentavan.standin.providers.ItemsAdderStandIn;

public final class ItemsAdder {
    private ItemsAdder() {
    }

    public static boolean areItemsLoaded() {
        return ItemsAdderStandIn.current().loaded();
    }
}
