// Stand-in for Nexo's API type com.nexomc.nexo.items.ItemBuilder (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.items;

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
