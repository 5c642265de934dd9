// Stand-in for the Paper 1.21 API type org.bukkit.GameMode (not Paper's code): only what the plug-in calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
