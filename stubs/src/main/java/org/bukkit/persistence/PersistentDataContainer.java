// Stand-in for the Paper 1.21 API type org.bukkit.persistence.PersistentDataContainer (not Paper's code): only what the plug-in calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Typed values by key (the stand-in stores STRING and BYTE_ARRAY primitives). */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when absent; IllegalArgumentException when stored with another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);
}
