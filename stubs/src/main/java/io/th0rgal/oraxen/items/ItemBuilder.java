// Stand-in for Oraxen's API type io.th0rgal.oraxen.items.ItemBuilder (not Oraxen's code): only what CustomWorkstations calls.
package io.th0rgal.oraxen.items;

import org.bukkit.inventory.ItemStack;

public class ItemBuilder {
    private final ItemStack template;

    public ItemBuilder(ItemStack template) {
        this.template = template;
    }

    /** A new stack of the item. */
    public ItemStack build() {
        return template.clone();
    }
}
