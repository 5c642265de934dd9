// Stand-in for the Paper 1.21 API type org.bukkit.block.data.BlockData (not Paper's code): only what the plug-in calls.
package org.bukkit.block.data;


/** A block state. */
public interface BlockData {
    /** The state as a string, e.g. {@code minecraft:stone}. */
    String getAsString();
}
