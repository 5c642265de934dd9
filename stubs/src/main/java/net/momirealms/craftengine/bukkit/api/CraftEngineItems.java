// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.api.CraftEngineItems (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.api;

import dev.rentavan.standin.providers.CraftEngineStandIn;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

public final class CraftEngineItems {
    private CraftEngineItems() {
    }

    /** The registered item with that id, or null. */
    public static BukkitItemDefinition byId(Key id) {
        CraftEngineStandIn plugin = CraftEngineStandIn.current();
        return plugin.entry(id.asString()) == null ? null : () -> plugin.create(id.asString());
    }

    /** The id of the CraftEngine item this stack is, or null. */
    public static Key getCustomItemId(ItemStack item) {
        String id = CraftEngineStandIn.current().idOf(item);
        return id == null ? null : Key.of(id);
    }
}
