// Stand-in for the Paper 1.21 API type io.papermc.paper.datacomponent.DataComponentType (not Paper's code): only what the plug-in calls.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** An item data component type. */
public interface DataComponentType extends Keyed {
    /** A component type with a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
