// Stand-in for the Paper 1.21 API type org.bukkit.event.inventory.ClickType (not Paper's code): only what the plug-in calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT
}
