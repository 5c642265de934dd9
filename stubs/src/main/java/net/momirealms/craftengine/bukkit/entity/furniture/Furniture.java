// Stand-in for CraftEngine's API type net.momirealms.craftengine.bukkit.entity.furniture.Furniture (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.bukkit.entity.furniture;

import java.util.UUID;

import net.momirealms.craftengine.core.util.Key;

public interface Furniture {
    Key id();

    /** The uuid of the furniture's base entity. */
    UUID uuid();
}
