// Stand-in for the Paper 1.21 API type org.bukkit.entity.ItemFrame (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;


/** An item frame. */
public interface ItemFrame extends Entity {
}
