// Stand-in for the Paper 1.21 API type org.bukkit.entity.EntityType (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;

/**
 * Only seven of the real enum's constants, so values() and ordinals differ from Paper's.
 */
public enum EntityType {
    PLAYER, ARMOR_STAND, ITEM, ITEM_FRAME, GLOW_ITEM_FRAME, ITEM_DISPLAY, INTERACTION
}
