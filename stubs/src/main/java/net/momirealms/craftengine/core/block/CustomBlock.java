// Stand-in for CraftEngine's API type net.momirealms.craftengine.core.block.CustomBlock (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.core.block;

import net.momirealms.craftengine.core.util.Key;

public interface CustomBlock {
    Key id();
}
