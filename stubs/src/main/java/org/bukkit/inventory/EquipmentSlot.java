// Stand-in for the Paper 1.21 API type org.bukkit.inventory.EquipmentSlot (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
