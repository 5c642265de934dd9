// Stand-in for the Paper 1.21 API type org.bukkit.event.block.Action (not Paper's code): only what the plug-in calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
