// Stand-in for the Paper 1.21 API type org.bukkit.OfflinePlayer (not Paper's code): only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
