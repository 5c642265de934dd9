// Stand-in for the Paper 1.21 API type org.bukkit.Keyed (not Paper's code): only what the plug-in calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
