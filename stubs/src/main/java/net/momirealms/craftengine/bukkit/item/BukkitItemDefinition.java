// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.item.BukkitItemDefinition (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.item;

import org.bukkit.inventory.ItemStack;

public interface BukkitItemDefinition {
    /** A new stack of the item. */
    ItemStack buildBukkitItem();
}
