// Stand-in for the Paper 1.21 API type org.bukkit.Tag (not Paper's code): only what the plug-in calls.
package org.bukkit;

import java.util.Set;

/** A named set of keyed values (e.g. an item tag). */
public interface Tag<T extends Keyed> extends Keyed {
    Set<T> getValues();
}
