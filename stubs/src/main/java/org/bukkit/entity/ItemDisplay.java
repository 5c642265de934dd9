// Stand-in for the Paper 1.21 API type org.bukkit.entity.ItemDisplay (not Paper's code): only what the plug-in calls.
package org.bukkit.entity;


/** An item display entity. */
public interface ItemDisplay extends Entity {
}
